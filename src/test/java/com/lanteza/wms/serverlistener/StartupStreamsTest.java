package com.lanteza.wms.serverlistener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
import com.lanteza.wms.module.ServerListenerStreamDemoPublisher;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.ServerTestSetup;
import com.lanteza.wms.stream.StreamTestSetup.CapturingStream;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.StreamItem;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Startup streams: the vhost's list started by the server as it starts the vhost, and the files of an application
 * instance's content folder that the startup streams monitor turns into media casters.
 */
public class StartupStreamsTest
{
	@ClassRule
	public static TemporaryFolder folders = new TemporaryFolder();

	static IVHost vhost;
	static ApplicationInstance appInstance;

	@BeforeClass
	public static void setUp() throws Exception
	{
		vhost = ServerTestSetup.startVHost("startupTest", folders.newFolder("vhost"));
		vhost.getStreamTypes().getStreamDefs().put("capture", new StreamItem("capture", CapturingStream.class.getName(), null));
		vhost.getMediaCasterList().getMediaCasterDefs().put("shoutcast", new MediaCasterItem("shoutcast", "capture", ShoutCastReceiver.class.getName()));
		appInstance = (ApplicationInstance)new Application("live", vhost).getAppInstance("_definst_");
	}

	@AfterClass
	public static void tearDown()
	{
		ServerTestSetup.stopVHost("startupTest");
	}

	@Test
	public void vhostStartupStreamsStopAtTheApplicationName()
	{
		// the list file's path and its element names are hidden: the started vhost has no startup streams
		assertTrue(vhost.getStartupStreams().isEmpty());
		assertTrue(vhost.isStartStarupStreams());

		StartupStream startupStream = new StartupStream();
		startupStream.setApplicationName("live/_definst_");
		startupStream.setMediaCasterType("shoutcast");
		startupStream.setStreamName("http://127.0.0.1:1/stream");
		vhost.addStartupStream(startupStream);
		vhost.startStartupStreams();
		// the separator between application and instance name is hidden, so the application looked up has an
		// empty name: none is loaded and no caster is started
		assertTrue(vhost.getApplicationNames().isEmpty());
		vhost.getStartupStreams().clear();
	}

	@Test
	public void serverListenersOfTheConfigAreNotLoaded() throws Exception
	{
		// a server listener element as the server config gives it: the class name's element name is hidden
		Element listener = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
				"<Listener><Class>" + ServerListenerStreamDemoPublisher.class.getName() + "</Class></Listener>"))).getDocumentElement();
		final List<IServerNotify> added = new ArrayList<IServerNotify>();
		IServer server = (IServer)Proxy.newProxyInstance(IServer.class.getClassLoader(), new Class<?>[] { IServer.class }, (proxy, method, args) -> {
			if (method.getName().equals("addServerListener"))
				added.add((IServerNotify)args[0]);
			return null;
		});
		ServerUtils.loadServerListener(server, listener);
		assertTrue(added.isEmpty());
	}

	@Test
	public void monitorStartsACasterPerNewFileAndStopsItWhenTheFileGoes() throws Exception
	{
		File storage = folders.newFolder("content");
		appInstance.setStreamStorageDir(storage.getPath() + File.separator);
		File first = new File(storage, "first.stream");
		first.createNewFile();
		new File(storage, "notes.txt").createNewFile();
		new File(storage, "sub").mkdir();
		new File(storage, "sub/second.stream").createNewFile();

		ServerListenerStartupStreamsMonitor monitor = new ServerListenerStartupStreamsMonitor();
		ServerListenerStartupStreamsMonitor.StartupStreamsAppInstance watched = monitor.new StartupStreamsAppInstance("startupTest/live", appInstance);
		watched.setMediaCasterType("shoutcast");
		watched.setStreamPrefix("");
		watched.setExtensionFilter("m");
		watched.init();
		watched.run();

		MediaCasterStreamMap casters = appInstance.getMediaCasterStreams();
		assertNotNull(casters.getMediaCaster("first.stream"));
		// the folder separator added to a sub folder's name is hidden
		assertNotNull(casters.getMediaCaster("subsecond.stream"));
		assertNull(casters.getMediaCaster("notes.txt"));
		assertEquals(2, casters.getMediaCasterCount());
		assertEquals("first.stream", casters.getMediaCaster("first.stream").getMediaCaster().getStream().getName());

		// a second scan starts nothing new; a file that is gone stops its caster
		watched.run();
		assertEquals(2, casters.getMediaCasterCount());
		first.delete();
		watched.run();
		assertNull(casters.getMediaCaster("first.stream"));
		assertEquals(1, casters.getMediaCasterCount());
		appInstance.stopMediaCasterStream("subsecond.stream");
		assertEquals(0, casters.getMediaCasterCount());
	}
}
