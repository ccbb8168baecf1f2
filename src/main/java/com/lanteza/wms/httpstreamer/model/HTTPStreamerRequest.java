/*
 * Wraps an RTMP request message as an HTTP request, while keeping the original message available
 * through getRTMPRequest.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.server.RtmpRequestMessage;

public class HTTPStreamerRequest extends HTTPRequest
{
	private RtmpRequestMessage rtmpRequest = null;

	public HTTPStreamerRequest(RtmpRequestMessage rtmpRequest)
	{
		super(rtmpRequest);
		this.rtmpRequest = rtmpRequest;
	}

	public RtmpRequestMessage getRTMPRequest()
	{
		return rtmpRequest;
	}
}
