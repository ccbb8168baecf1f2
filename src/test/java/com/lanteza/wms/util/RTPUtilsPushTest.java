package com.lanteza.wms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediareader.MediaTestDoubles;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;

/**
 * An RTP push of an application's stream to a loopback destination, set up by
 * RTPUtils.startRTPPull and torn down by RTPUtils.stopRTPPull.
 */
public class RTPUtilsPushTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void pushIsSetUpAsASessionAndTornDown()
	{
		Server.getInstance().getClientIdGenerator().init(new WMSProperties()); // as Server.startServer does
		String homePath = home.getRoot().getPath() + "/";
		// An anonymous VHost whose home path lies in the JUnit temporary folder, so nothing is
		// written outside it and the rule deletes it after the test.
		VHost vhost = new VHost("pushtest")
		{
			@Override
			public String getHomePath()
			{
				return homePath; // the application folders are made under it
			}
		};
		IApplication application = MediaTestDoubles.of(IApplication.class, Map.of("getName", "live"));
		IApplicationInstance appInstance = MediaTestDoubles.of(IApplicationInstance.class, Map.of("getVHost", vhost, "getApplication", application, "getName", "_definst_", "getRTPProperties", new WMSProperties()));

		RTPPushPublishSession push = RTPUtils.startRTPPull(appInstance, "stream", true, "127.0.0.1", 10000);

		assertNotNull(push);
		RTPSession session = push.getRTPSession();
		assertSame(session, vhost.getRTPContext().getSessions().getSession(session.getSessionId()));
		assertSame(appInstance, session.getAppInstance());
		RTPStream stream = session.getRTSPStream();
		assertEquals("127.0.0.1", stream.getOutHost());
		assertEquals("live", stream.getAppName());
		assertEquals("_definst_", stream.getAppInstanceName());

		RTPUtils.stopRTPPull(push);

		// After stopping, the session holds no stream any more, which shows the push was torn
		// down.
		assertNull(session.getRTSPStream());
	}

	@Test
	public void h264CodecConfigPacketIsASequenceHeader()
	{
		byte[] sps = {0x67, 0x42, (byte)0xc0, 0x1e, 1};
		// One SPS and one PPS with no third argument; the formatted bytes go into a fresh packet
		// so FLVUtils can check them.
		byte[] config = RTPUtils.formatH264CodecConfigPacket(sps, List.of(new byte[]{0x68, 2}), null);
		AMFPacket packet = new AMFPacket(9, 0, 0);
		packet.addData(config, 0, config.length);

		assertTrue(FLVUtils.isVideoCodecConfig(packet));
	}
}
