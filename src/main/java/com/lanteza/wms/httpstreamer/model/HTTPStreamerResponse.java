/*
 * Wraps an RTMP response message as an HTTP response and adds nothing of its own.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

public class HTTPStreamerResponse extends HTTPResponse
{
	public HTTPStreamerResponse(RtmpResponseMessage rtmpResponse)
	{
		super(rtmpResponse);
	}
}
