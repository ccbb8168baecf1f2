/*
 * Covers the parts of the live transcoder that run without a licence or native library. These are
 * the factory and constructor refusing, the native session class loading, the availability check,
 * and an XML transcode template read into a TranscoderStream. They also include encoder frame
 * sizes worked out from a source size, the packet sorter's ordering, the vhost's transcoder list
 * and the video session's frame counters. The class setup points the server home at a fresh temp
 * directory, so every file the tests write, and the library folder the native session looks in,
 * sit there.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.mediareader.MediaTestDoubles;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The live transcoder refuses without a licence; behind the check, a template read into the TranscoderStream
 * model, its destinations and frame sizes, and the native library's loading on a machine that lacks it.
 */
public class LiveStreamTranscoderTest
{
	/**
	 * Temporary server home shared by all tests, set once in setUpClass; it and the files written
	 * into it are marked for deletion at exit.
	 */
	private static File home;

	/**
	 * Three encodes: 360p and 240p are enabled with real video codecs, and source is disabled with
	 * its video passed through and its audio disabled; the group "all" lists 360p and 240p. The
	 * counts, crops and frame sizes asserted below all come from these values.
	 */
	private static final String TEMPLATE = "<Root><Transcode><Encodes>"
			+ "<Encode><Enable>true</Enable><Name>360p</Name><StreamName>cam_360p</StreamName>"
			+ "<Video><Codec>H.264</Codec><Bitrate>850000</Bitrate><Profile>main</Profile>"
			+ "<FrameSize><FitMode>fit-height</FitMode><Width>640</Width><Height>360</Height></FrameSize>"
			+ "<KeyFrameInterval><FollowSource>false</FollowSource><Interval>60</Interval></KeyFrameInterval></Video>"
			+ "<Audio><Codec>AAC</Codec><Bitrate>96000</Bitrate></Audio></Encode>"
			+ "<Encode><Enable>true</Enable><Name>240p</Name>"
			+ "<Video><Codec>VP8</Codec><Bitrate>350000</Bitrate>"
			+ "<FrameSize><FitMode>fit-width</FitMode><Width>426</Width><Height>240</Height><Crop>0,0,60,60</Crop></FrameSize></Video>"
			+ "<Audio><Codec>PassThru</Codec></Audio></Encode>"
			+ "<Encode><Enable>false</Enable><Name>source</Name><Video><Codec>PassThru</Codec></Video><Audio><Codec>Disable</Codec></Audio></Encode>"
			+ "</Encodes><StreamNameGroups><StreamNameGroup><Name>all</Name><Members><Member><EncodeName>360p</EncodeName></Member>"
			+ "<Member><EncodeName>240p</EncodeName></Member></Members></StreamNameGroup></StreamNameGroups></Transcode></Root>";

	@BeforeClass
	public static void setUpClass() throws Exception
	{
		home = Files.createTempDirectory("transcoder").toFile();
		home.deleteOnExit();
		// Set before any test runs, so code that reads the home property resolves its paths under
		// the temp directory.
		System.setProperty(Bootstrap.PROPERTY_HOME, home.getPath());
	}

	@Test
	public void factoryRefusesWithoutALicence() throws Exception
	{
		// The doubles give the factory a stream name, a stream map and context strings to work
		// with.
		IApplicationInstance appInstance = MediaTestDoubles.of(IApplicationInstance.class, MediaTestDoubles.answers("getContextStr", "live/_definst_"));
		IMediaStream stream = MediaTestDoubles.of(IMediaStream.class, MediaTestDoubles.answers("getName", "cam",
				"getStreams", new MediaStreamMap(appInstance), "getContextStr", "live/_definst_/cam"));
		LiveStreamTranscoderItem item = new LiveStreamTranscoderItem("transcoder", LiveStreamTranscoder.class.getName());

		// The factory answers null instead of throwing, while the constructor called directly
		// throws, as the catch below expects.
		assertNull(LiveStreamTranscoderFactory.createInstance(stream, item));
		try
		{
			new LiveStreamTranscoder();
			fail("a transcoder without a licence");
		}
		catch (NumberFormatException e)
		{
			// the refusal's LicensingException message is hidden data: decoding it stops the refusal short
			int decode = indexOf(e, "fN");
			assertTrue(decode >= 0);
			// The frame just after the one with that method name is its caller, and it must belong
			// to the transcoder class, so the exception comes out of the constructor's own path.
			assertEquals(LiveStreamTranscoder.class.getName(), e.getStackTrace()[decode + 1].getClassName());
		}
	}

	/**
	 * Returns the index of the first stack frame whose method has the given name, counting from
	 * the throwing frame at 0, or -1 when no frame matches.
	 */
	private static int indexOf(Throwable e, String methodName)
	{
		StackTraceElement[] trace = e.getStackTrace();
		for (int i = 0; i < trace.length; i++)
		{
			if (trace[i].getMethodName().equals(methodName))
				return i;
		}
		return -1;
	}

	@Test
	public void nativeLibraryAbsentFailsOnlyAtItsCalls()
	{
		// the library folder of this home is empty: loading logs, the class stays usable, a native call fails
		TranscoderSessionNative nativeSession = new TranscoderSessionNative();
		try
		{
			nativeSession.createInstance();
			fail("a native call without the native library");
		}
		catch (UnsatisfiedLinkError e)
		{
		}
	}

	@Test
	public void availabilityCheckStopsAtItsHiddenPropertyName()
	{
		// the check reads os.name-like system properties whose names are hidden (""): System.getProperty refuses
		try
		{
			LiveStreamTranscoder.isTranscoderAvailable(false);
			fail("hidden property names");
		}
		catch (IllegalArgumentException e)
		{
		}
	}

	private TranscoderStream loadTemplate() throws Exception
	{
		File file = new File(home, "transcode.xml");
		// Rewritten on each call, so tests that load the template do not depend on the order they
		// run in.
		file.deleteOnExit();
		Files.write(file.toPath(), TEMPLATE.getBytes("UTF-8"));
		TranscoderStream stream = new TranscoderStream();
		// The file is passed as a file: URI string; the true result shows the load succeeded even
		// with a null first argument.
		assertTrue(TranscoderStreamUtils.loadTemplate(null, stream, file.toURI().toString()));
		return stream;
	}

	@Test
	public void templateReadIntoTheStreamModel() throws Exception
	{
		TranscoderStream stream = loadTemplate();

		// All three encodes count as destinations, the disabled one included.
		assertEquals(3, stream.getDestinations().size());
		assertEquals(2, stream.getCountOfTrueVideoEncodes());
		assertEquals(1, stream.getCountOfPassThroughVideoEncodes());
		assertEquals(2, stream.getCountOfTrueAudioEncodes());
		assertEquals(1, stream.getCountOfPassThroughAudioEncodes());

		TranscoderStreamDestination hd = stream.getDestination("360p");
		TranscoderStreamDestinationVideo video = hd.getVideo();
		assertEquals(7, video.getCodec());
		assertEquals(850000, video.getBitrate());
		assertEquals(TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, video.getFrameSizeFitMode());
		assertEquals(TranscoderSessionNative.H264_MAIN, TranscoderStreamUtils.videoProfileToId(video.getProfile()));
		assertEquals(false, video.isKeyFrameIntervalFollowSource());
		assertEquals(60, video.getKeyFrameIntervalInterval());
		// The template names no pixel format, so the fourcc values asserted here and for 240p are
		// ones the loader sets by itself.
		assertEquals("YV12", TranscoderStreamUtils.fourccToString(video.getFourcc()));
		assertEquals(10, hd.getAudio().getCodec());
		assertEquals(96000, hd.getAudio().getBitrate());

		TranscoderStreamDestination sd = stream.getDestination("240p");
		assertEquals("I420", TranscoderStreamUtils.fourccToString(sd.getVideo().getFourcc()));
		assertTrue(sd.isAudioPassThru());
		// The crop 0,0,60,60 is kept in order, so index 3 holds the last 60.
		assertEquals(60, sd.getVideo().getCrop()[3]);

		TranscoderStreamDestination source = stream.getDestination("source");
		assertEquals(false, source.isEnable());
		assertTrue(source.isVideoPassThru());
		assertTrue(source.isAudioDisable());

		assertEquals(2, stream.getNameGroups().getNameGroup("all").getMemberCount());
	}

	@Test
	public void brokenTemplateLeavesTheModelEmpty() throws Exception
	{
		File file = new File(home, "broken.xml");
		file.deleteOnExit();
		Files.write(file.toPath(), "<Root><Transcode>".getBytes("UTF-8"));
		TranscoderStream stream = new TranscoderStream();
		// An unclosed document makes loadTemplate return false and leaves the model empty;
		// doesTemplateExist still answers true for that file and false for one never written.
		assertEquals(false, TranscoderStreamUtils.loadTemplate(null, stream, file.toURI().toString()));
		assertTrue(stream.isEmpty());
		assertEquals(false, TranscoderStreamUtils.doesTemplateExist(new File(home, "missing.xml").toURI().toString()));
		assertTrue(TranscoderStreamUtils.doesTemplateExist(file.toURI().toString()));
	}

	@Test
	public void frameSizesWorkedOutFromTheSourceSize() throws Exception
	{
		TranscoderStream stream = loadTemplate();
		TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
		List<TranscoderVideoFrameSize> sizes = new ArrayList<TranscoderVideoFrameSize>();
		// each encoder adds its frame size as TranscoderWorkerVideoEncoder.init does; equal sizes share one buffer
		for (String name : new String[]{"360p", "240p", "360p"})
		{
			TranscoderStreamDestinationVideo video = stream.getDestination(name).getVideo();
			TranscoderVideoFrameSize size = new TranscoderVideoFrameSize(video.getFrameSizeWidth(), video.getFrameSizeHeight(), video.getFrameSizeFitMode(), video.getCrop(), video.getSrcRect(), video.getFourcc());
			sessionVideo.addEncoderFrameSize(size);
			sizes.add(size);
		}
		// The second 360p size equals the first and is merged with it, giving two holders for
		// three encoders, and both 360p lookups return the same holder.
		assertEquals(2, sessionVideo.getEncoderFrameSizes().size());
		assertSame(sessionVideo.getEncoderFrameSize(sizes.get(0)), sessionVideo.getEncoderFrameSize(sizes.get(2)));

		for (TranscoderVideoFrameSizeHolder holder : sessionVideo.getEncoderFrameSizes())
			holder.calculateActualSize(1920, 1080);

		// fit-height 360 of 1920x1080: width 640
		TranscoderVideoFrameSizeHolder hd = sessionVideo.getEncoderFrameSize(sizes.get(0));
		assertEquals(640, hd.getActualWidth());
		assertEquals(360, hd.getActualHeight());
		// fit-width 426 of 1920x(1080-120) cropped: height 426*960/1920 = 213, rounded up to even 214
		TranscoderVideoFrameSizeHolder sd = sessionVideo.getEncoderFrameSize(sizes.get(1));
		assertEquals(426, sd.getActualWidth());
		assertEquals(214, sd.getActualHeight());
	}

	@Test
	public void sorterSendsEachDestinationInTimecodeOrderOnceBuffered()
	{
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession();
		// Packets arrive out of order as 40, 0, 150, 20; a take with false returns 0, 20 and 40
		// sorted by timecode and leaves 150 behind, which the take with true then returns.
		sorter.setBufferSize(100);
		// The same now is passed to both takes, so the outcome does not depend on how long the
		// test runs.
		long now = System.currentTimeMillis();
		sorter.addVideoSubmitTimecode(0);
		for (long tc : new long[]{40, 0, 150, 20})
			sorter.addVideoPacket("360p", new TranscoderPacketSorterHolder(null, 9, tc));

		List<TranscoderPacketSorterHolder> ready = sorter.takeReady(false, now);
		assertEquals(3, ready.size());
		assertEquals(0, ready.get(0).packetTimecode);
		assertEquals(20, ready.get(1).packetTimecode);
		assertEquals(40, ready.get(2).packetTimecode);
		assertEquals(1, sorter.takeReady(true, now).size());
	}

	@Test
	public void vhostTranscoderListStopsAtItsHiddenTagNames() throws Exception
	{
		LiveStreamTranscoderList list = new LiveStreamTranscoderList();
		// The vhost double hands out this list, so whatever loadConfigFile would read ends up
		// where the asserts can see it.
		IVHost vhost = MediaTestDoubles.of(IVHost.class, MediaTestDoubles.answers("getLiveStreamTranscoderList", list));
		File file = new File(home, "Transcoders.xml");
		file.deleteOnExit();
		Files.write(file.toPath(), ("<Root><LiveStreamTranscoders><LiveStreamTranscoder><Name>transcoder</Name>"
				+ "<BaseClass>" + LiveStreamTranscoder.class.getName() + "</BaseClass></LiveStreamTranscoder></LiveStreamTranscoders></Root>").getBytes("UTF-8"));

		// the XPath that selects the definitions is hidden (""): compiling it fails, none is read, and the vhost offers no transcoder to a live stream
		LiveStreamTranscoderUtils.loadConfigFile(vhost, file.getPath());
		assertTrue(list.getLiveStreamTranscoderDefs().isEmpty());
		assertEquals(0, list.getMaximumConcurrentTranscodes());
	}

	@Test
	public void videoBuffersAreFreedWhenAllEncodersAreDone()
	{
		TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
		sessionVideo.setDecoderTotalFrames(1);
		sessionVideo.setEncoderTotalFrames(2);

		// The decoder offers frame 0 first; once a frame is sent, -1 means nothing is ready until
		// the current frame advances, after which frame 1 is offered.
		assertEquals(0, sessionVideo.getDecoderNextFrame());
		sessionVideo.incDecoderSentFrames();
		assertEquals(-1, sessionVideo.getDecoderNextFrame());
		sessionVideo.incDecoderCurrentFrame();
		assertEquals(1, sessionVideo.getDecoderNextFrame());

		// Frame 0 is added for two encoders and frame 1 for one; the encoder lookup stays at -1
		// until frame 0 is marked done twice, once per encoder, and then answers 2.
		sessionVideo.addEncoderFrame(0, 2);
		sessionVideo.addEncoderFrame(1, 1);
		assertEquals(-1, sessionVideo.getEncoderNextFrame());
		sessionVideo.markEncoderFrameDone(0);
		assertEquals(-1, sessionVideo.getEncoderNextFrame());
		sessionVideo.markEncoderFrameDone(0);
		assertEquals(2, sessionVideo.getEncoderNextFrame());
	}
}
