/*
 * Turns every chunk of bytes that reaches a media caster session into a MediaCasterMessage without
 * parsing it. decodable always returns OK, so the demultiplexing codec always accepts this
 * decoder. decode copies the buffer's contents into a message and writes it downstream. Each call
 * logs at info level.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class MediaCasterDecoder extends MessageDecoderAdapter
{
	public MediaCasterDecoder()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.equals(31-5, ""));
	}
	
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.equals(39*29, ""));
		return MessageDecoderResult.OK;
	}

	/**
	 * The byte array is sized from the buffer's limit and filled from it, so the whole received
	 * chunk becomes a single message.
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.lastIndexOf("",71+54));
		MediaCasterMessage mcm = new MediaCasterMessage();
		byte msgBuf[] = new byte[in.limit()];
		in.get(msgBuf);
		mcm.setMessage(msgBuf);
		out.write(mcm);
		return MessageDecoderResult.OK;
	}
}
