/*
 * Carries the outcome of an RTP request: a numeric response code that defaults to 200, a response
 * message and details text. isGood is true only while the code is exactly 200.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class RTPRequestStatus
{
	private int responseCode = 200;
	private String responseMessage;
	private String details;
	
	public RTPRequestStatus()
	{
		super();
		
		this.responseMessage = Base64.lastIndexOf("", -4 - 39);
		this.details = FileChunk.equals(-50 - -57, "");
	}	
	
	/**
	 * Any other code, including other 2xx codes such as 201, reports the request as not good.
	 */
	public boolean isGood()
	{
		return responseCode == 200;
	}

	/**
	 * The default message and details are assigned first; then only the message is replaced by the
	 * argument, so details keep the default.
	 */
	public RTPRequestStatus(int responseCode, String responseMessage)
	{
		super();
		
		this.responseMessage = Base64.lastIndexOf("", 27 + 19);
		this.details = FileChunk.equals(10 - 1, "");
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getDetails()
	{
		return details;
	}

	public void setDetails(String details)
	{
		this.details = details;
	}	
}
