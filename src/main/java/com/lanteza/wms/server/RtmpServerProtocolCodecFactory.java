package com.lanteza.wms.server;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

/**
 * The codec of the server's host ports: requests decoded by RtmpRequestDecoder, responses encoded by RtmpResponseEncoder.
 */
public class RtmpServerProtocolCodecFactory extends DemuxingProtocolCodecFactory
{
	public RtmpServerProtocolCodecFactory()
	{
		register(RtmpRequestDecoder.class);
		register(RtmpResponseEncoder.class);
	}
}
