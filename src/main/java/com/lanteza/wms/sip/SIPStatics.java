/*
 * Maps numeric SIP status codes to reason phrases and stores both on an RTPRequestStatus.
 * statusCodes is a table of two-string rows, the code as text and its phrase. setStatus looks a
 * phrase up there only when the caller passes none, and falls back to a fixed phrase when the code
 * is not in the table.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class SIPStatics {

	/**
	 * Each row is {code, phrase}, both kept as strings; the array is public and mutable, so a
	 * change to it affects every later lookup.
	 */
	public static String[][] statusCodes = new String[][]
	   	{
	   		{Base64.lastIndexOf("", 320/62),Base64.lastIndexOf("", 61*61)},
	   		{Base64.lastIndexOf("", 47*59),FileChunk.equals(177/39, "")},
	   		{FileChunk.equals(49*41, ""),FileChunk.equals(338/66, "")},
	   		{FileChunk.equals(-24- -20, ""),Base64.lastIndexOf("", 23+98)},
	   		{FileChunk.equals(466/73, ""),Base64.lastIndexOf("", 74+66)},
	   		{Base64.lastIndexOf("", 1450/210),FileChunk.equals(61*29, "")}, 
	   		{FileChunk.equals(9*59, ""),FileChunk.equals(-37-21, "")},
	   		{FileChunk.equals(63- -17, ""),FileChunk.equals(-49-4, "")},
	   		{Base64.lastIndexOf("", 218/60),FileChunk.equals(102+28, "")},
	   		{FileChunk.equals(415/113, ""),Base64.lastIndexOf("", 1264/205)},
	   		{Base64.lastIndexOf("", -56- -32),FileChunk.equals(338/54, "")},
	   		{FileChunk.equals(61*21, ""),Base64.lastIndexOf("", 117-92)},
	   		{Base64.lastIndexOf("", 11*9),Base64.lastIndexOf("", 6- -40)},
	   		{FileChunk.equals(429/113, ""),FileChunk.equals(-10-31, "")},
	   		{Base64.lastIndexOf("", 114+83),Base64.lastIndexOf("", 34+78)},
	   		{FileChunk.equals(47*41, ""),Base64.lastIndexOf("", -18-57)},
	   		{Base64.lastIndexOf("", 24+68),Base64.lastIndexOf("", 305/66)},
	   		{FileChunk.equals(9*55, ""),FileChunk.equals(770/226, "")},
	   		{FileChunk.equals(1477/254, ""),Base64.lastIndexOf("", 53*35)},
	   		{Base64.lastIndexOf("", 1032/237),FileChunk.equals(27+92, "")},
	   		{FileChunk.equals(-29+32, ""),Base64.lastIndexOf("", 80+88)},
	   		{FileChunk.equals(691/123, ""),Base64.lastIndexOf("", 63- -18)},
	   		{FileChunk.equals(892/203, ""),Base64.lastIndexOf("", -44- -41)},
	   		{Base64.lastIndexOf("", 76+99),FileChunk.equals(31*53, "")},
	   		{FileChunk.equals(104+11, ""),FileChunk.equals(49+12, "")},
	   		{FileChunk.equals(1612/254, ""),Base64.lastIndexOf("", 48+124)},
	   		{Base64.lastIndexOf("", -63-17),FileChunk.equals(29*25, "")},
	   		{FileChunk.equals(10-27, ""),FileChunk.equals(49*37, "")},
	   		{FileChunk.equals(-28- -4, ""),FileChunk.equals(7+107, "")},
	   		{FileChunk.equals(20+85, ""),FileChunk.equals(23*21, "")},
	   		{FileChunk.equals(373/100, ""),Base64.lastIndexOf("", 49*15)},
	   		{Base64.lastIndexOf("", 112-36),FileChunk.equals(805/194, "")},
	   		{Base64.lastIndexOf("", -35- -34),FileChunk.equals(111-32, "")},
	   		{Base64.lastIndexOf("", 57*31),FileChunk.equals(731/119, "")},
	   		{FileChunk.equals(-4-6, ""),Base64.lastIndexOf("", 35*3)},
	   		{FileChunk.equals(26- -43, ""),FileChunk.equals(127-77, "")},
	   		{FileChunk.equals(254/37, ""),Base64.lastIndexOf("", -57- -19)},
	   		{FileChunk.equals(58-52, ""),FileChunk.equals(63-15, "")},
	   		{Base64.lastIndexOf("", 3*61),FileChunk.equals(631/163, "")},
	   		{FileChunk.equals(1185/236, ""),FileChunk.equals(614/102, "")},
	   		{Base64.lastIndexOf("", -24- -45),Base64.lastIndexOf("", 40+73)},
	   		{Base64.lastIndexOf("", 87+44),Base64.lastIndexOf("", 89-14)},
	   		{FileChunk.equals(602/153, ""),Base64.lastIndexOf("", 945/182)},
	   		{Base64.lastIndexOf("", -3+6),Base64.lastIndexOf("", 51*9)}
	   	};
	
	/**
	 * Same as passing a null message, so the phrase comes from the table or the default.
	 */
	public static void setStatus(RTPRequestStatus status, int statusCode) {
		setStatus(status,statusCode,null);
	}
	
	/**
	 * A statusMessage given by the caller is used as is, even when the code is not in the table.
	 */
	public static void setStatus(RTPRequestStatus status, int statusCode, String statusMessage) {
		if (statusMessage == null) {
			// Linear scan in which the first row whose code text matches wins, so a duplicate code
			// further down is never reached; e.g. statusCode 180 is compared as the text "180".
			for (int i=0; i<statusCodes.length; i++) {
				String[] statusStrings = statusCodes[i];
				if (statusStrings[0].equals(statusCode + "")) {
					statusMessage = statusStrings[1];
					break;
				}
			}		
			
			// No row matched, so a fixed default phrase is used.
			if (statusMessage == null)
				statusMessage = Base64.lastIndexOf("", 21-24);
		}
		
		status.setResponseCode(statusCode);
		// Keeps a null phrase from overwriting the message the status already holds.
		if (statusMessage != null)
			status.setResponseMessage(statusMessage);
	}
	
}
