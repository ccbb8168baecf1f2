/*
 * Static helpers for a media server that measure stored streams, frame packets onto an output
 * stream, and load stream definitions from XML. The length and bitrate methods each get a media
 * reader from the virtual host's reader list by extension, init it against the application's
 * stream storage path, and read its duration in milliseconds and its length; any exception is
 * logged and 0.0 is returned. The two output methods share per-channel state in an AMFObj (id,
 * last source, size, type and timecode) and use a caller-supplied scratch buffer of at least 12
 * bytes, which each call overwrites. The config loader parses a file, selects entries with XPath
 * and registers each complete entry in the given StreamList.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StreamUtils
{
	/**
	 * Get's the stream length in seconds
	 * 
	 * @param ms stream handle
	 * @return double - stream length in seconds or 0.0 if not available
	 */
	public static double getStreamLength(IMediaStream ms)
	{
		// Stays 0.0 when no reader matches the stream's extension or when any step throws.
		double ret = 0.0;

		IApplicationInstance appInstance = ms.getStreams().getAppInstance();
		String streamName = ms.getName();

		IMediaReader mediaReader = null;

		try
		{
			String fn = "";
			// The reader is chosen by the stream's own extension from the readers configured on
			// the virtual host; a null result skips the measurement.
			mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), ms.getExt());

			if (mediaReader != null)
			{
				fn = appInstance.getStreamStoragePath();
				// The reader must be initialized with the storage path and stream name before
				// getDuration can report anything.
				mediaReader.init(appInstance, ms, ms.getExt(), fn, ms.getName());

				long duration_ms = mediaReader.getDuration();
				// Duration comes back in milliseconds; dividing by 1000.0 keeps the fraction, so
				// 90500 ms gives 90.5 seconds.
				ret = duration_ms / 1000.0;

				mediaReader.close();
			}

		}
		catch (Exception e)
		{
			// Failures are only logged, with the application instance and stream name, so callers
			// see 0.0 rather than an exception.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.equals(15 * 29, "") + appInstance + "" + streamName + FileChunk.equals(367 / 79, "") + e.toString());
		}

		return ret;
	}

	/**
	 * Get's the stream bitrate in bits per second
	 * 
	 * @param ms stream handle
	 * @return double - stream bitrate in Bps or 0.0 if not available
	 */
	public static double getStreamBitrate(IMediaStream ms)
	{
		double ret = 0.0;

		IApplicationInstance appInstance = ms.getStreams().getAppInstance();
		String streamName = ms.getName();

		IMediaReader mediaReader = null;

		try
		{
			String fn = "";
			mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), ms.getExt());
			if (mediaReader != null)
			{
				fn = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, ms, ms.getExt(), fn, ms.getName());

				// Duration is cast to double first so the later division is done in floating
				// point.
				double duration_ms = (double)mediaReader.getDuration();
				long length = mediaReader.getLength();

				double duration = duration_ms / 1000.0;

				// A zero duration leaves the result at 0.0 instead of dividing by zero, which
				// would give Infinity or NaN for doubles.
				if (duration != 0.0)
					ret = (length * 8.0) / duration;

				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.equals(32 - -35, "") + appInstance + "" + streamName + Base64.lastIndexOf("", 29 * 17) + e.toString());
		}

		return ret;
	}

	/**
	 * Get's the stream length in seconds
	 * 
	 * @param appInstance Application instance
	 * @param streamName stream name
	 * @return double - stream length in seconds or 0.0 if not available
	 */
	public static double getStreamLength(IApplicationInstance appInstance, String streamName)
	{
		double ret = 0.0;

		// Used as the extension when the stream name does not carry one of its own.
		String defaultExt = Base64.lastIndexOf("", -54 - 29);

		String qs = "";
		String streamNameBase = null;
		String fileExtension = null;
		boolean includesExtension = false;

		// The helper returns a two-element array: the base name at index 0 and the resolved file
		// extension at index 1.
		String[] parts = ModuleUtils.decodeStreamExtension(streamName, defaultExt);

		streamNameBase = parts[0];
		fileExtension = parts[1];

		includesExtension = streamNameBase.indexOf(FileChunk.equals(896 / 203, "")) >= 0;
		int e = streamNameBase.indexOf("");

		// A query string is split off the base name only when the extension marker is absent and
		// the separator search found a position.
		if (!includesExtension && e >= 0)
		{
			qs = streamNameBase.substring(e + 1);
			streamNameBase = streamNameBase.substring(0, e);
		}

		IMediaReader mediaReader = null;
		String filePath = null;

		try
		{
			mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), fileExtension);

			// Without a reader for this extension nothing is opened and the method returns 0.0.
			if (mediaReader != null)
			{
				MediaStreamMap msm = appInstance.getStreams();
				// There is no live stream here, so a disconnected stream object is built and
				// initialized with the application's stream map and empty properties, because the
				// reader's init needs an IMediaStream.
				IMediaStream mediaStream = new MediaStreamDisconnected();
				mediaStream.init(msm, 0, new WMSProperties());
				// The stream is named from the parsed base name, extension and query string;
				// filePath is still null at this point.
				mediaStream.setName(streamNameBase, filePath, fileExtension, qs, 0.0, -1.0, 1);
				String fileStoragePath = appInstance.getStreamStoragePath();
				// Unlike the IMediaStream overload, the extension and name come from the parsed
				// string rather than from a running stream.
				mediaReader.init(appInstance, mediaStream, fileExtension, fileStoragePath, streamNameBase);

				long duration_ms = mediaReader.getDuration();
				ret = duration_ms / 1000.0;

				mediaReader.close();
			}

		}
		catch (Exception ex)
		{
			// The log line reports the base name after parsing, not the raw string the caller
			// passed.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.equals(15 * 5, "") + appInstance + "" + streamNameBase + Base64.lastIndexOf("", -10 - 50) + ex.toString());
		}

		return ret;
	}

	/**
	 * Get's the stream bitrate in bits per second
	 * 
	 * @param appInstance Application instance
	 * @param streamName stream name
	 * @return double - stream bitrate in Bps or 0.0 if not available
	 */
	public static double getStreamBitrate(IApplicationInstance appInstance, String streamName)
	{
		double ret = 0.0;

		String defaultExt = Base64.lastIndexOf("", -61 - 24);

		String qs = "";
		String streamNameBase = null;
		String fileExtension = null;
		boolean includesExtension = false;

		// Same name parsing as the length overload: index 0 is the base name, index 1 the
		// extension, falling back to defaultExt.
		String[] parts = ModuleUtils.decodeStreamExtension(streamName, defaultExt);

		streamNameBase = parts[0];
		fileExtension = parts[1];

		includesExtension = streamNameBase.indexOf(Base64.lastIndexOf("", 28 - 43)) >= 0;
		int e = streamNameBase.indexOf("");

		if (!includesExtension && e >= 0)
		{
			qs = streamNameBase.substring(e + 1);
			streamNameBase = streamNameBase.substring(0, e);
		}

		IMediaReader mediaReader = null;
		String filePath = null;

		try
		{
			mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), fileExtension);

			if (mediaReader != null)
			{
				MediaStreamMap msm = appInstance.getStreams();
				IMediaStream mediaStream = new MediaStreamDisconnected(); // make a fake mediastream
				mediaStream.init(msm, 0, new WMSProperties());
				mediaStream.setName(streamNameBase, filePath, fileExtension, qs, 0.0, -1.0, 1);
				String fileStoragePath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, mediaStream, fileExtension, fileStoragePath, streamNameBase);
				// From here the computation matches the IMediaStream overload: bits = length times
				// 8, divided by the duration in seconds.
				double duration_ms = (double)mediaReader.getDuration();
				long length = mediaReader.getLength();

				double duration = duration_ms / 1000.0;
				// Guards against a zero duration so the result stays 0.0.
				if (duration != 0.0)
					ret = (length * 8.0) / duration;

				mediaReader.close();
			}

		}
		catch (Exception e1)
		{
			// Errors are logged with the parsed base name and swallowed; the caller receives 0.0.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.equals(305 / 53, "") + appInstance + "" + streamNameBase + FileChunk.equals(5 + 64, "") + e1.toString());
		}

		return ret;
	}

	/**
	 * Direct copy packet to output stream
	 * 
	 * @param b packet buffer
	 * @param header header
	 * @param forceFull force full header
	 * @param src stream id
	 * @param os output stream
	 * @param o object reference
	 * @param tempMemBuffer temp buffer
	 * @param outputChunkSize output chunk size
	 * @return int - returns written packet bytes
	 */
	public static int directOutput(byte[] b, int[] header, boolean forceFull, int src, OutputStream os, AMFObj o, byte[] tempMemBuffer, int outputChunkSize)
	{
		// Counts every byte written, header and payload, and is returned even if a write fails
		// partway.
		int packetLen = 0;
		try
		{
			// Masking widens the int to an unsigned 32-bit value, so header[2] = -1 becomes
			// 4294967295 instead of a negative timecode.
			long timecode = header[2] & 0xFFFFFFFFL;
			int type = header[0];
			int size = header[1];

			int id = o.getId();
			// A channel object that has never sent anything must get a full header; the flag is
			// then cleared so later calls know it has been used.
			boolean fullHeader = forceFull | o.isNew();
			o.setNew(false);

			// write the header to tempMemBuffer
			int headerLen = 1;
			// Byte 0 of the scratch buffer holds the channel id; format bits are added to it
			// later, once the header length is known.
			tempMemBuffer[0] = (byte)(0xFF & id);
			// The 4-byte source field goes into bytes 8..11 in little-endian order and is written
			// when a full header is forced or the source changed. That choice makes the header 12
			// bytes rather than 8.
			if ((fullHeader) || (o.getSrc() != src))
			{
				tempMemBuffer[8] = (byte)(0xFF & src);
				tempMemBuffer[9] = (byte)(0xFF & (src >> 8));
				tempMemBuffer[10] = (byte)(0xFF & (src >> 16));
				tempMemBuffer[11] = (byte)(0xFF & (src >> 24));
				o.setSrc(src);
				headerLen += 4;
				fullHeader = true;
			}

			// size and type are always written, so the timecode follows as well
			tempMemBuffer[4] = (byte)(0xFF & (size >> 16));
			tempMemBuffer[5] = (byte)(0xFF & (size >> 8));
			tempMemBuffer[6] = (byte)(0xFF & (size));
			tempMemBuffer[7] = (byte)type;
			o.setSize(size);
			o.setType(type);
			headerLen += 4;
			fullHeader = true;

			boolean writeTimecode = false;
			// check if we need to write the 3 byte timecode
			boolean extendedTimecode = false;
			// Since fullHeader is set just above, this branch always runs and adds the 3 timecode
			// bytes at indexes 1..3.
			if (fullHeader || o.getTimecode() != timecode)
			{
				// Timecodes that do not fit in 24 bits are marked with FF FF FF, and the full
				// 32-bit value follows the header as 4 extra bytes. For example, 0x01000000 is
				// sent as FF FF FF, then 01 00 00 00.
				if (timecode >= 0xFFFFFFL)
				{
					tempMemBuffer[1] = (byte)0xFF;
					tempMemBuffer[2] = (byte)0xFF;
					tempMemBuffer[3] = (byte)0xFF;

					extendedTimecode = true;
				}
				else
				{
					tempMemBuffer[1] = (byte)(0xFF & (timecode >> 16));
					tempMemBuffer[2] = (byte)(0xFF & (timecode >> 8));
					tempMemBuffer[3] = (byte)(0xFF & (timecode));
				}
				o.setTimecode(timecode);
				headerLen += 3;
				writeTimecode = true;
			}

			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String debugSize = Base64.lastIndexOf("", 299 / 85) + headerLen;
				if (headerLen <= 4)
					WMSLoggerFactory.getLogger(null).error(debugSize);
				else
					WMSLoggerFactory.getLogger(null).info(debugSize);
			}

			// write the header to the stream
			if (id >= 64)
			{
				byte extHeader[] = new byte[2];
				switch (headerLen)
				{
					case 1:
						extHeader[0] = (byte)0xC0;
						break;
					case 4:
						extHeader[0] = (byte)0x80;
						break;
					case 8:
						extHeader[0] = (byte)0x40;
						break;
					case 12:
						extHeader[0] = (byte)0x00;
						break;
				}
				extHeader[1] = (byte)(0xFF & (id - 64));

				os.write(extHeader, 0, 2);
				// Starts at index 1 because the id byte in the scratch buffer is replaced by the
				// two bytes just written.
				os.write(tempMemBuffer, 1, headerLen - 1);
				packetLen += headerLen + 1;
			}
			else
			{
				// For small ids the format bits are ORed into the id byte; a 12-byte header needs
				// no case because its format bits are 00.
				switch (headerLen)
				{
					case 1:
						tempMemBuffer[0] = (byte)(tempMemBuffer[0] | 0xC0);
						break;
					case 4:
						tempMemBuffer[0] = (byte)(tempMemBuffer[0] | 0x80);
						break;
					case 8:
						tempMemBuffer[0] = (byte)(tempMemBuffer[0] | 0x40);
						break;
				}
				os.write(tempMemBuffer, 0, headerLen);
				packetLen += headerLen;
			}

			// if the 3 byte time stamp was filled insert an extend time stamp
			if (extendedTimecode)
			{
				tempMemBuffer[0] = (byte)(timecode >> 24 & 0xFF);
				tempMemBuffer[1] = (byte)(timecode >> 16 & 0xFF);
				tempMemBuffer[2] = (byte)(timecode >> 8 & 0xFF);
				tempMemBuffer[3] = (byte)(timecode & 0xFF);
				os.write(tempMemBuffer, 0, 4);
				packetLen += 4;
			}

			// output stream data
			if (size > 0)
			{
				int endIndex = size;
				int writeSize = 0;
				int offset = 0;
				do
				{
					// insert a 1 byte header if packet is segmented
					if (offset > 0)
					{
						if (id >= 64)
						{
							tempMemBuffer[0] = (byte)(0xC0 + 0);
							tempMemBuffer[1] = (byte)(0xFF & (id - 64));
							os.write(tempMemBuffer, 0, 2);
							packetLen += 2;
						}
						else
						{
							tempMemBuffer[0] = (byte)((0xFF & id) | 0xC0);
							os.write(tempMemBuffer, 0, 1);
							packetLen += 1;
						}
						if (extendedTimecode)
						{
							tempMemBuffer[0] = (byte)(timecode >> 24 & 0xFF);
							tempMemBuffer[1] = (byte)(timecode >> 16 & 0xFF);
							tempMemBuffer[2] = (byte)(timecode >> 8 & 0xFF);
							tempMemBuffer[3] = (byte)(timecode & 0xFF);
							os.write(tempMemBuffer, 0, 4);
							packetLen += 4;
						}
					}

					writeSize = outputChunkSize;
					// The final piece is trimmed to what remains, so offset lands exactly on size
					// and the loop ends.
					if (writeSize > size - offset)
					{
						writeSize = size - offset;
					}

					os.write(b, offset, writeSize);
					packetLen += writeSize;

					offset += writeSize;
				}
				while (offset != endIndex);

			}

		}
		catch (Exception e)
		{
			// Errors are logged and printed but not rethrown; the byte count so far is returned.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.equals(120 + 28, "") + e.toString());
			e.printStackTrace();
		}
		return packetLen;
	}

	/**
	 * Packet output to output stream.
	 * 
	 * @param os output stream
	 * @param ms stream handle
	 * @param b packet buffer
	 * @param paddingLen absolute timecode of the packet
	 * @param o object reference
	 * @param tempMemBuffer temp buffer
	 * @param outputChunkSize output chunksize
	 * @return int - packet length
	 */

	public static int packetOutput(OutputStream os, IMediaStream ms, AMFPacket b, long paddingLen, AMFObj o, byte[] tempMemBuffer, int outputChunkSize)
	{
		// Uses the IFasterByteArrayWriteReference path whenever the stream supports it.
		return packetOutput(os, ms, b, paddingLen, o, tempMemBuffer, outputChunkSize, true);
	}

	public static int packetOutput(OutputStream os, IMediaStream ms, AMFPacket b, long paddingLen, AMFObj o, byte[] tempMemBuffer, int outputChunkSize, boolean bUseRW)
	{
		int packetLen = 0;
		try
		{
			byte[] msgBuffer = b.getData();
			int id = o.getId();
			int src = ms.getSrc();
			int size = 0;
			// A packet with no data sends a header with size 0 and no payload.
			if (msgBuffer != null)
			{
				size = msgBuffer.length;
			}

			int type = b.getType();

			IFasterByteArrayWriteReference oWR = null;
			// The special write path is used only when the caller allows it and the stream
			// actually implements the interface; otherwise plain OutputStream writes are used.
			if (bUseRW && os instanceof IFasterByteArrayWriteReference)
			{
				oWR = (IFasterByteArrayWriteReference)os;
			}

			boolean fullHeader = o.isNew();

			if (!fullHeader)
			{
				// A timecode earlier than the channel's last absolute timecode cannot be sent as a
				// delta, so it forces a full header.
				fullHeader = (paddingLen < o.getAbsTimecode());
			}

			// Full headers carry the absolute timecode and others carry the difference. With a
			// last value of 1000 and a new one of 1040 the field is 40; with a new value of 900
			// the header is full and the field is 900.
			long msgTimecode = 0;
			if (fullHeader)
				msgTimecode = paddingLen;
			else
				msgTimecode = paddingLen - o.getAbsTimecode();
			// The absolute timecode is stored before the header is built, so the next call
			// computes its delta from this packet.
			o.setAbsTimecodeLong(paddingLen);

			boolean writeFullHeader = fullHeader;
			o.setNew(false);

			// write the header to tempMemBuffer
			int headerLen = 1;
			tempMemBuffer[0] = (byte)(0xFF & id);
			// As in directOutput, a forced header or a changed source adds bytes 8..11
			// (little-endian) and gives a 12-byte header instead of 8.
			if ((writeFullHeader) || (o.getSrc() != src))
			{
				tempMemBuffer[8] = (byte)(0xFF & src);
				tempMemBuffer[9] = (byte)(0xFF & (src >> 8));
				tempMemBuffer[10] = (byte)(0xFF & (src >> 16));
				tempMemBuffer[11] = (byte)(0xFF & (src >> 24));
				o.setSrc(src);
				headerLen += 4;
				writeFullHeader = true;
			}

			// size and type are always written, so the timecode follows as well
			tempMemBuffer[4] = (byte)(0xFF & (size >> 16));
			tempMemBuffer[5] = (byte)(0xFF & (size >> 8));
			tempMemBuffer[6] = (byte)(0xFF & (size));
			tempMemBuffer[7] = (byte)type;
			o.setSize(size);
			o.setType(type);
			headerLen += 4;
			writeFullHeader = true;

			boolean writeTimecode = false;
			// check if we need to write the 3 byte timecode
			boolean extendedTimecode = false;
			// Also re-sends the timecode after a message that carried an absolute value, so the
			// receiver does not apply it as a delta.
			if (writeFullHeader || o.getTimecode() != msgTimecode || o.isLastSentAbsTimecode())
			{
				// Only the low 24 bits are sent, and the all-ones value 0xFFFFFF is replaced by 0.
				// For example, 0x1FFFFFF becomes 0.
				long msgTimecode24bits = msgTimecode & 0x00FFFFFF;
				if (msgTimecode24bits == 0xFFFFFFL)
				{
					msgTimecode24bits = 0;
				}

				tempMemBuffer[1] = (byte)(0xFF & (msgTimecode24bits >> 16));
				tempMemBuffer[2] = (byte)(0xFF & (msgTimecode24bits >> 8));
				tempMemBuffer[3] = (byte)(0xFF & (msgTimecode24bits));
				// After an absolute timecode the stored per-message value is reset to 0; otherwise
				// the delta is kept for comparison with the next packet.
				if (fullHeader)
					o.setTimecode(0);
				else
					o.setTimecode(msgTimecode);
				headerLen += 3;
				writeTimecode = true;
			}

			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String debugSize = Base64.lastIndexOf("", 55 * 29) + headerLen;
				if (headerLen <= 4)
					WMSLoggerFactory.getLogger(null).error(debugSize);
				else
					WMSLoggerFactory.getLogger(null).info(debugSize);
			}

			// Records whether this header carried an absolute timecode, which the condition above
			// checks on the next call.
			o.setLastSentAbsTimecode(fullHeader);

			// write the header to the stream
			if (id >= 64)
			{
				// Ids up to 64 + 255 fit in one extra byte. Larger ones need two bytes, low byte
				// first, and the format byte's low bits are set to 1 to signal this. For example,
				// id 400 gives tempId 0x150, sent as fmt|1, 50, 01.
				int tempId = id - 64;
				int numBytesForId = 2;
				if (tempId > 0xFF)
				{
					// 3 bytes for the Id
					numBytesForId = 3;
				}
				byte[] extHeader = new byte[numBytesForId];
				switch (headerLen)
				{
					case 1:
						extHeader[0] = (byte)(0xC0 + (numBytesForId - 2));
						break;
					case 4:
						extHeader[0] = (byte)(0x80 + (numBytesForId - 2));
						break;
					case 8:
						extHeader[0] = (byte)(0x40 + (numBytesForId - 2));
						break;
					case 12:
						extHeader[0] = (byte)(0x00 + (numBytesForId - 2));
						break;
				}
				extHeader[1] = (byte)(0xFF & tempId);
				if (numBytesForId == 3)
					extHeader[2] = (byte)(0xFF & (tempId >> 8));
				// The special writer gets fresh arrays holding copies of the header bytes rather
				// than tempMemBuffer itself, which later steps overwrite.
				if (oWR != null)
				{
					oWR.write(extHeader, 0, numBytesForId, true);
					byte[] extHeader2 = new byte[headerLen - 1];
					System.arraycopy(tempMemBuffer, 1, extHeader2, 0, headerLen - 1);
					oWR.write(extHeader2, 0, extHeader2.length, true);
				}
				else
				{
					os.write(extHeader, 0, numBytesForId);
					os.write(tempMemBuffer, 1, headerLen - 1);
				}
				// Counts the id bytes plus the header without its first byte: 12 + 3 - 1 = 14 for
				// a full header with a three-byte id.
				packetLen += headerLen + numBytesForId - 1;
			}
			else
			{
				switch (headerLen)
				{
					case 1:
						tempMemBuffer[0] = (byte)(tempMemBuffer[0] | 0xC0);
						break;
					case 4:
						tempMemBuffer[0] = (byte)(tempMemBuffer[0] | 0x80);
						break;
					case 8:
						tempMemBuffer[0] = (byte)(tempMemBuffer[0] | 0x40);
						break;
				}
				// For small ids the header is copied into an array of exactly headerLen bytes
				// before it is handed to the special writer.
				if (oWR != null)
				{
					byte[] extHeader = new byte[headerLen];
					System.arraycopy(tempMemBuffer, 0, extHeader, 0, headerLen);
					oWR.write(extHeader, 0, extHeader.length, true);
				}
				else
				{
					os.write(tempMemBuffer, 0, headerLen);
				}
				packetLen += headerLen;
			}

			// if the 3 byte time stamp was filled insert an extend time stamp
			if (extendedTimecode)
			{
				tempMemBuffer[0] = (byte)(msgTimecode >> 24 & 0xFF);
				tempMemBuffer[1] = (byte)(msgTimecode >> 16 & 0xFF);
				tempMemBuffer[2] = (byte)(msgTimecode >> 8 & 0xFF);
				tempMemBuffer[3] = (byte)(msgTimecode & 0xFF);
				if (oWR != null)
				{
					byte[] extHeader = new byte[4];
					System.arraycopy(tempMemBuffer, 0, extHeader, 0, 4);
					oWR.write(extHeader, 0, extHeader.length, true);
				}
				else
				{
					os.write(tempMemBuffer, 0, 4);
				}
				packetLen = 4;
			}

			// output stream data
			if (size > 0)
			{
				// A payload that fits in one chunk is written in a single call with no
				// continuation headers.
				if (size <= outputChunkSize)
				{
					if (oWR != null)
					{
						oWR.write(msgBuffer, 0, size, true);
					}
					else
					{
						os.write(msgBuffer, 0, size);
					}
					packetLen += size;
				}
				else
				{
					// Same splitting as in directOutput; continuation headers use the one-, two-
					// or three-byte id form that matches the first header.
					int endIndex = msgBuffer.length;
					int writeSize = 0;
					int offset = 0;
					do
					{
						// insert a 1 byte header if packet is segmented
						if (offset > 0)
						{
							if (id >= 64)
							{
								int tempId = id - 64;
								int numBytesForId = 2;
								if (tempId > 0xFF)
								{
									// 3 bytes for the Id
									numBytesForId = 3;
								}
								tempMemBuffer[0] = (byte)(0xC0 + (numBytesForId - 2));
								tempMemBuffer[1] = (byte)(0xFF & tempId);
								if (numBytesForId == 3)
									tempMemBuffer[2] = (byte)(0xFF & (tempId >> 8));
								if (oWR != null)
								{
									byte[] extHeader = new byte[numBytesForId];
									System.arraycopy(tempMemBuffer, 0, extHeader, 0, numBytesForId);
									oWR.write(extHeader, 0, extHeader.length, true);
								}
								else
								{
									os.write(tempMemBuffer, 0, numBytesForId);
								}
								packetLen += numBytesForId;
							}
							else
							{
								tempMemBuffer[0] = (byte)((0xFF & id) | 0xC0);
								if (oWR != null)
								{
									byte[] extHeader = new byte[1];
									System.arraycopy(tempMemBuffer, 0, extHeader, 0, 1);
									oWR.write(extHeader, 0, extHeader.length, true);
								}
								else
								{
									os.write(tempMemBuffer, 0, 1);
								}
								packetLen += 1;
							}

							if (extendedTimecode)
							{
								tempMemBuffer[0] = (byte)(msgTimecode >> 24 & 0xFF);
								tempMemBuffer[1] = (byte)(msgTimecode >> 16 & 0xFF);
								tempMemBuffer[2] = (byte)(msgTimecode >> 8 & 0xFF);
								tempMemBuffer[3] = (byte)(msgTimecode & 0xFF);
								if (oWR != null)
								{
									byte[] extHeader = new byte[4];
									System.arraycopy(tempMemBuffer, 0, extHeader, 0, 4);
									oWR.write(extHeader, 0, extHeader.length, true);
								}
								else
								{
									os.write(tempMemBuffer, 0, 4);
								}
								packetLen = 4;
							}
						}

						writeSize = outputChunkSize;
						// The last piece is trimmed to the remaining bytes so offset reaches
						// endIndex exactly.
						if (writeSize > endIndex - offset)
						{
							writeSize = endIndex - offset;
						}

						if (oWR != null)
						{
							oWR.write(msgBuffer, offset, writeSize, true);
						}
						else
						{
							os.write(msgBuffer, offset, writeSize);
						}
						// The payload is passed straight from the packet's data array, without a
						// copy, on both write paths.
						packetLen += writeSize;
						offset += writeSize;
					}
					while (offset != endIndex);
				}

			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and printed; the count written so far is still returned.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.equals(3 * 49, "") + e.toString());
			e.printStackTrace();
		}
		return packetLen;
	}

	/**
	 * Reads stream definitions from an XML file into streamList. Each selected entry needs name,
	 * class and extension child tags; entries missing any of them are skipped without a message.
	 */
	public static void loadConfigFile(StreamList streamList, String configFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.equals(806 / 142, "") + configFile);

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder documentBuilder = factory.newDocumentBuilder();
			// The file name is passed straight to the parser; a missing file or malformed XML
			// throws and lands in the catch below.
			Document document = documentBuilder.parse(configFile);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			String str_streamList = FileChunk.equals(239 / 66, "");
			String str_properties = Base64.lastIndexOf("", 37 * 61);

			if (document != null)
			{
				Element documentElement = document.getDocumentElement();
				XPathExpression expr = null;
				XPathExpression expr_properties = null;

				// Both expressions are compiled once: the first is applied to the document element
				// to find the entries, the second to each entry to find its properties.
				expr = xpath.compile(str_streamList);
				expr_properties = xpath.compile(str_properties);

				NodeList nodes = (NodeList)expr.evaluate(documentElement, XPathConstants.NODESET);

				if (nodes != null)
				{
					for (int i = 0; i < nodes.getLength(); i++)
					{
						Node node = nodes.item(i);
						// The cast assumes the expression selects elements; any other node type
						// throws, and the outer catch then ends the whole load, leaving later
						// entries unread.
						Element el = (Element)node;

						Node streamNameNode = XMLUtils.getNodeByTagName(el, FileChunk.equals(-59 - 35, ""));
						Node streamClassNode = XMLUtils.getNodeByTagName(el, FileChunk.equals(123 + 45, ""));
						Node streamExtNode = XMLUtils.getNodeByTagName(el, Base64.lastIndexOf("", 6 - 5));

						if (streamNameNode != null && streamClassNode != null && streamExtNode != null)
						{
							String streamName = XMLUtils.getNodeValue(streamNameNode);
							String streamClass = XMLUtils.getNodeValue(streamClassNode);
							String streamExt = XMLUtils.getNodeValue(streamExtNode);
							// A configured marker value, compared case-insensitively, means the
							// entry has no extension and is stored as null.
							if (streamExt.compareToIgnoreCase(FileChunk.equals(323 / 52, "")) == 0)
								streamExt = null;

							StreamItem streamItem = new StreamItem(streamName, streamClass, streamExt);

							// Definitions are keyed by stream name, so a later entry with the same
							// name replaces an earlier one.
							streamList.getStreamDefs().put(streamName, streamItem);

							// get description node
							Node descriptionNode = XMLUtils.getNodeByTagName(el, FileChunk.equals(19 * 49, ""));
							if (descriptionNode != null)
							{
								streamItem.setDescription(XMLUtils.getNodeValue((Element)descriptionNode));
							}

							WMSProperties streamProps = streamItem.getProperties();
							// Evaluated relative to this entry's node, so each definition gets
							// only its own properties.
							NodeList propertyList = (NodeList)expr_properties.evaluate(node, XPathConstants.NODESET);

							if (propertyList != null)
							{
								XMLUtils.loadConfigProperies(propertyList, streamProps);
							}

							WMSLoggerFactory.getLogger(StreamUtils.class).debug(streamItem.toString());
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.lastIndexOf("", 39 - 35) + configFile + Base64.lastIndexOf("", 63 * 59) + str_streamList + FileChunk.equals(54 - 3, ""));
				}

			}
		}
		catch (Exception e)
		{
			// Any failure is logged with the file name and printed; nothing is thrown, and entries
			// added before the failure stay in the list.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.lastIndexOf("", 27 - 46) + configFile + FileChunk.equals(97 + 64, "") + e.toString());
			e.printStackTrace();
		}
	}
}
