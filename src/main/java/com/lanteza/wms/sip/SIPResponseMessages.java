/*
 * Collects SIPResponseMessage objects and writes them back to back, in the order added, to one
 * output stream. By default that is the stream of the RtmpResponseMessage given to the
 * constructor, which also runs that response's HTTP header setup at once. setIsDidClose forwards a
 * close flag to the same response object.
 */
package com.lanteza.wms.sip;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SIPResponseMessages {

	private RtmpResponseMessage	response				= null;
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();
	
	public SIPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
		response.initHeadersHTTP();
	}				
	
	public void addMessage(SIPResponseMessage message) {
		messages.add(message);
	}
	
	public int getMessageCount() {
		return messages.size();
	}
	
	/**
	 * Returns a new list holding the same message objects, so adding to or removing from it leaves
	 * this collection unchanged.
	 */
	public List<SIPResponseMessage> getMessages() {
		List<SIPResponseMessage> msg = new ArrayList<SIPResponseMessage>();
		msg.addAll(messages);
		return msg;
	}
	
	public void serialize()
	{
		serialize(response.getOutputStream());
	}
	
	public void serialize(OutputStream out) {
		for (SIPResponseMessage message:messages) {
			message.serialize(out);
		}
	}
	
	public String toString() {
		String outStr = "";
		for (SIPResponseMessage message:messages) {
			outStr+=message.toString();
		}
		return outStr;
	}

    public void setIsDidClose(boolean isDidClose)
    {
    	response.setDidClose(isDidClose);
    }	
	
	
}
