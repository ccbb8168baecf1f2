package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediareader.MediaTestDoubles;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An application instance and its vhost as the stream tests need them: the vhost's stream types,
 * reader, writer and packetizer lists filled the way its config files would fill them, streams
 * stored in a temp folder, and the instance's MediaStreamMap.
 */
public class StreamTestSetup
{
	public File storage;
	public StreamList streamTypes = new StreamList();
	public MediaReaderList readers = new MediaReaderList();
	public MediaWriterList writers = new MediaWriterList();
	public LiveStreamPacketizerList packetizers = new LiveStreamPacketizerList();
	public Map<String, Object> vhostAnswers;
	public Map<String, Object> appAnswers;
	public IVHost vhost;
	public IApplicationInstance appInstance;
	public MediaStreamMap streams;

	public StreamTestSetup() throws Exception
	{
		storage = Files.createTempDirectory("streams").toFile();
		storage.deleteOnExit();
		vhostAnswers = MediaTestDoubles.answers("getStreamTypes", streamTypes, "getMediaReaders", readers, "getMediaWriters", writers,
				"getLiveStreamPacketizerList", packetizers, "getApplicationLock", new WMSReentrantReadWriteLock(), "getName", "vhost");
		vhost = MediaTestDoubles.of(IVHost.class, vhostAnswers);
		appAnswers = MediaTestDoubles.answers("getVHost", vhost, "getModFunctions", new ModuleFunctions(), "getContextStr", "app/",
				"getStreamStoragePath", storage.getPath() + File.separator, "getStreamProperties", new WMSProperties(),
				"getMediaReaderProperties", new WMSProperties(), "getMediaWriterProperties", new WMSProperties());
		appInstance = MediaTestDoubles.of(IApplicationInstance.class, appAnswers);
		streams = new MediaStreamMap(appInstance);
		appAnswers.put("getStreams", streams);
	}

	public void addStreamType(String name, Class<?> streamClass, Class<?> playClass)
	{
		streamTypes.getStreamDefs().put(name, new StreamItem(name, streamClass.getName(), playClass == null ? null : playClass.getName()));
	}

	/**
	 * A stream type that keeps the audio packets published into it, for the tests of what publishes. A live stream
	 * would refuse them at its licence check (no key), so the output is read here, before that check.
	 */
	public static class CapturingStream extends MediaStreamDisconnected
	{
		public List<ByteArrayOutputStream> audio = new ArrayList<ByteArrayOutputStream>();
		public List<Long> audioTC = new ArrayList<Long>();
		public int dataPackets = 0;

		public synchronized void setAudioTC(long tc, boolean absoluteTC)
		{
			audioTC.add(tc);
		}

		public synchronized void startAudioPacket()
		{
			audio.add(new ByteArrayOutputStream());
		}

		public synchronized void startDataPacket()
		{
			dataPackets++;
		}

		public synchronized void addAudioData(byte[] data, int offset, int length)
		{
			audio.get(audio.size() - 1).write(data, offset, length);
		}

		public synchronized int count()
		{
			return audio.size();
		}
	}

	/**
	 * A stream published under the name cam, past the licence gate: its play list holds what a receiver
	 * flushed (the packets given), the first of them its last key frame.
	 */
	public IMediaStream publishedSource(List<AMFPacket> packets)
	{
		IMediaStream source = new MediaStreamDisconnected()
		{
			public List<AMFPacket> getPlayPackets()
			{
				return packets;
			}

			public AMFPacket getLastKeyFrame()
			{
				return packets.get(0);
			}
		};
		source.init(streams, 9, new WMSProperties());
		source.setName("cam");
		return source;
	}

	/** a video key frame, an audio packet and a video inter frame, as a source stream holds them */
	public static List<AMFPacket> sourcePackets()
	{
		List<AMFPacket> packets = Collections.synchronizedList(new ArrayList<AMFPacket>());
		packets.add(packet(9, 1000, 1, new byte[]{0x17, 1, 0, 0, 0, 5, 5, 5}));
		packets.add(packet(8, 1010, 2, new byte[]{(byte)0xaf, 1, 7, 7}));
		packets.add(packet(9, 1040, 3, new byte[]{0x27, 1, 0, 0, 0, 6}));
		return packets;
	}

	// 320x240 baseline SPS, level 13
	public static final byte[] SPS = bits("01100111" + "01000010" + "11000000" + "00001101" + "1" + "1" + "011" + "011" + "0"
			+ "000010100" + "0001111" + "1" + "1" + "0" + "0" + "1");
	public static final byte[] PPS = {0x68, (byte)0xce, 0x3c, (byte)0x80};

	/** the bytes of a string of bits, the last one filled up with zeros */
	public static byte[] bits(String bits)
	{
		byte[] b = new byte[(bits.length() + 7) / 8];
		for (int i = 0; i < bits.length(); i++)
			if (bits.charAt(i) == '1')
				b[i / 8] |= 0x80 >> (i % 8);
		return b;
	}

	public static byte[] cat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	/** FLV AVC sequence header: frame type 1, codec 7, packet type 0, then the AVCDecoderConfigurationRecord of SPS and PPS */
	public static AMFPacket avcConfig(long timecode)
	{
		return packet(9, timecode, 0, cat(new byte[]{0x17, 0, 0, 0, 0, 1, 0x42, (byte)0xc0, 0x0d, (byte)0xff, (byte)0xe1, 0, (byte)SPS.length}, SPS, new byte[]{1, 0, (byte)PPS.length}, PPS));
	}

	/** FLV AVC frame of one length prefixed NAL unit: an IDR slice where key, else a non-IDR slice */
	public static AMFPacket avcFrame(long timecode, boolean key)
	{
		return packet(9, timecode, 0, new byte[]{(byte)(key ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 3, (byte)(key ? 0x65 : 0x41), 1, 2});
	}

	public static AMFPacket packet(int type, long timecode, long seq, byte... data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		packet.setSeq(seq);
		return packet;
	}
}
