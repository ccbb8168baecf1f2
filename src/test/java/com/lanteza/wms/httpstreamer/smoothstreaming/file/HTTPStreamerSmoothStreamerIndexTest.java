package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import static org.junit.Assert.*;
import static com.lanteza.wms.stream.StreamTestSetup.PPS;
import static com.lanteza.wms.stream.StreamTestSetup.SPS;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.mediareader.MediaTestDoubles;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.StreamTestSetup;
import com.lanteza.wms.util.IdleWorkersUtil;

/**
 * VOD: a file's index through the session's getIndex (behind the session's licence gate,
 * HTTPStreamerAdapterBase.markSessionValid), its manifest and a fragment. Times are in 100 ns units.
 */
public class HTTPStreamerSmoothStreamerIndexTest
{
	static QTMediaContainer openedContainer = null;
	static IRandomAccessReader openedFile = null;

	/**
	 * The reader as its open leaves it once the file's atoms are parsed (their names are hidden text, so the
	 * parse itself stops before a container).
	 */
	public static class OpenedReader extends MediaReaderH264SmoothStreamer
	{
		@Override
		public void open(String basePath, String mediaName)
		{
			container = openedContainer;
			videoFileStream = openedFile;
		}
	}

	StreamTestSetup setup;
	HTTPStreamerApplicationContextSmoothStreamer appContext;
	HTTPStreamerSessionSmoothStreamer session;

	@Before
	public void setUp() throws Exception
	{
		setup = new StreamTestSetup();
		File keys = Files.createTempDirectory("keys").toFile();
		keys.deleteOnExit();
		setup.appAnswers.put("getApplication", MediaTestDoubles.of(IApplication.class, MediaTestDoubles.answers("getName", "vod")));
		setup.appAnswers.put("getName", "_definst_");
		setup.appAnswers.put("getProperties", new WMSProperties());
		setup.appAnswers.put("getHTTPStreamerProperties", new WMSProperties());
		setup.appAnswers.put("getStreamKeyPath", keys.getPath() + File.separator);
		setup.vhostAnswers.put("getHTTPStreamerContext", new HTTPStreamerContext(setup.vhost));
		setup.vhostAnswers.put("getIdleWorkers", new IdleWorkersUtil());
		appContext = new HTTPStreamerApplicationContextSmoothStreamer();
		appContext.init(setup.appInstance, new HTTPStreamerItem("smoothstreaming", HTTPStreamerApplicationContextSmoothStreamer.class.getName()));
		session = new HTTPStreamerSessionSmoothStreamer();
		session.setAppInstance(setup.appInstance);
	}

	static byte[] table(int... values)
	{
		byte[] b = new byte[values.length * 4];
		for (int i = 0; i < values.length; i++)
			BufferUtils.intToByteArray(values[i], b, i * 4, 4);
		return b;
	}

	static IFastIntBuffer ints(int entrySize, int... values)
	{
		IFastIntBuffer b = new FastIntDirect();
		b.setEntrySize(entrySize);
		b.setDataSize(4);
		b.setData(table(values));
		return b;
	}

	static IFastLongBuffer longs(int... values)
	{
		IFastLongBuffer b = new FastLongDirect();
		b.setEntrySize(4);
		b.setDataSize(4);
		b.setData(table(values));
		return b;
	}

	/**
	 * A 320x240 H.264 track of 6 samples of 40 ms (timescale 1000) in one chunk at offset 0, key frames 1 and 4.
	 */
	static QTMediaContainer container()
	{
		QTAtomstbl stbl = new QTAtomstbl(new QTAtom("stbl", 0, 8, 8));
		stbl.setTimeToSample(ints(8, 6, 40));
		stbl.setSampleToChunk(ints(12, 1, 6, 1));
		stbl.setSampleSizes(ints(4, 7, 7, 7, 7, 7, 7));
		stbl.setChunkOffsets(longs(0));
		stbl.setSyncSamples(longs(1, 4));
		stbl.setFrameWidth(320);
		stbl.setFrameHeight(240);
		stbl.setDisplayWidth(320);
		stbl.setDisplayHeight(240);
		stbl.addDataType("avc1");
		AVCCData avcc = new AVCCData();
		avcc.setAvccBytes(new byte[]{1, 0x42, (byte)0xc0, 0x0d, (byte)0xff, (byte)0xe1, 0, 8, 0x67, 0x42, (byte)0xc0, 0x0d, (byte)0xdb, 0x05, 0x07, (byte)0xe4, 1, 0, 4, 0x68, (byte)0xce, 0x3c, (byte)0x80});
		stbl.addAVCCData(avcc);
		QTAtomminf minf = new QTAtomminf(new QTAtom("minf", 0, 8, 8));
		minf.setStblAtom(stbl);
		QTAtommdia mdia = new QTAtommdia(new QTAtom("mdia", 0, 8, 8));
		mdia.setTimescale(1000);
		mdia.setDuration(240);
		mdia.setMinfAtom(minf);
		QTAtomtrak trak = new QTAtomtrak(new QTAtom("trak", 0, 8, 8));
		trak.setMdiaAtom(mdia);
		QTAtommoov moov = new QTAtommoov(new QTAtom("moov", 0, 8, 8));
		moov.addTrak(trak);
		QTMediaContainer container = new QTMediaContainer("file", 0, 0, 0);
		container.setMoovAtom(moov);
		return container;
	}

	/**
	 * The session makes the file's index, whose audio and video entries open the reader that the vhost's
	 * list names for the extension. The MP4 reader can't parse the file (hidden atom names), so the index
	 * has no tracks: the manifest holds only the version and a duration of 0. Past the parse, the reader cuts
	 * the video track at its key frames (the audio entry finds the same track, since track kinds are told
	 * apart by hidden names); the manifest lists the fragments' durations; writing a fragment's moof stops
	 * at its hidden atom name, so no fragment (asked for by its number) is served.
	 */
	@Test
	public void testVODIndexManifestAndFragment() throws Exception
	{
		File sample = new File(setup.storage, "sample.mp4");
		sample.deleteOnExit();
		Files.write(sample.toPath(), new byte[64]);
		MediaReaderItem item = new MediaReaderItem("mp4", MediaReaderH264SmoothStreamer.class.getName());
		item.setFileExtension("mp4");
		setup.readers.getMediaReaderDefs().put("mp4", item);

		IHTTPStreamerSmoothStreamerIndex index = session.getIndex(session, appContext, "mp4", "sample", 0, -1);
		assertNotNull(index);
		assertTrue(session.containsIndex("sample"));
		assertSame(index, session.getIndex(session, appContext, "mp4", "sample", 0, -1));
		assertEquals("21" + "0" + "\n", index.getPlaylistStr());
		assertNull(index.getFragment(9, 0, 0, false));

		openedContainer = container();
		byte[] file = new byte[6 * 7];
		for (int s = 0; s < 6; s++)
		{
			file[s * 7 + 3] = 3;
			file[s * 7 + 4] = (byte)(s == 0 || s == 3 ? 0x65 : 0x41);
		}
		openedFile = MediaTestDoubles.reader(file);
		MediaReaderItem openedItem = new MediaReaderItem("mp4", OpenedReader.class.getName());
		openedItem.setFileExtension("mp4");
		setup.readers.getMediaReaderDefs().put("mp4", openedItem);
		HTTPStreamerSessionSmoothStreamer session2 = new HTTPStreamerSessionSmoothStreamer();
		session2.setAppInstance(setup.appInstance);
		HTTPStreamerSmoothStreamerIndexBase opened = (HTTPStreamerSmoothStreamerIndexBase)session2.getIndex(session2, appContext, "mp4", "sample", 0, -1);

		// 42 bytes in 240 ms
		assertEquals(1, opened.videoEntries.size());
		HTTPStreamerSmoothStreamerIndexEntry video = opened.videoEntries.get("1400");
		assertEquals(320, video.getMediaInfoVideo().getVideoWidth());
		assertEquals("00000001" + BufferUtils.encodeHexString(SPS) + "00000001" + BufferUtils.encodeHexString(PPS), BufferUtils.encodeHexString(video.getMediaInfoVideo().getVideoCodecPrivateData()).toLowerCase());
		List<SmoothStreamerIndexBaseFrag> frags = video.getVideoFrags();
		assertEquals(2, frags.size());
		assertEquals(0, frags.get(0).timecode);
		assertEquals(1200000, frags.get(0).endTimecode);
		assertEquals(3, frags.get(0).sampleCount);
		assertEquals(1200000, frags.get(1).timecode);
		assertEquals(-1, frags.get(1).endTimecode);
		assertEquals(1, opened.audioEntries.get("1400").getAudioFrags().size());

		String manifest = opened.getPlaylistStr();
		assertTrue(manifest.startsWith("21" + "2400000" + "\n"));
		// the audio stream's one fragment, then the video stream's two
		assertTrue(manifest.contains("\n" + "2400000\n" + "21" + "320240320240"));
		assertTrue(manifest.endsWith("\n" + "1200000\n" + "1200000\n"));
		assertNull(opened.getFragment(9, 1400, 1, false));
	}
}
