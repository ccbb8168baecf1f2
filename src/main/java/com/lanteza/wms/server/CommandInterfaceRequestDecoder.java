/*
 * Decodes the command requests for a MINA demultiplexing decoder. Both decodable and decode first
 * call readHeaderInfo, which finds the blank line that ends the header and reads the content
 * length without consuming any bytes. isComplete uses those numbers to wait until the header and
 * the whole body have arrived. decodeRequest then consumes the header, fills in the method, path,
 * protocol and headers, reads the body, and calls decodeMessage.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class CommandInterfaceRequestDecoder extends MessageDecoderAdapter
{
	/**
	 * Both limits are 2*1024*1024 = 2097152 bytes; decodable rejects a buffer whose limit is above
	 * their sum of 4194304 bytes.
	 */
	public static final int HEADERLENGTH_MAX = 2*1024*1024;
	public static final int CONTENTLENTH_MAX = 2*1024*1024;

	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
		MessageDecoderResult result = MessageDecoderResult.NEED_DATA;
		// This tests the buffer limit rather than the bytes remaining, so the size is counted from
		// the start of the buffer.
		if (in.limit() > HEADERLENGTH_MAX + CONTENTLENTH_MAX)
		{
			result = MessageDecoderResult.NOT_OK;
		}
		else if (isComplete(session, in))
		{
			result = MessageDecoderResult.OK;
		}

		return result;
	}

	/**
	 * Returns {headerLength, contentLength}, or null while no CR LF CR LF has been seen. The
	 * header length is counted from the current position through the terminator.
	 */
	private final int[] readHeaderInfo(IoSession session, ByteBuffer in)
	{
		int headerLength = 0;
		int contentLength = 0;

		int remaining = in.limit();
		int pos = in.position();
		try
		{
			for (int i = pos; i < remaining; i++)
			{
				if (in.get(i) == '\r')
				{
					// Three more bytes are needed to test the full terminator. With the position
					// at 0 and CR LF CR LF at indexes 10 to 13, the header length is 14.
					if (i + 3 < remaining)
					{
						if (in.get(i) == '\r' && in.get(i + 1) == '\n' && in.get(i + 2) == '\r' && in.get(i + 3) == '\n')
						{
							headerLength = i + 4 - pos;
							int headerLen = headerLength;
							byte[] headerBytes = new byte[headerLen];
							// This relative get advances the position; the finally block restores
							// it, so the check consumes nothing.
							in.get(headerBytes);

							String headerText = new String(headerBytes);
							
							// Strips leading CR and LF characters so that the first remaining line
							// is the request line.
							for (;;)
							{
								if (headerText.length() > 0)
								{
									String x = headerText.substring(0,1);
									if (x.equals("\n") || x.equals("\r"))
									{
										headerText = headerText.substring(1);
										if (headerText.length() > 0)
											continue;
									}
								}
								break;
							}
							// Line endings are normalized to a single newline before splitting,
							// and the blank lines this produces are skipped below.
							String[] headerLines = headerText.replace((Base64.lastIndexOf("",31*37)), "\n").replace("\r", "\n").split("\n");
							
							for (int j = 0; j < headerLines.length; j++)
							{
								if (headerLines[j].length() == 0)
									continue;
								if (j == 0)
								{
									headerLines[j].split(" ");
								}
								else
								{
									// Only lines that split into exactly two parts are read, so a
									// header whose value contains the separator again is ignored.
									String[] headerVal = headerLines[j].split((FileChunk.equals(-24-60,"")));
									if (headerVal.length == 2)
									{
										if (headerVal[0].equalsIgnoreCase((FileChunk.equals(192/47,""))))
										{
											// A non-numeric value throws and ends the scan. The
											// header length has already been set, so it is still
											// returned, with the content length left at its
											// earlier value, 0 unless set before.
											contentLength = Integer.parseInt(headerVal[1].trim());
										}
									}
								}
							}

							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error((Base64.lastIndexOf("",40+39))+e.toString());
		}
		finally
		{
			// Restoring the position is what lets decodable and decode read the same header again.
			in.position(pos);
		}

		int[] headerInfo = null;

		if (headerLength > 0)
		{
			headerInfo = new int[2];
			headerInfo[0] = headerLength;
			headerInfo[1] = contentLength;
		}

		return headerInfo;
	}

	private final boolean isComplete(IoSession session, ByteBuffer in)
	{
		boolean complete = false;
		int[] headerInfo = readHeaderInfo(session, in);
		if (headerInfo != null)
		{
			int headerLength = headerInfo[0];
			int contentLength = headerInfo[1];
			int remaining = in.remaining();
			// A 14-byte header with a content length of 20 is complete only once 34 bytes remain.
			if (headerLength > 0 && remaining >= headerLength + contentLength)
				complete = true;

		}
		return complete;
	}

	/**
	 * Reports NEED_DATA when no header terminator is found; otherwise the message is always
	 * written out.
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult result = MessageDecoderResult.OK;
		CommandInterfaceRequestMessage message = new CommandInterfaceRequestMessage();
		if (decodeRequest(session, in, message))
		{
			out.write(message);
		}
		else
		{
			result = MessageDecoderResult.NEED_DATA;
		}
		return result;
	}

	private final boolean decodeRequest(IoSession session, ByteBuffer in, CommandInterfaceRequestMessage message)
	{
		boolean success = false;
		int[] headerInfo = readHeaderInfo(session, in);
		if (headerInfo != null)
		{
			int headerLength = headerInfo[0];
			int contentLength = headerInfo[1];

			if (headerLength > 0)
			{
				message.setContentLength(contentLength);
				try
				{
					byte[] headerBytes = new byte[headerLength];
					in.get(headerBytes);

					String headerText = new String(headerBytes);
					
					for (;;)
					{
						if (headerText.length() > 0)
						{
							String x = headerText.substring(0,1);
							if (x.equals("\n") || x.equals("\r"))
							{
								headerText = headerText.substring(1);
								if (headerText.length() > 0)
									continue;
							}
						}
						break;
					}
					String[] headerLines = headerText.replace((Base64.lastIndexOf("",59*27)), "\n").replace("\r", "\n").split("\n");
					String path = "";
					String method = "";
					// This default is kept when the request line has fewer than three
					// space-separated tokens.
					String requestStr = (Base64.lastIndexOf("",17+25));
					for (int j = 0; j < headerLines.length; j++)
					{
						if (headerLines[j].length() == 0)
							continue;
						if (j == 0)
						{
							String[] headerParams = headerLines[j].split(" ");
							if (headerParams.length > 0)
								method = headerParams[0].trim();
							if (headerParams.length > 1)
								path = headerParams[1].trim();
							if (headerParams.length > 2)
								requestStr = headerParams[2].trim();
							message.setMethod(method);
							message.setPath(path);
							message.setProtocolStr(requestStr);
						}
						else
						{
							String[] headerVal = headerLines[j].split((Base64.lastIndexOf("",695/158)));
							if (headerVal.length == 2)
							{
								if (headerVal[0].equalsIgnoreCase((FileChunk.equals(575/154,""))))
								{
									// The parsed value is discarded; a non-numeric value throws,
									// which skips the remaining lines and the body.
									Integer.parseInt(headerVal[1].trim());
								}

								message.setHeader(headerVal[0].trim(), headerVal[1].trim());
							}
						}
					}

					// the body follows the header
					if (contentLength > 0)
					{
						// An oversized body is skipped, leaving the message without a body, while
						// the header fields already set are kept.
						if (contentLength > CONTENTLENTH_MAX)
						{
							WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).warn((Base64.lastIndexOf("",29*29))+contentLength+(FileChunk.equals(-52-(-7),""))+CONTENTLENTH_MAX);
							in.skip(contentLength);
						}
						else
						{
							byte[] contentBytes = new byte[contentLength];
							in.get(contentBytes);
							message.setBody(contentBytes);
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error((FileChunk.equals(394/69,""))+e.toString());
				}
				// This runs and success is set even when parsing threw above, so a partly filled
				// message is still passed on.
				message.decodeMessage();
				success = true;
			}
		}

		return success;
	}
}
