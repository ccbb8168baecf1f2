package com.lanteza.wms.mediacaster.rtp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.mina.common.ByteBuffer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.server.ServerTestSetup;
import com.lanteza.wms.vhost.IVHost;

/**
 * An RTP pull (RTPMediaCaster) of a UDP source, set up through the application instance's
 * MediaCasterStreamMap and torn down by its release.
 */
public class RTPMediaCasterTest
{
	@ClassRule
	public static TemporaryFolder vhostHome = new TemporaryFolder();

	static IVHost vhost;
	static IApplicationInstance appInstance;

	@BeforeClass
	public static void setUp()
	{
		vhost = ServerTestSetup.startVHost("rtpPullTest", vhostHome.getRoot());
		appInstance = new Application("live", vhost).getAppInstance("_definst_");
	}

	@AfterClass
	public static void tearDown()
	{
		ServerTestSetup.stopVHost("rtpPullTest");
	}

	/**
	 * The caster is made and its reconnector runs; there it stops short: the class name of its session
	 * description provider is hidden text, so no SDP is had, no RTP session opens and no stream is made.
	 */
	@Test
	public void pullIsSetUpAndTornDownWithoutASession() throws Exception
	{
		String source = "udp://127.0.0.1:10000";
		MediaCasterStreamMap casters = appInstance.getMediaCasterStreams();
		MediaCasterStreamItem item = casters.acquire(source, new MediaCasterItem("rtp", "live", RTPMediaCaster.class.getName()));
		RTPMediaCaster caster = (RTPMediaCaster)item.getMediaCaster();
		assertSame(item, casters.getMediaCaster(source));

		for (int wait = 0; wait < 100 && caster.getConnectLastAttempt() < 0; wait++)
			Thread.sleep(50);
		assertTrue(caster.getConnectLastAttempt() > 0);
		Thread.sleep(200);
		assertTrue(vhost.getRTPContext().getSessions().getSessionIds().isEmpty());

		casters.release(item, true);
		assertNull(casters.getMediaCaster(source));
		assertNull(caster.getStream());
	}

	/**
	 * An interleaved RTSP pull: a buffer that arrives while another thread still decodes an earlier one
	 * is queued for that thread; the second caller returns at once and decodes nothing itself.
	 */
	@Test
	public void bufferArrivingDuringDecodingIsLeftToTheDecodingThread() throws Exception
	{
		WMSProperties props = appInstance.getMediaCasterProperties();
		props.setProperty("", "true");
		final RTPSessionDescriptionDataProviderBasicRTSPWorker worker;
		try
		{
			worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(new RTPSessionDescriptionDataProviderBasic(), appInstance);
		}
		finally
		{
			props.remove("");
		}
		Thread first = new Thread(new Runnable() {
			public void run()
			{
				worker.onMessage(null, ByteBuffer.wrap(new byte[] {'$', 0, 0, 2, 1, 2}));
			}
		});
		synchronized (worker)
		{
			first.start();
			while (first.getState() != Thread.State.BLOCKED)
				Thread.sleep(5);
			worker.onMessage(null, ByteBuffer.wrap(new byte[] {'$', 0, 0, 2, 3, 4}));
		}
		first.join(5000);
		assertFalse(first.isAlive());
	}
}
