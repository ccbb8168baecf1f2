/*
 * Turns an HTTP-style response that arrives in arbitrary chunks into MP3 or AAC frames, header
 * maps and metadata maps, all handed to an IShoutCastFrameReceiver. addData drives a state machine
 * under one lock. It first gathers bytes until a terminator ends the response header, then parses
 * that header to pick the sound format and the audio block size. After that it alternates between
 * blockSize bytes of audio and a length-prefixed metadata block. Audio is appended to a growing
 * frame buffer that processMp3Data or processAacData scans for whole frames, moving the unread
 * tail to the front after each pass. Too many consecutive sync failures make addData schedule a
 * forced reset of the receiver.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{
	/**
	 * Upper bound used when checking a decoded MP3 header; any larger frameSize counts as a sync
	 * failure.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	/**
	 * Number of bytes that must be buffered before the first-chunk search for a frame start runs,
	 * both at startup and after every resync.
	 */
	public static final int SYNCBLOCKSIZE = 10240;

	public static final int SOUNDFORMAT_MP3 = 1;
	public static final int SOUNDFORMAT_AAC = 2;

	// Streaming state data variables
	private boolean blockComplete = false;
	/**
	 * Header bytes seen so far when no terminator has been found yet; they are prepended to the
	 * next chunk in readHeader.
	 */
	private byte[] pendingHeader = null;
	private byte[] headerBytes = null;
	private byte[] frameBuffer = null;
	private long bytesBuffered = 0;
	private long readPos = 0;
	private MP3HeaderData headerData = new MP3HeaderData();
	private IShoutCastFrameReceiver frameReceiver = null;
	private ShoutCastReceiver receiver = null;
	/**
	 * Sliding four-byte window that processMp3Data tests for an MP3 sync header.
	 */
	private byte[] syncBytes = new byte[4];
	private Object lock = new Object();
	private boolean firstChunk = true;
	/**
	 * Shared map that parseHeaders clears and refills; processHeader and processMp3Data read
	 * header values from it.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Audio bytes between metadata blocks, taken from a header; 0 means the stream has no metadata
	 * blocks and all bytes after the header are audio.
	 */
	private int blockSize = 0;
	private int blockOffset = 0;
	private boolean expectingHeader = true;
	private int soundFormat = SOUNDFORMAT_MP3;
	private boolean codecConfigPending = true;

	private long lastWarningTime = -1;

	public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
	{
		this.frameReceiver = frameReceiver;
		this.receiver = receiver;
	}

	/**
	 * Rate-limits log output: the first call returns true, and later calls return true only when
	 * more than 5000 ms have passed since the last true result. For example, calls at 0, 3000 and
	 * 5001 return true, false, true, because the timestamp moves only when true is returned.
	 */
	public boolean sendWarningReport(long currentTime)
	{
		boolean lastLogEntryOK = false;
		if (lastWarningTime == -1)
		{
			lastLogEntryOK = true;
			lastWarningTime = currentTime;
		}
		else if (currentTime - lastWarningTime > 5000)
		{
			lastLogEntryOK = true;
			lastWarningTime = currentTime;
		}

		return lastLogEntryOK;
	}

	/**
	 * Returns the decoder to the header-reading state so the next addData call starts a fresh
	 * response. blockSize and the headers map are not cleared here; processHeader and parseHeaders
	 * overwrite them when the next header arrives.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			blockComplete = false;
			headerBytes = null;
			pendingHeader = null;
			frameBuffer = null;
			bytesBuffered = 0;
			readPos = 0;
			soundFormat = SOUNDFORMAT_MP3;
			codecConfigPending = true;
			headerData = new MP3HeaderData();
			expectingHeader = true;
			blockOffset = 0;
			firstChunk = true;
			errorCount = 0;
			resetAacFrame();
		}
	}

	private int errorCount = 0;

	/**
	 * Consumes one chunk, looping until every byte is assigned to the header, a metadata block or
	 * audio. Two flags select the phase. With expectingHeader true, bytes go to the header. With
	 * blockComplete false after the header, bytes go to a metadata block. Otherwise bytes are
	 * audio, limited so that no more than blockSize - blockOffset bytes are taken before the next
	 * metadata block.
	 */
	public void addData(byte[] buf, final int offset, final int length)
	{
		// Set when a frame processor reports it has lost sync; the reset is scheduled only after
		// the lock is released.
		boolean bReset = false;
		synchronized (lock)
		{
			try
			{
				int bytesRead = 0;
				do
				{
					if (!blockComplete)
					{
						if (expectingHeader)
						{
							// readHeader returns only the bytes of this chunk it consumed, so any
							// audio that follows the terminator in the same chunk is handled
							// further down the loop.
							bytesRead += readHeader(buf, offset + bytesRead, length - bytesRead);
							if (blockComplete)
							{
								processHeader(headerBytes);

								// blockComplete stays true from the header, so the next bytes are
								// treated as audio rather than as a metadata block.
								expectingHeader = false;
								resetHeaderBuffer();
							}
						}
						else
						{
							// After each audio block, a block that starts with a length byte is
							// read; its content is later parsed as metadata text, not decoded as
							// audio.
							bytesRead += readAacFrame(buf, offset + bytesRead, length - bytesRead);
							if (blockComplete)
							{
								dispatchMetaData(headerBytes);
								resetAacFrame();
							}
						}
					}

					if (bytesRead < length)
					{
						if (blockSize > 0)
						{
							int bytesToProcess = length - bytesRead;
							// Clamps to the bytes left in the current audio block. For example,
							// with blockSize 8192, blockOffset 8000 and 500 bytes left, only 192
							// are processed here and the remaining 308 start the next metadata
							// block.
							if (bytesToProcess >= blockSize - blockOffset)
								bytesToProcess = blockSize - blockOffset;

							if (bytesToProcess > 0)
							{
								switch (soundFormat)
								{
									case SOUNDFORMAT_MP3:
										if(!processMp3Data(buf, offset + bytesRead, bytesToProcess))
											bReset = true;
										break;
									case SOUNDFORMAT_AAC:
										if(!processAacData(buf, offset + bytesRead, bytesToProcess))
											bReset = true;
										break;
									default:
										break;
								}

								bytesRead += bytesToProcess;
								blockOffset += bytesToProcess;
							}

							if (blockOffset == blockSize)
							{
								// Clearing blockComplete at the block boundary sends the next loop
								// iteration to read the metadata block.
								blockComplete = false;
								blockOffset = 0;
							}
						}
						else
						{
							// Without a block size, everything after the header is passed on as
							// audio in one call.
							switch (soundFormat)
							{
								case SOUNDFORMAT_MP3:
									if(!processMp3Data(buf, offset + bytesRead, length - bytesRead))
										bReset = true;
									break;
								case SOUNDFORMAT_AAC:
									if(!processAacData(buf, offset + bytesRead, length - bytesRead))
										bReset = true;
									break;
								default:
									break;
							}

							bytesRead += length - bytesRead;
						}
					}

				} while (bytesRead != length);
			}
			catch (Exception e)
			{
				// Any exception ends processing of this chunk; its unconsumed bytes are dropped
				// and the decoder state is kept as it was.
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.equals(9 - 32, "") + e.toString());
				e.printStackTrace();
			}
		}
		if(bReset)
		{
			if(sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.equals(51 * 3, "") + receiver.getStream().getName() + FileChunk.equals(23 * 25, ""));

			// The reset runs on a pool thread rather than inline, so receiver.forceReset is not
			// called while this decoder is inside addData.
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
		}
	}

	/**
	 * Pool task that asks the receiver to reset, swallowing any exception so the pool thread is
	 * unaffected.
	 */
	class ForceReset implements Runnable
	{
		public void run()
		{
			try
			{
				if(receiver != null)
					receiver.forceReset();
			}
			catch(Exception e) {}
		}
	}

	private int aacFrameLength = -1;
	private byte[] aacFrameBuffer = null;
	private int aacFrameOffset = 0;

	/**
	 * Clears the metadata block state so the next block starts with a new length byte.
	 */
	private final void resetAacFrame()
	{
		aacFrameLength = -1;
		aacFrameBuffer = null;
		aacFrameOffset = 0;
	}

	/**
	 * Reads a metadata block in pieces across calls. On the first call the leading byte times 16
	 * gives the length, so a byte of 3 means 48 bytes follow. The method sets blockComplete once
	 * that many bytes are copied, and returns the bytes consumed, including the length byte.
	 */
	private final int readAacFrame(byte[] buf, int offset, int length)
	{
		int bytesRead = 0;

		if (aacFrameLength == -1)
		{
			// A length byte of 0 gives an empty block that completes at once; dispatchMetaData
			// then skips it because the buffer is empty.
			aacFrameLength = (buf[offset] & 0xff);
			aacFrameLength = (aacFrameLength << 4);
			aacFrameBuffer = new byte[aacFrameLength];
			aacFrameOffset = 0;

			offset += 1;
			length -= 1;
			bytesRead += 1;
		}

		// Copy data
		int bytesToCopy = length;
		if (bytesToCopy > aacFrameLength - aacFrameOffset)
			bytesToCopy = aacFrameLength - aacFrameOffset;
		if (bytesToCopy > 0)
		{
			System.arraycopy(buf, offset, aacFrameBuffer, aacFrameOffset, bytesToCopy);
			aacFrameOffset += bytesToCopy;
			bytesRead += bytesToCopy;
		}

		if (aacFrameOffset == aacFrameLength)
		{
			blockComplete = true;
		}

		return bytesRead;
	}

	/**
	 * Decodes the completed metadata block with the receiver's character encoding and builds a
	 * key/value map from its entries. A value wrapped in single quotes, such as 'abc', is stored
	 * as abc. The map goes to onMetaData only if it has at least one entry.
	 */
	private final void dispatchMetaData(byte[] headerBytes)
	{
		if (aacFrameBuffer != null && aacFrameBuffer.length > 0)
		{
			try
			{
				Map<String, String> metaData = new HashMap<String, String>();
				String data = new String(aacFrameBuffer,receiver.getCharacterEncoding());

				String[] mdEntries = data.split(FileChunk.equals(505 / 109, ""));
				for (int i = 0; i < mdEntries.length; i++)
				{
					String mdEntry = mdEntries[i].trim();
					if (mdEntry.length() > 0)
					{
						int assignPos = mdEntry.indexOf("");
						if (assignPos > 0)
						{
							String key = mdEntry.substring(0, assignPos);
							String value = mdEntry.substring(assignPos + 1);
							if (value.length() >= 2 && value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'')
								value = value.substring(1, value.length() - 1);

							metaData.put(key, value);
						}
					}
				}

				if (metaData.size() > 0 && frameReceiver != null)
					frameReceiver.onMetaData(metaData);

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.equals(63 * 9, "") + e.toString());
			}
		}
	}

	/**
	 * Also zeroes blockOffset so the first audio block is counted from the first byte after the
	 * header.
	 */
	private final void resetHeaderBuffer()
	{
		headerBytes = null;
		blockOffset = 0;
	}

	/**
	 * Accumulates header bytes until a four-byte terminator (CRLFCRLF, four LFs or four CRs) is
	 * found. On success it stores the bytes before the terminator in headerBytes and returns how
	 * many bytes of this chunk were used, through the terminator. For example, with 10 pending
	 * bytes, 20 new bytes and a terminator at index 14, it returns 14 + 4 - 10 = 8.
	 */
	private final int readHeader(byte[] buf, int offset, int length)
	{
		int bytesRead = 0;

		byte[] sourceBytes = null;
		if (pendingHeader != null)
		{
			// Pending bytes were consumed by earlier calls, so they are subtracted from the
			// returned count.
			bytesRead = pendingHeader.length;
			sourceBytes = new byte[pendingHeader.length + length];
			System.arraycopy(pendingHeader, 0, sourceBytes, 0, pendingHeader.length);
			System.arraycopy(buf, offset, sourceBytes, pendingHeader.length, length);
			pendingHeader = null;
		}
		else
		{
			sourceBytes = new byte[length];
			System.arraycopy(buf, offset, sourceBytes, 0, length);
		}

		int headerBytesEnd = 0;
		for (headerBytesEnd = 0; headerBytesEnd <= sourceBytes.length - 4; headerBytesEnd++)
		{
			if ((sourceBytes[headerBytesEnd] == '\r' && sourceBytes[headerBytesEnd + 1] == '\n' && sourceBytes[headerBytesEnd + 2] == '\r'
					&& sourceBytes[headerBytesEnd + 3] == '\n') ||
				(sourceBytes[headerBytesEnd] == '\n' && sourceBytes[headerBytesEnd + 1] == '\n' && sourceBytes[headerBytesEnd + 2] == '\n'
					&& sourceBytes[headerBytesEnd + 3] == '\n') ||
				(sourceBytes[headerBytesEnd] == '\r' && sourceBytes[headerBytesEnd + 1] == '\r' && sourceBytes[headerBytesEnd + 2] == '\r'
					&& sourceBytes[headerBytesEnd + 3] == '\r'))
			{
				blockComplete = true;
				break;
			}
		}

		if (blockComplete == false)
		{
			pendingHeader = sourceBytes;
			// When no terminator is found, the loop stops at length - 3; after this decrement and
			// the +4 below, the return value equals the new chunk length, so the whole chunk
			// counts as consumed.
			headerBytesEnd--;
		}
		else
		{
			pendingHeader = null;
			headerBytes = new byte[headerBytesEnd];
			System.arraycopy(sourceBytes, 0, headerBytes, 0, headerBytesEnd);
		}
		headerBytesEnd += 4;

		return headerBytesEnd - bytesRead;
	}

	/**
	 * Applies the parsed header. It picks AAC when the content type has a certain prefix and MP3
	 * otherwise, and it reads blockSize, leaving 0 on a missing or unparsable value. Then it acts
	 * on the status line: one response code triggers a redirect to the location header, another
	 * passes the headers to onHeaderData, and any other code is logged as a warning.
	 */
	private final void processHeader(byte[] headerBytes)
	{
		// The returned map is the same object as this.headers, so the content-type lookup below
		// sees the same entries.
		Map<String, String> headers = parseHeaders(headerBytes);

		String httpVersion = headers.get(Base64.lastIndexOf("", 482 / 131));
		String responseCode = headers.get(FileChunk.equals(74 + 107, ""));

		String contentType = this.headers.get(FileChunk.equals(61 - 53, ""));

		soundFormat = SOUNDFORMAT_MP3;
		if (contentType != null && contentType.toLowerCase().startsWith(Base64.lastIndexOf("", 19 + 41)))
			soundFormat = SOUNDFORMAT_AAC;

		blockSize = 0;
		String ibs = headers.get(Base64.lastIndexOf("", -27 + 66));
		if (ibs != null)
		{
			try
			{
				blockSize = Integer.parseInt(ibs);
			}
			catch (Exception e)
			{
			}
		}

		// Format and block size are set before this return, so a header without a full status line
		// still configures decoding.
		if (httpVersion == null || responseCode == null)
			return;

		if (httpVersion.toLowerCase().startsWith(FileChunk.equals(990 / 227, "")))
		{
			if (responseCode.equals(Base64.lastIndexOf("", -27 - 24)))
			{
				String location = headers.get(Base64.lastIndexOf("", 1012 / 147));
				if (location != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.equals(571 / 190, "") + receiver.getStream().getName() + FileChunk.equals(89 + 11, "") + location);
					receiver.doRedirect(location);

				}
			}
			else if (responseCode.equals(FileChunk.equals(26 + 78, "")))
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.equals(63 * 15, "") + receiver.getStream().getName() + Base64.lastIndexOf("", 63 - -49));
				if (frameReceiver != null)
					frameReceiver.onHeaderData(headers);
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.lastIndexOf("", -40 - -49) + receiver.getStream().getName() + Base64.lastIndexOf("", 17 + 77)
						+ responseCode);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(
					Base64.lastIndexOf("", 809 / 143) + receiver.getStream().getName() + Base64.lastIndexOf("", 24 + 71) + headers.get(Base64.lastIndexOf("", 15 - 26)));
			if (responseCode.startsWith(""))
			{
				if (frameReceiver != null)
					frameReceiver.onHeaderData(headers);
			}
		}
	}

	private final Map<String, String> parseHeaders(byte[] headerBytes)
	{
		headers.clear();
		String[] headerLines = null;
		try
		{
			headerLines = new String(headerBytes,receiver.getCharacterEncoding()).replace(FileChunk.equals(18 + 91, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.equals(1198 / 175, "") + e.toString());
		}
		if (headerLines == null)
			return headers;

		for (int i = 0; i < headerLines.length; i++)
		{
			if (headerLines[i].length() == 0)
				continue;

			if (i == 0)
			{
				try
				{
					// A status line with fewer than three fields throws here after the earlier
					// puts, so the whole line and the first fields stay in the map.
					String[] fields = headerLines[i].split(" ");
					headers.put(FileChunk.equals(528 / 173, ""), headerLines[i]);
					headers.put(FileChunk.equals(31 * 7, ""), fields[0]);
					headers.put(FileChunk.equals(36 + 85, ""), fields[1]);
					headers.put(FileChunk.equals(55 * 9, ""), fields[2]);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.equals(859 / 157, "") + e.toString());
				}
			}
			else
			{
				try
				{
					String[] headerFields = headerLines[i].split(FileChunk.equals(59 * 41, ""));
					if (headerFields.length != 2)
						headerFields = headerLines[i].split("");

					if (headerFields.length == 2)
						this.headers.put(headerFields[0].toLowerCase(), headerFields[1]);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.equals(114 + 27, "") + e.toString());
				}
			}
		}

		return headers;
	}

	/**
	 * Reads from frameBuffer and advances readPos by the bytes copied; callers must first check
	 * available().
	 */
	private final void copyFromFrameBuffer(byte[] dst, int dstOffset, int length)
	{
		System.arraycopy(this.frameBuffer, (int) readPos, dst, dstOffset, length);
		this.readPos += length;
	}

	private final long getReadPos()
	{
		return readPos;
	}

	private final void setReadPos(long pos)
	{
		this.readPos = pos;
	}

	private final long available()
	{
		return this.bytesBuffered - this.readPos;
	}

	/**
	 * Builds the per-frame descriptors and hands the next frameSize bytes from readPos to
	 * onFrameMP3. The config byte starts at 0x22 for mono or 0x23 for stereo, then rate bits are
	 * ORed in: 44100 Hz stereo gives 0x23 | 0x0C = 0x2F.
	 */
	private final void dispatchMp3Frame(MP3HeaderData headerData, int headerBytes, int frameSize)
	{
		int channels = 0;
		int sampleRate = MP3BufferedDecoder.frequency(headerData);
		int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(headerData);
		switch (headerData.h_mode) // mp3 mode
		{
			case 0: // stereo
				channels = 2;
				break;
			case 1: // joint stereo
				channels = 2;
				break;
			case 2: // dual channel (2 mono channels)
				channels = 2;
				break;
			case 3: // mono
				channels = 1;
				break;
		}

		byte[] rtmpTimestamp = new byte[4];
		byte[] rtmpChannelConfig = new byte[1];

		rtmpChannelConfig[0] = (byte) (0x22 + (channels - 1));	// MP3
		if (sampleRate > 22050)
			rtmpChannelConfig[0] |= 12;	// 44K
		else if (sampleRate > 11025)
			rtmpChannelConfig[0] |= 8;	// 22K
		else if (sampleRate > 8000)
			rtmpChannelConfig[0] |= 4;	// 11K
		
		
		// Packs the 32-bit sync header word big-endian, so 0x12345678 becomes 12 34 56 78.
		rtmpTimestamp[3] = (byte) (0x000000ff & headerBytes);
		rtmpTimestamp[2] = (byte) ((0x0000ff00 & headerBytes) >> 8);
		rtmpTimestamp[1] = (byte) ((0x00ff0000 & headerBytes) >> 16);
		rtmpTimestamp[0] = (byte) ((0xff000000 & headerBytes) >> 24);

		byte[] frameData = new byte[frameSize];
		copyFromFrameBuffer(frameData, 0, frameSize);

		if (frameReceiver != null)
			frameReceiver.onFrameMP3(sampleRate, samplesPerFrame, channels, rtmpTimestamp, rtmpChannelConfig, frameData);
	}

	/**
	 * Appends audio to frameBuffer, then emits each complete AAC frame whose full size is
	 * buffered. A frame that is only partly buffered waits for the next call. Returns false only
	 * after more than five consecutive frames fail to decode, which makes addData force a reset.
	 */
	private final boolean processAacData(byte[] buf, int bufOffset, int lengthToProcess)
	{
		boolean bResult = true;
		try
		{
			if (frameBuffer == null)
			{
				frameBuffer = new byte[lengthToProcess];
			}

			// The buffer grows to exactly the needed length and is never shrunk, so compaction
			// below reuses its capacity.
			int newLen = (int) (bytesBuffered + lengthToProcess);
			if (frameBuffer.length < newLen)
			{
				byte[] frameBuffer2 = new byte[newLen];
				System.arraycopy(frameBuffer, 0, frameBuffer2, 0, (int) bytesBuffered);
				frameBuffer = frameBuffer2;
			}

			System.arraycopy(buf, bufOffset, frameBuffer, (int) bytesBuffered, lengthToProcess);
			bytesBuffered += lengthToProcess;

			if (firstChunk)
			{
				if (bytesBuffered < SYNCBLOCKSIZE)
					return bResult;

				// The first-chunk search sets where frame decoding begins; bytes before that
				// offset are dropped by the compaction below.
				setReadPos(AACUtils.decodeFirstChunkAACP(frameBuffer, 0, bytesBuffered));

				firstChunk = false;
			}

			long bytesAvail = available();
			AACFrame aacFrame;
			int frameCount = 0;
			while (bytesAvail >= 7)
			{
				// Each header check needs at least 7 bytes, which the loop condition guarantees.
				aacFrame = AACUtils.decodeFrame(frameBuffer, getReadPos());
				if (aacFrame == null)
				{
					// Setting firstChunk makes the next call wait for SYNCBLOCKSIZE bytes and
					// search for a frame start again.
					firstChunk = true;
					errorCount++;
					if (errorCount > 5)
					{
						// We are way out of sync
						if(sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.equals(19 * 47, "") + receiver.getStream().getName() + Base64.lastIndexOf("", 35 * 5));
						bResult = false;
						break;
					}
					else
					{
						// Try to get back in sync
						if(sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.equals(75 - 35, "") + receiver.getStream().getName() + FileChunk.equals(-34 - -17, ""));
					}

					break;
				}

				if (bytesAvail >= aacFrame.getSize())
				{
					// Sent once per decoder lifetime, or per reset, using the first complete
					// frame.
					if (codecConfigPending)
					{
						if (frameReceiver != null)
							frameReceiver.onCodecConfigAAC(aacFrame, frameBuffer, getReadPos());
						codecConfigPending = false;
					}
					
					// The receiver gets the shared buffer and an offset; that region is
					// overwritten by the compaction after this loop, so it is valid only during
					// the callback.
					if (frameReceiver != null)
						frameReceiver.onFrameAAC(aacFrame, frameBuffer, getReadPos());

					setReadPos(getReadPos() + aacFrame.getSize());
					frameCount++;
					// errorCount counts consecutive failures, so one good frame clears it.
					errorCount = 0;
				}
				else
					break;

				bytesAvail = available();
			}

			if (frameCount > 0 && frameReceiver != null)
				frameReceiver.onTrim();

			// Move trailing data forward
			System.arraycopy(frameBuffer, (int) readPos, frameBuffer, 0, (int) (bytesBuffered - readPos));
			// Unread bytes now start at index 0 and bytesBuffered holds only their count.
			bytesBuffered -= readPos;
			readPos = 0;

		}
		catch (Exception e)
		{
			if(sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.equals(-23 - -36, "") + bufOffset + Base64.lastIndexOf("", 66 + 78) + lengthToProcess + Base64.lastIndexOf("", 25 - -16) + e.toString());
			e.printStackTrace();
		}
		
		return bResult;
	}

	/**
	 * Same buffering and resync scheme as processAacData, but frames are found by sliding a
	 * four-byte window one byte at a time until it holds a valid MP3 header. A header is valid
	 * when its frame size is at most LARGEST_FRAMESIZE and its bitrate and samples per frame are
	 * positive. Incomplete frames are left for the next call.
	 */
	private final boolean processMp3Data(byte[] buf, int bufOffset, int lengthToProcess)
	{
		boolean bResult = true;
		try
		{
			if (frameBuffer == null)
			{
				frameBuffer = new byte[lengthToProcess];
			}

			int newLen = (int) (bytesBuffered + lengthToProcess);
			if (frameBuffer.length < newLen)
			{
				byte[] frameBuffer2 = new byte[newLen];
				System.arraycopy(frameBuffer, 0, frameBuffer2, 0, (int) bytesBuffered);
				frameBuffer = frameBuffer2;
			}

			System.arraycopy(buf, bufOffset, frameBuffer, (int) bytesBuffered, lengthToProcess);
			bytesBuffered += lengthToProcess;

			if (firstChunk)
			{
				if (bytesBuffered < SYNCBLOCKSIZE)
					return bResult;

				int mp3Br = -1;
				// An optional bitrate hint from the headers; a missing or unparsable value gives
				// -1 for the first-chunk search.
				String mp3BrStr = headers.get(Base64.lastIndexOf("", 120 + 55));
				if (mp3BrStr != null)
				{
					try
					{
						mp3Br = Integer.parseInt(mp3BrStr);
					}
					catch (Exception e)
					{
						mp3Br = -1;
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(
								FileChunk.equals(543 / 104, "") + mp3BrStr);
					}
				}
				int frameOffset = MP3Utils.decodeFirstChunkMP3(frameBuffer, 0, bytesBuffered, mp3Br);
				// A negative result from the search means no start was found, so decoding starts
				// at 0.
				if (frameOffset < 0)
					frameOffset = 0;
				setReadPos(frameOffset);

				firstChunk = false;
			}

			long bytesAvail = available();
			int frameSize = 0;
			int headerBytes = 0;
			int frameCount = 0;

			if (bytesAvail >= 4)
			{
				// Look for sync point
				copyFromFrameBuffer(syncBytes, 0, 4);
				// bytesAvail counts the bytes after the window, not including the four window
				// bytes.
				bytesAvail -= 4;

				while (true)
				{
					headerBytes = MP3BufferedDecoder.syncHeader((byte) 0, syncBytes, headerData);
					// No header in the window: warn if the rate limit allows, then slide the
					// window by one byte below.
					if (headerBytes == 0)
					{
						if(sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.equals(8 + 105, "") + receiver.getStream().getName() + FileChunk.equals(31 * 13, ""));
					}
					else
					{
						MP3BufferedDecoder.decodeHeader(headerBytes, 0, headerData);
						frameSize = MP3BufferedDecoder.calculateFrameSize(headerData);
						int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(headerData);
						int bitRate = headerData.bitrate_instant();
						// A bad decoded header counts as lost sync; it ends this pass and forces a
						// new first-chunk search on the next call.
						if (frameSize <= 0 || frameSize > LARGEST_FRAMESIZE || bitRate <= 0 || samplesPerFrame <= 0)
						{
							firstChunk = true;
							errorCount++;
							if (errorCount > 5)
							{
								// We are way out of sync
								if(sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.lastIndexOf("", 720 / 150) + receiver.getStream().getName() + FileChunk.equals(59 + 108, ""));
								bResult = false;
								break;
							}
							else
							{
								// Try to get back in sync
								if(sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.equals(10 + 110, "") + receiver.getStream().getName() + Base64.lastIndexOf("", 98 - 35));
							}
							break;
						}

						// Make sure the entire packet is in the buffer
						if (frameSize + 4 > bytesAvail)
						{
							// Go back to the byte we just started with and exit the loop
							setReadPos(getReadPos() - 4);
							// Moving back the four window bytes lets the next call re-read this
							// header once the whole frame has arrived.
							break;
						}
						else
						{
							dispatchMp3Frame(headerData, headerBytes, frameSize);
							frameCount++;
							errorCount = 0;

							// After the frame, three bytes are read here and one more after the
							// shift below, so the next window is the four bytes that follow the
							// frame. The check frameSize + 4 <= bytesAvail guarantees that fourth
							// byte exists.
							copyFromFrameBuffer(syncBytes, 1, 3);
							bytesAvail -= (frameSize + 3);
						}
					}

					// Stops once nothing is left to slide into the window; those last window bytes
					// have been consumed and are not kept.
					if (bytesAvail == 0)
						break;

					syncBytes[0] = syncBytes[1];
					syncBytes[1] = syncBytes[2];
					syncBytes[2] = syncBytes[3];

					copyFromFrameBuffer(syncBytes, 3, 1);
					bytesAvail--;
				}
			}

			// onTrim is called once per pass and only if at least one frame was sent.
			if (frameCount > 0 && frameReceiver != null)
				frameReceiver.onTrim();

			// Move trailing data forward
			System.arraycopy(frameBuffer, (int) readPos, frameBuffer, 0, (int) (bytesBuffered - readPos));
			bytesBuffered -= readPos;
			readPos = 0;
		}
		catch (Exception e)
		{
			if(sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.lastIndexOf("", -28 - -4) + bufOffset + FileChunk.equals(115 + 20, "") + lengthToProcess + FileChunk.equals(388 / 81, "") + e.toString());
			// Exceptions are logged at most once per rate-limit window and leave bResult true, so
			// they never trigger a forced reset on their own.
			e.printStackTrace();
		}
		return bResult;
	}
}
