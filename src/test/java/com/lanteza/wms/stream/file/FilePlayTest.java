package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.StreamTestSetup;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A client plays a file of the application's storage folder: MediaStreamFilePlay queues it on its
 * playlist and PlaylistPlayer has the reader that the vhost's reader list names write it into the
 * client's output.
 */
public class FilePlayTest
{
	/**
	 * A reader of the test's frame files ("frames" extension: each byte a 4 byte audio frame, 100 ms
	 * apart); it writes its frames into the player's output as the media readers do.
	 */
	public static class FrameReader implements IMediaReader
	{
		private byte[] frames = null;
		private int next = 0;
		private String path = null;

		public void setProperties(WMSProperties props)
		{
		}

		public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
		{
		}

		public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaExtension, String basePath, String mediaName)
		{
			path = basePath + mediaName + "." + mediaExtension;
		}

		public void open(String basePath, String mediaName)
		{
			try
			{
				frames = Files.readAllBytes(new File(path).toPath());
			}
			catch (Exception e)
			{
			}
		}

		public void close()
		{
		}

		public boolean isOpen()
		{
			return frames != null;
		}

		public List getMetadata()
		{
			return null;
		}

		public void rewind()
		{
			next = 0;
		}

		public PlaylistSeekResult seek(long timecode, int flags)
		{
			next = (int)(timecode / 100);
			PlaylistSeekResult result = new PlaylistSeekResult(timecode);
			result.setResults(null, next * 100L, 0, 0);
			return result;
		}

		public IMediaReaderStreamPosition getStreamPosition()
		{
			return null;
		}

		public void setStreamPosition(IMediaReaderStreamPosition position)
		{
		}

		public void startPlayback()
		{
		}

		public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioHeader, AMFObj videoHeader, AMFObj dataHeader, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] currentSize, FastPlaySettings fastPlaySettings, boolean videoKeyFrame)
		{
			return 0;
		}

		public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioHeader, AMFObj videoHeader, AMFObj dataHeader, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] currentSize, FastPlaySettings fastPlaySettings, boolean zeroTimecode)
		{
			int chunkSize = writeControl.getChunkSize();
			byte[] buffer = new byte[chunkSize + 16];
			int len = 0;
			for (; next < frames.length; next++)
			{
				long timecode = next * 100L;
				if (writeControl.getMaxTC() > 0 && timecode > writeControl.getMaxTC())
					return len;
				byte[] frame = {(byte)0x2f, frames[next], frames[next], frames[next]};
				len += StreamUtils.directOutput(frame, new int[]{8, frame.length, (int)(timecode - cursor.getLastAudioTC())}, false, stream.getSrc(), out, audioHeader, buffer, chunkSize);
				cursor.setLastAudioTC(timecode);
				cursor.setLastTC(timecode);
				results.setLastTC(timecode);
				results.incAudioPackets();
				currentSize[0] += frame.length;
				currentSize[1]++;
			}
			results.setHitEnd(true);
			return len;
		}

		public int writePackets(List<AMFPacket> packetList, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] currentSize, FastPlaySettings fastPlaySettings)
		{
			return 0;
		}

		public int sendZeroLengthPacket(int type, int chunkStreamId, boolean singleMode, IMediaStream stream, OutputStream out, AMFObj header, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] currentSize, boolean sendFirstZeroTimecodePacket)
		{
			return 0;
		}

		public long getDuration()
		{
			return frames == null ? 0 : frames.length * 100L;
		}

		public long getLength()
		{
			return frames == null ? 0 : frames.length;
		}

		public String getPath()
		{
			return path;
		}

		public String getMediaExtension()
		{
			return "frames";
		}
	}

	private StreamTestSetup setup;
	private Client client;
	private IMediaStream stream;

	private void setUpClientStream() throws Exception
	{
		setup = new StreamTestSetup();
		setup.addStreamType("default", MediaStreamLive.class, MediaStreamFilePlay.class);
		setup.readers.getMediaReaderDefs().put("frames", new MediaReaderItem("frames", FrameReader.class.getName()));
		Files.write(new File(setup.storage, "song.frames").toPath(), new byte[]{0x11, 0x22, 0x33});

		client = new Client(setup.vhost, 1);
		client.setIsConnected(true);
		stream = setup.streams.getStreamClientless(1, "default");
		stream.setClient(client);
		stream.setOpen(true);
		stream.setPlay(true);
	}

	@Test
	public void playStopsAtTheFileURLOfTheStoragePath() throws Exception
	{
		setUpClientStream();
		// the playlist item's URL is the storage path behind a hidden prefix: with the prefix hidden it
		// is no URL, and the item is not queued
		stream.setName("song", null, "frames", "", 0, -1, 1);
		assertEquals(0, ((MediaStreamFilePlay)stream.getPlayer()).getPlaylist().size());
		client.addPlayStreams(stream);
		client.getPlayResponse();
		assertEquals(0, client.getRespStreams().output(new ByteArrayOutputStream(), client));
	}

	private PlaylistPlayer startPlayer(double playStart)
	{
		// behind that stop: the item as MediaStreamFilePlay would queue it
		Playlist playlist = new Playlist();
		PlaylistNode node = new PlaylistNode();
		node.setName("song");
		node.setStreamExt("frames");
		node.setPlayStart(playStart);
		node.setPlayLen(-1);
		node.setPlayReset(1);
		playlist.add(node);
		PlaylistPlayer player = new PlaylistPlayer(playlist, stream);
		player.playStart();
		return player;
	}

	@Test
	public void playlistPlayerWritesTheFileToTheClient() throws Exception
	{
		setUpClientStream();
		PlaylistPlayer player = startPlayer(0);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long[] counts = new long[8];
		client.addPlayStreams(stream);
		int bytes = player.play(stream, out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), counts);
		assertEquals(out.size(), bytes);
		// the three frames went out, behind their chunk headers and the play start status
		assertEquals(3, counts[1]);
		assertEquals(12, counts[0]);
		String sent = new String(out.toByteArray(), "ISO-8859-1");
		int first = sent.indexOf("\u002f\u0011\u0011\u0011");
		assertTrue(first >= 0 && sent.indexOf("\u002f\u0033\u0033\u0033") > first);
		assertTrue(bytes > 12 + 3 * 8);

		// the reader hit the end: the playlist has ended and nothing more is sent
		assertEquals(0, player.play(stream, new ByteArrayOutputStream(), client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), counts));
	}

	@Test
	public void playFromAStartPastTheTimecodeWindowFillsTheBufferFromThere() throws Exception
	{
		setUpClientStream();
		// twelve seconds of frames, played from ten seconds on
		byte[] frames = new byte[120];
		Arrays.fill(frames, (byte)0x44);
		frames[100] = 0x55;
		Files.write(new File(setup.storage, "song.frames").toPath(), frames);
		PlaylistPlayer player = startPlayer(10000);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long[] counts = new long[8];
		client.addPlayStreams(stream);
		player.play(stream, out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), counts);
		assertTrue(counts[1] > 0);
		assertTrue(new String(out.toByteArray(), "ISO-8859-1").contains("\u002f\u0055\u0055\u0055"));
	}
}
