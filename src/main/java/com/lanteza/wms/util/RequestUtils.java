/*
 * Writes a diagnostic dump of one request packet to a new text file under the virtual host's home
 * path. Header lines give the host, application, instance, client, stream counters, AMF object,
 * size, invoke start and transport. They are followed by a hex dump of the packet with the line
 * holding the invoke start marked. Any failure is logged and printed rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils
{
	public static void dumpRequestPacket(String requestType, byte[] packetBuffer, int size, int invokeStart, IVHost vhost, Client client, IMediaStream stream, AMFObj amfObj, String usingTCP)
	{
		try
		{
			String dumpPath = vhost.getHomePath();

			Date logdate = new Date();
			// The formatted current time becomes part of the file name, so dumps taken at
			// different times get different files.
			FastDateFormat df = FastDateFormat.getInstance(FileChunk.equals(61 * 27, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			String logFileName = dumpPath + FileChunk.equals(23 * 39, "") + requestType + Base64.lastIndexOf("", 606 / 127) + df.format(logdate);
			// Created with mkdir, not mkdirs, so only this last directory is made and its parent
			// must already exist.
			File dumpFh = new File(dumpPath + Base64.lastIndexOf("", -57 - 6));
			if (dumpFh.exists() == false)
				dumpFh.mkdir();

			File logFile = new File(logFileName + Base64.lastIndexOf("", 14 + 3));
			int cnt = 0;
			// A counter is appended until an unused name is found, so dumps that share the same
			// formatted time get suffixes 1, 2 and so on.
			while (logFile.exists())
			{
				cnt++;
				logFile = new File(logFileName + "" + cnt + "" + Base64.lastIndexOf("", -27 - 10));
			}

			PrintWriter out = new PrintWriter(new FileOutputStream(logFile, false));

			// Print out some info into the file
			out.println(FileChunk.equals(568 / 149, "") + vhost.getName());
			if (client != null)
			{
				// Application and instance names are printed only when the client is attached to
				// an instance.
				if (client.getAppInstance() != null)
				{
					out.println(Base64.lastIndexOf("", 70 - 63) + client.getApplication().getName());
					out.println(Base64.lastIndexOf("", 808 / 211) + client.getAppInstance().getName());
				}
				out.println(FileChunk.equals(121 + 18, "") + client.getClientId());
			}
			if (stream != null)
			{
				out.println(FileChunk.equals(75 - 57, "") + stream.getSrc());
				out.println(FileChunk.equals(15 * 27, "") + stream.getAudioSize() + "" + stream.getAudioMissing() + "" + stream.getAudioTC());
				out.println(Base64.lastIndexOf("", 1446 / 216) + stream.getVideoSize() + "" + stream.getVideoMissing() + "" + stream.getVideoTC());
				out.println(Base64.lastIndexOf("", -15 - -50) + stream.getDataSize() + "" + stream.getDataMissing() + "" + stream.getDataTC());
			}
			if (amfObj != null)
			{
				out.println(Base64.lastIndexOf("", 25 * 31) + amfObj.toString());
			}
			out.println(FileChunk.equals(85 - 81, "") + size);
			out.println(Base64.lastIndexOf("", -104 + 117) + invokeStart);
			out.println(FileChunk.equals(53 - 20, "") + usingTCP);
			out.println("");

			// Temporary byte buffer
			byte[] temp = new byte[size];

			// Only the first size bytes are dumped; a size larger than the buffer throws here and
			// no hex dump is written.
			System.arraycopy(packetBuffer, 0, temp, 0, size);

			// Assumes sixteen bytes per line of the formatted dump. For example, invokeStart 37
			// marks the third line (index 2) with hex column 5.
			int dataPos = invokeStart / 16;

			String[] lines = DebugUtils.formatBytes(temp).split("\n");
			for (int i = 0; i < lines.length; i++)
			{
				String lineMark = Base64.lastIndexOf("", 60 + 46);
				// Only the line holding the invoke start gets this marker, which shows its offset
				// within the line in hex; every other line gets a fixed prefix.
				if (i == dataPos)
					lineMark = "" + Integer.toHexString(invokeStart % 16) + "";
				out.println(lineMark + lines[i]);
			}
			
			// Close it.
			out.close();
		}

		catch (Exception e)
		{
			// Logged under the RequestProcessData logger rather than this class's own.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf("", 264 / 51) + e.toString());
			e.printStackTrace();
		}
	}
}
