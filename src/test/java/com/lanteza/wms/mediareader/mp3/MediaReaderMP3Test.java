package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import javazoom.jl.decoder.Bitstream;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FramePrivate;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameSynchronizedText;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameRawBytes;
import com.lanteza.wms.mediareader.MediaTestDoubles;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.vhost.IVHost;

/**
 * An MP3 file (an ID3v2.3 tag with a title, then MPEG-1 layer III frames of 128 kbps at 44.1 kHz
 * stereo) made here, read through MediaReaderMP3 as the vhost makes it.
 */
public class MediaReaderMP3Test
{
	static byte[] mp3()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] title = "\0Formats".getBytes();
		int tagSize = 10 + title.length;
		out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte)tagSize}, 0, 10);
		out.write(new byte[]{'T', 'I', 'T', '2', 0, 0, 0, (byte)title.length, 0, 0}, 0, 10);
		out.write(title, 0, title.length);
		for (int i = 0; i < 40; i++)
		{
			byte[] frame = new byte[417];
			frame[0] = (byte)0xff;
			frame[1] = (byte)0xfb;
			frame[2] = (byte)0x90;
			frame[3] = (byte)0x00;
			out.write(frame, 0, frame.length);
		}
		return out.toByteArray();
	}

	/**
	 * The file is opened through DirectRandomAccessReader, whose RandomAccessFile mode is a hidden
	 * string: the open fails, so no frame header or ID3 tag is read.
	 */
	@Test
	public void testOpenStopsAtFileOpen() throws Exception
	{
		File file = File.createTempFile("formats", ".mp3");
		file.deleteOnExit();
		Files.write(file.toPath(), mp3());

		MediaReaderItem item = new MediaReaderItem("mp3", MediaReaderMP3.class.getName());
		item.setFileExtension("mp3");
		MediaReaderList list = new MediaReaderList();
		list.getMediaReaderDefs().put("mp3", item);
		IMediaReader reader = MediaReaderFactory.getInstance(null, list, "mp3");
		assertTrue(reader instanceof MediaReaderMP3);

		((MediaReaderMP3)reader).randomAccessReaderClass = DirectRandomAccessReader.class.getName();
		IApplicationInstance appInstance = MediaTestDoubles.of(IApplicationInstance.class, MediaTestDoubles.answers("getVHost", MediaTestDoubles.of(IVHost.class, MediaTestDoubles.answers())));
		IMediaStream stream = MediaTestDoubles.of(IMediaStream.class, MediaTestDoubles.answers("getStreamFileForRead", file, "getStreams", new MediaStreamMap(appInstance)));
		reader.init(appInstance, stream, "mp3", file.getParent(), file.getName());
		reader.open(file.getParent(), file.getName());

		assertFalse(reader.isOpen());
		assertEquals(0, ((MediaReaderMP3)reader).frequency);
	}

	/**
	 * Past the open: the bitstream over the file's bytes, as open leaves it. The packet-list writer counts
	 * the bytes of the packets that it makes once in the size results.
	 */
	@Test
	public void testWritePacketsCountsBytesOnce()
	{
		MediaReaderMP3 reader = new MediaReaderMP3();
		reader.bitstream = new Bitstream(MediaTestDoubles.reader(mp3()));
		reader.frequency = 44100;
		reader.samplesPerFrame = 1152;
		reader.duration = 1000;
		PlaylistCursor cursor = new PlaylistCursor();
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		long[] currentSize = new long[2];
		int written = reader.writePackets(packets, cursor, cursor.getWriteControl(), cursor.getWriteResults(), currentSize, null);

		assertEquals(1, packets.size());
		assertEquals(packets.get(0).getSize(), written);
		assertEquals(written, currentSize[0]);
		assertEquals(1, currentSize[1]);
	}

	/**
	 * An ID3v2 frame as the tag writers serialize it: id, synchsafe body size (200 = 00 00 01 48), flags, body.
	 */
	@Test
	public void testID3FrameSerialization()
	{
		byte[] body = new byte[200];
		body[0] = 7;
		body[199] = 9;
		ID3V2FrameRawBytes raw = new ID3V2FrameRawBytes("XPRV");
		raw.deserializeBody(body, 0, body.length);
		ID3Frames frames = new ID3Frames();
		frames.putFrame(raw);
		byte[] out = frames.serialize();
		assertEquals(210, out.length);
		assertEquals("XPRV", new String(out, 0, 4));
		assertArrayEquals(new byte[]{0, 0, 1, 0x48}, new byte[]{out[4], out[5], out[6], out[7]});
		assertEquals(7, out[10]);
		assertEquals(9, out[209]);

		// a private frame with an empty owner: its size counts the owner's terminator once
		ID3V2FramePrivate owned = new ID3V2FramePrivate("PRIV", 0);
		owned.deserializeBody(new byte[]{0, 5, 6}, 0, 3);
		frames = new ID3Frames();
		frames.putFrame(owned);
		out = frames.serialize();
		assertEquals(13, out.length);
		assertEquals(3, out[7]);
		assertEquals(6, out[12]);
	}

	/**
	 * Frame bodies as a tag holds them. A picture frame: UTF-16 text encoding, mime type, picture type, description "A"
	 * ending with a zero code unit, picture. A synchronized text frame: encoding, language, time stamp format, content
	 * type, then text and a four-byte time stamp that ends the body.
	 */
	@Test
	public void testID3FrameBodies()
	{
		byte[] body = {1, 'i', 'm', 'a', 'g', 'e', '/', 'p', 'n', 'g', 0, 3, (byte)0xFF, (byte)0xFE, 'A', 0, 0, 0, (byte)0x89, 'P', 'N', 'G'};
		ID3V2FrameAttachedPicture picture = new ID3V2FrameAttachedPicture("APIC", 0);
		picture.deserializeBody(body, 0, body.length);
		assertEquals("A", picture.getDescription());
		assertArrayEquals(new byte[]{(byte)0x89, 'P', 'N', 'G'}, picture.getPictureData());

		body = new byte[]{3, 'e', 'n', 'g', 2, 1, 'h', 'i', 0, 0, 0, 1, 0};
		ID3V2FrameSynchronizedText lyrics = new ID3V2FrameSynchronizedText("SYLT", 0);
		lyrics.deserializeBody(body, 0, body.length);
		assertEquals(1, lyrics.getContentDescriptors().size());
		assertEquals("hi", lyrics.getContentDescriptors().get(0).getValue());
		assertEquals(256, lyrics.getContentDescriptors().get(0).getTimecode());
	}
}
