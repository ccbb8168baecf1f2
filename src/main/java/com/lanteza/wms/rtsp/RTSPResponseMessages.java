/*
 * Batches RTSP response messages onto one server response, whose HTTP headers are set up when the
 * batch is made. Serializing writes the messages to the stream in the order they were added.
 * Closing is flagged on the wrapped response.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTSPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
		response.initHeadersHTTP();
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public void serialize()
	{
		serialize(response.getOutputStream());
	}

	public void serialize(OutputStream out)
	{
		for (RTSPResponseMessage message : messages)
			message.serialize(out);
	}

	public String toString()
	{
		// Joins each message's text in the order added, so an empty batch gives an empty string.
		StringBuffer sb = new StringBuffer();
		for (RTSPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}

	public void setIsDidClose(boolean isDidClose)
	{
		response.setDidClose(isDidClose);
	}
}
