package com.lanteza.wms.mediawriter.h264;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediareader.MediaTestDoubles;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

/**
 * A recording of AAC audio and H.264 video packets written through MediaWriterH264 as the
 * recorder reaches it (MediaWriterFactory, one writePackets call that starts and ends the file).
 * It stops where the output file is opened: RandomAccessFile's mode is a hidden string.
 */
public class MediaWriterH264Test
{
	static AMFPacket packet(int type, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		packet.setDataBuffer(ByteBuffer.wrap(data));
		return packet;
	}

	@Test
	public void testWriteRecording() throws Exception
	{
		File file = File.createTempFile("formats", ".mp4");
		file.delete();
		file.deleteOnExit();
		new File(file.getPath() + ".tmp").deleteOnExit();

		byte[] avcConfig = {0x17, 0, 0, 0, 0, 1, 0x42, (byte)0xc0, 0x0d, (byte)0xff, (byte)0xe1, 0, 8, 0x67, 0x42, (byte)0xc0, 0x0d, (byte)0xd9, 0x05, 0x07, (byte)0xc8, 1, 0, 2, 0x68, (byte)0xce};
		IApplicationInstance appInstance = MediaTestDoubles.of(IApplicationInstance.class, MediaTestDoubles.answers());
		IMediaStream stream = MediaTestDoubles.of(IMediaStream.class, MediaTestDoubles.answers(
				"getStreamFileForWrite", file, "getProperties", new WMSProperties(), "getStreams", new MediaStreamMap(appInstance),
				"getAudioCodecConfigPacket", packet(8, new byte[]{(byte)0xaf, 0, 0x12, 0x10}),
				"getVideoCodecConfigPacket", packet(9, avcConfig)));

		MediaWriterList list = new MediaWriterList();
		list.getMediaWriterDefs().put("mp4", new MediaWriterItem("mp4", MediaWriterH264.class.getName()));
		IMediaWriter writer = MediaWriterFactory.getInstance(list, "mp4", stream);
		assertTrue(writer instanceof MediaWriterH264);

		List<ByteBuffer> audio = new ArrayList<ByteBuffer>();
		List<ByteBuffer> video = new ArrayList<ByteBuffer>();
		for (int i = 0; i < 3; i++)
		{
			audio.add(ByteBuffer.wrap(new byte[]{(byte)0xaf, 1, 0x21, 0x10, 0x04, (byte)(i + 1)}));
			video.add(ByteBuffer.wrap(new byte[]{(byte)(i == 0 ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 3, (byte)(i == 0 ? 0x65 : 0x41), (byte)0x88, (byte)i}));
		}
		List<Long> audioTC = new ArrayList<Long>(Arrays.asList(0L, 23L, 23L));
		List<Long> videoTC = new ArrayList<Long>(Arrays.asList(0L, 40L, 40L));
		writer.writePackets(audio, video, new ArrayList<ByteBuffer>(), audioTC, videoTC, new ArrayList<Long>(), null, true, true);

		// the packets are taken; the output file's open mode is hidden, so nothing is written
		assertTrue(audio.isEmpty() && video.isEmpty() && videoTC.isEmpty());
		assertEquals(0, writer.getDuration());
		assertFalse(file.exists());
	}

	static byte[] ints(int... values)
	{
		ByteBuffer b = ByteBuffer.allocate(values.length * 4);
		for (int v : values)
			b.putInt(v);
		return b.array();
	}

	/**
	 * Past the file open: the sample tables that the writer's track builds as packets come in
	 * (stts runs, stsz, stss, ctts runs, one chunk per flush in stsc/stco) and the samples in the file.
	 */
	@Test
	public void testSampleTables() throws Exception
	{
		File file = File.createTempFile("formats", ".mdat");
		file.deleteOnExit();
		QTWriterContext context = new QTWriterContext();
		QTWriterContextTrack video = context.getVideoTrack();
		video.setTimescale(1000);
		byte[] frames = {1, 1, 2, 2, 2, 3, 3, 3, 3};
		try (RandomAccessFile out = new RandomAccessFile(file, "rw"))
		{
			out.write(new byte[16]);
			video.addPacket(out, frames, 0, 2, true, 0, 0);
			video.addPacket(out, frames, 2, 3, false, 40, 80);
			video.addPacket(out, frames, 5, 4, false, 80, 0);
			video.flush(out, true);
		}

		assertArrayEquals(ints(3, 40), video.getSTTS().getBlock(0));
		assertArrayEquals(ints(2, 3, 4), video.getSTSZ().getBlock(0));
		assertFalse(video.getSTSZ().isAllSameSize());
		assertArrayEquals(ints(1), video.getSTSS().getBlock(0));
		assertArrayEquals(ints(1, 0, 1, 80, 1, 0), video.getCTTS().getBlock(0));
		assertArrayEquals(ints(1, 3, 0), video.getSTSC().getBlock(0));
		assertArrayEquals(ints(0, 16), video.getSTCO().getBlock(0));
		assertEquals(120, video.getDuration());
		byte[] written = java.nio.file.Files.readAllBytes(file.toPath());
		assertArrayEquals(frames, Arrays.copyOfRange(written, 16, 25));
	}
}
