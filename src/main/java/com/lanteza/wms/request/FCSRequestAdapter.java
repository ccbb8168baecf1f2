package com.lanteza.wms.request;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * The RTMPT "fcs" requests (a tunnelling client's ident probe): no ident is
 * served, the client goes on to open its session.
 */
public class FCSRequestAdapter
{
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		response.setResponseCode(RtmpResponseMessage.HTTP_STATUS_NOT_FOUND);
	}
}
