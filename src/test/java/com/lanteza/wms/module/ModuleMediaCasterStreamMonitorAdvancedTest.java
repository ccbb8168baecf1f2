/*
 * Starts a vhost with a "capture" stream type, builds a "live" application instance, and drives
 * ModuleMediaCasterStreamMonitorAdvanced two ways: through the caster map's watchdog, and by
 * calling its validation hooks directly with proxy casters. The module becomes the instance's
 * media caster validator on onAppStart and stops being it on onAppStop, keeping one monitor per
 * watched stream in its monitors map. Both tests set timeouts of 50 ms and sleep past them, so the
 * health states they expect depend on those sleeps outlasting the timeouts.
 */
package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
import com.lanteza.wms.server.ServerTestSetup;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.StreamTestSetup;
import com.lanteza.wms.stream.StreamTestSetup.CapturingStream;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The advanced stream monitor module as the application instance's media caster validator: it watches the stream
 * of each caster that the caster map's watchdog validates, and resets the casters whose stream stalls.
 */
public class ModuleMediaCasterStreamMonitorAdvancedTest
{
	/**
	 * JUnit creates this folder before the class runs and deletes it afterwards, so the vhost gets
	 * a fresh home for each run.
	 */
	@ClassRule
	public static TemporaryFolder vhostHome = new TemporaryFolder();

	/**
	 * Shared by both tests; each test ends with onAppStop so that it leaves no validator set on
	 * the instance.
	 */
	static IApplicationInstance appInstance;

	@BeforeClass
	public static void setUp()
	{
		// The "capture" type is backed by CapturingStream, and the shoutcast caster item in the
		// first test names this type.
		ServerTestSetup.startVHost("monitorAdvancedTest", vhostHome.getRoot()).getStreamTypes().getStreamDefs()
				.put("capture", new StreamItem("capture", CapturingStream.class.getName(), null));
		appInstance = new Application("live", com.lanteza.wms.vhost.VHostSingleton.getInstance("monitorAdvancedTest")).getAppInstance("_definst_");
	}

	@AfterClass
	public static void tearDown()
	{
		ServerTestSetup.stopVHost("monitorAdvancedTest");
	}

	/** the module with the short timeouts its properties would give it (their names are hidden) */
	static ModuleMediaCasterStreamMonitorAdvanced module()
	{
		// An anonymous subclass sets both timeouts in its instance initializer; the tests then
		// sleep 100 or 150 ms, which is more than these 50 ms.
		return new ModuleMediaCasterStreamMonitorAdvanced()
		{
			{
				streamMonitorStreamStartTimeout = 50;
				streamMonitorStreamTimeout = 50;
			}
		};
	}

	/** a caster of the given type over the stream, counting its resets */
	static IMediaCaster caster(int type, IMediaStream stream, AtomicInteger resets)
	{
		// hashCode and equals work by identity, so a proxy can serve as a key or set member; every
		// other method answers null.
		return (IMediaCaster)Proxy.newProxyInstance(IMediaCaster.class.getClassLoader(), new Class<?>[] { IMediaCaster.class }, (proxy, method, args) -> {
			switch (method.getName())
			{
			case "getMediaCasterType":
				return type;
			case "getStream":
				return stream;
			case "forceReset":
				resets.incrementAndGet();
				return null;
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			default:
				return null;
			}
		});
	}

	@Test
	public void moduleValidatesTheCastersOfTheWatchdog() throws Exception
	{
		// the module loader registers onAppStart under a hidden name: a module loaded as it loads one never starts
		ModuleUtils.addModuleToApp(appInstance, "monitor", ModuleMediaCasterStreamMonitorAdvanced.class.getName());
		// The assertion checks that starting the module this way leaves no validator in place.
		appInstance.getModFunctions().onAppStart(appInstance);
		assertNull(appInstance.getMediaCasterValidator());

		ModuleMediaCasterStreamMonitorAdvanced module = module();
		// Calling onAppStart directly is what makes the module the validator.
		module.onAppStart(appInstance);
		assertSame(module, appInstance.getMediaCasterValidator());

		MediaCasterStreamMap casters = appInstance.getMediaCasterStreams();
		MediaCasterStreamItem item = casters.acquire("stalled", new MediaCasterItem("shoutcast", "capture", ShoutCastReceiver.class.getName()));
		ShoutCastReceiver receiver = (ShoutCastReceiver)item.getMediaCaster();
		// The first watchdog pass creates the monitor for the receiver's stream, which has not
		// started yet.
		casters.doWatchdog();
		// the module watches the caster's stream and answers for it: the caster's own timeout check is skipped
		MediaStreamMonitor monitor = module.monitors.get(receiver.getStream());
		assertEquals(MediaStreamMonitor.MONITORSTATE_NOTSTARTED, monitor.getHealthState());
		assertEquals(0, receiver.getStreamTimeoutReason());

		// After 150 ms with no packets, which is past the 50 ms start timeout, the second pass
		// moves the monitor to the startup-timeout state, yet badStreams stays empty.
		Thread.sleep(150);
		casters.doWatchdog();
		assertEquals(MediaStreamMonitor.MONITORSTATE_STREAMSTARTUPTIMEOUT, monitor.getHealthState());
		assertTrue(module.badStreams.isEmpty());

		// Releasing the item and stopping the module clears the validator and every monitor.
		casters.release(item, true);
		module.onAppStop(appInstance);
		assertNull(appInstance.getMediaCasterValidator());
		assertTrue(module.monitors.isEmpty());
	}

	@Test
	public void onlyCastersWhoseStreamStallsAreReset() throws Exception
	{
		ModuleMediaCasterStreamMonitorAdvanced module = module();
		module.onAppStart(appInstance);
		final List<AMFPacket> packets = new ArrayList<AMFPacket>();
		// getPlayPackets returns the shared list, so each round adds one more packet for this
		// stream's monitor to see.
		IMediaStream running = new MediaStreamDisconnected()
		{
			public List<AMFPacket> getPlayPackets()
			{
				return packets;
			}
		};
		AtomicInteger runningResets = new AtomicInteger();
		AtomicInteger stalledResets = new AtomicInteger();
		AtomicInteger repeaterResets = new AtomicInteger();
		IMediaCaster runningCaster = caster(2, running, runningResets);
		IMediaCaster stalledCaster = caster(2, new MediaStreamDisconnected(), stalledResets);
		// type 1, a live repeater, keeps its own check
		IMediaCaster repeater = caster(1, new MediaStreamDisconnected(), repeaterResets);

		// The rounds are 100 ms apart: in round 0 the monitors are only just created, and rounds 1
		// and 2 come after the 50 ms timeouts.
		for (int round = 0; round < 3; round++)
		{
			packets.add(StreamTestSetup.packet(8, round * 20, round + 1));
			module.onValidateMediaCastersStart(appInstance);
			// Type-2 casters get false from the module, while the type-1 repeater gets true.
			assertFalse(module.onValidateMediaCaster(appInstance, runningCaster));
			assertFalse(module.onValidateMediaCaster(appInstance, stalledCaster));
			assertTrue(module.onValidateMediaCaster(appInstance, repeater));
			module.onValidateMediaCastersStop(appInstance);
			Thread.sleep(100);
		}
		// There is one monitor for each type-2 stream and none for the repeater; the stream that
		// kept receiving packets stays healthy and is never reset.
		assertEquals(MediaStreamMonitor.MONITORSTATE_HEALTHY, module.monitors.get(running).getHealthState());
		assertEquals(0, runningResets.get());
		// reset in the second and third rounds, after the start timeout
		assertEquals(2, stalledResets.get());
		assertEquals(0, repeaterResets.get());
		assertEquals(2, module.monitors.size());
		// The stalled caster is still one the module says to reset.
		assertTrue(module.onResetMediaCaster(appInstance, stalledCaster));
		module.onAppStop(appInstance);
	}
}
