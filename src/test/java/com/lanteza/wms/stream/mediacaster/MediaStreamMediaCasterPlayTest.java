package com.lanteza.wms.stream.mediacaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
import com.lanteza.wms.server.ServerTestSetup;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.StreamTestSetup.CapturingStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A stream whose type plays through a media caster: its player acquires the caster for the stream's name, and the
 * name mapping that a play request goes through first.
 */
public class MediaStreamMediaCasterPlayTest
{
	@ClassRule
	public static TemporaryFolder vhostHome = new TemporaryFolder();

	static IVHost vhost;
	static IApplicationInstance appInstance;

	@BeforeClass
	public static void setUp()
	{
		vhost = ServerTestSetup.startVHost("casterPlayTest", vhostHome.getRoot());
		vhost.getStreamTypes().getStreamDefs().put("capture", new StreamItem("capture", CapturingStream.class.getName(), null));
		vhost.getStreamTypes().getStreamDefs().put("casterplay", new StreamItem("casterplay", MediaStreamLive.class.getName(), MediaStreamMediaCasterPlay.class.getName()));
		appInstance = new Application("live", vhost).getAppInstance("_definst_");
	}

	@AfterClass
	public static void tearDown()
	{
		ServerTestSetup.stopVHost("casterPlayTest");
	}

	@Test
	public void playerRegistersWithTheCasterOfItsStreamName()
	{
		IMediaStream viewer = appInstance.getStreams().getStreamClientless(1, "casterplay");
		MediaStreamMediaCasterPlay player = (MediaStreamMediaCasterPlay)viewer.getPlayer();
		// the caster type is read from a stream property whose name is hidden: no caster definition is found
		assertNull(player.mediaCasterDef);
		player.mediaCasterDef = new MediaCasterItem("shoutcast", "capture", ShoutCastReceiver.class.getName());

		viewer.setName("http://127.0.0.1:1/radio");
		player.startPlay();
		MediaCasterStreamItem item = appInstance.getMediaCasterStreams().getMediaCaster("http://127.0.0.1:1/radio");
		assertNotNull(item);
		assertTrue(item.getMediaCaster() instanceof ShoutCastReceiver);
		assertEquals("http://127.0.0.1:1/radio", item.getMediaCaster().getStream().getName());
		assertEquals(1, item.getPlayerCount());

		player.close();
		assertEquals(0, item.getPlayerCount());
	}

	@Test
	public void playNamesAreNotMappedToTheRepeaterOrigin()
	{
		appInstance.setRepeaterOriginUrl("rtmp://127.0.0.1:1/origin");
		// the marks that tell a URL from a name are hidden (every name holds an empty text): no name is mapped
		assertEquals("cam", MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, "cam"));
		// the URL list separator is hidden, so the origin URL names no host
		assertNull(MediaStreamMediaCasterUtils.getRepeaterOriginURLs("rtmp://127.0.0.1:1/origin", appInstance, "cam"));
		appInstance.setRepeaterOriginUrl(null);
	}
}
