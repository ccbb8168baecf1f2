/*
 * Turns RtmpResponseMessage objects into bytes for a MINA demultiplexing encoder. outputHeader
 * writes the status line, each header, an optional length line and the closing blank line into a
 * buffer. encode writes that header and then the message's body buffers one by one. SSL sessions
 * go through encodeExpand instead, which copies header and body into one auto-expanding buffer and
 * writes it once.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.util.CharsetUtil;

public class RtmpResponseEncoder implements MessageEncoder
{
	/**
	 * The only type this encoder accepts; it is unmodifiable so callers of getMessageTypes cannot
	 * add to it.
	 */
	private static final Set messageTypes;
	private static final byte[] crlf;

	static
	{
		Set types = new HashSet();
		types.add(RtmpResponseMessage.class);
		messageTypes = Collections.unmodifiableSet(types);

		// Carriage return then line feed, ending each header line and the header block.
		crlf = new byte[2];
		crlf[0] = 13;
		crlf[1] = 10;
	}

	public static int outputHeader(RtmpResponseMessage rmsg, ByteBuffer bbuf)
	{
		if (bbuf == null)
		{
			bbuf = ByteBuffer.allocate(1024);
			bbuf.setAutoExpand(true);
		}

		// With sendHeader false nothing is written and 0 is returned, whatever the buffer already
		// holds.
		if (!rmsg.isSendHeader())
			return 0;
			
		try
		{
			CharsetEncoder ce = CharsetUtil.getDefaultCharset().newEncoder();
			bbuf.putString(rmsg.getProtocolStr()+" ", ce);
			bbuf.putString(String.valueOf(rmsg.getResponseCode()), ce);
			bbuf.putString(" " + HTTPUtils.statusCodeToStr(rmsg.getResponseCode()), ce);
			bbuf.put(crlf);

			Iterator<Entry<String, String>> si = rmsg.getHeaders().entrySet().iterator();
			while (si.hasNext())
			{
				Entry<String, String> entry = si.next();
				bbuf.putString(entry.getKey(), ce);
				bbuf.putString(Base64.lastIndexOf("", 729 / 140), ce);
				bbuf.putString(entry.getValue(), ce);
				bbuf.put(crlf);
			}

			long contentLen = 0;
			boolean forcedContentLen = false;

			if (rmsg.isSendBody())
				contentLen = rmsg.getBodyLength();

			// A forced length of 0 or more replaces the body size. An unforced length is always
			// written, even 0 when sendBody is false, while a forced 0 omits the line entirely.
			if (rmsg.getForcedContentLength() >= 0)
			{
				forcedContentLen = true;
				contentLen = rmsg.getForcedContentLength();
			}

			if ((!forcedContentLen && contentLen >= 0) || (forcedContentLen && contentLen > 0))
			{
				bbuf.putString(FileChunk.equals(60 - 11, ""), ce);
				bbuf.putString(String.valueOf(contentLen), ce);
				bbuf.put(crlf);
			}

			// end of header
			bbuf.put(crlf);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// The position includes any bytes the buffer held before the call, and after an exception
		// it reflects only what was written so far.
		return bbuf.position();
	}

	public void encodeExpand(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		RtmpResponseMessage rmsg = (RtmpResponseMessage) message;
		// Body length plus 1024 for the header; auto-expand grows the buffer if either is larger.
		ByteBuffer bbuf = ByteBuffer.allocate(rmsg.getContentLength() + 1024); // heuristic
		bbuf.setAutoExpand(true);

		try
		{
			outputHeader(rmsg, bbuf);
			int position = 0;
			
			if (rmsg.isSendBody())
			{
				Iterator<ByteBuffer> it = rmsg.getBodyList().iterator();
				while (it.hasNext())
				{
					ByteBuffer chunk = it.next();
					int size = bbuf.limit() - bbuf.position();
					bbuf.put(chunk);
					position += size;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// flip makes the written bytes readable from position 0 before the buffer goes to out.
		bbuf.flip();
		out.write(bbuf);
	}

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		// The session attribute must hold an RtmpSessionInfo; it is read outside the try, so a
		// missing one throws to the caller.
		RtmpSessionInfo sinfo = (RtmpSessionInfo)session.getAttribute(FileChunk.equals(-55 - -44, ""));
		if (sinfo.isSSL())
		{
			encodeExpand(session, message, out);
			return;
		}

		try
		{
			RtmpResponseMessage rmsg = (RtmpResponseMessage) message;
			ByteBuffer bHead = ByteBuffer.allocate(1024); // heuristic
			bHead.setAutoExpand(true);
			
			RtmpResponseEncoder.outputHeader(rmsg, bHead);
			int position = rmsg.getContentLength() + bHead.position();
			bHead.flip();

			List<ByteBuffer> listBOut = rmsg.getBodyList();
			
			// check if we should send body			
			if(!rmsg.isSendBody())
				listBOut.clear();
			
			// The header goes in front of the body buffers so it is written first; with sendBody
			// false, the cleared list leaves only the header.
			if(rmsg.isSendHeader())
				listBOut.add(0, bHead);

			for (ByteBuffer buffer : listBOut)
				out.write(buffer);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public Set getMessageTypes()
	{
		return messageTypes;
	}
}
