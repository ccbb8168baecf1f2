/*
 * Checks that MediaStreamMonitor turns the packets a stream lists into health states: healthy
 * while new packets arrive, a stream timeout after silence, a startup timeout when none ever
 * arrive, and counted timecode jumps. Each test appends packets to the shared list through add,
 * then calls monitor() and reads the state or count it leaves.
 */
package com.lanteza.wms.stream.monitor;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.MediaStreamDisconnected;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class MediaStreamMonitorTest
{
	/**
	 * Shared with the stream built in setUp, so each monitor() call sees every packet that add has
	 * appended so far.
	 */
	private List<AMFPacket> packets = new ArrayList<AMFPacket>();
	/**
	 * Gives each packet a distinct sequence number: 1, 2, 3 and on, in the order added.
	 */
	private long seq = 0;
	private MediaStreamMonitor monitor = new MediaStreamMonitor();

	@Before
	public void setUp()
	{
		// a stream whose play list the test fills, as a live receiver would
		monitor.init(new MediaStreamDisconnected()
		{
			public List<AMFPacket> getPlayPackets()
			{
				return packets;
			}
		});
	}

	private void add(int type, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, 0);
		packet.setAbsTimecode(timecode);
		packet.setSeq(++seq);
		packets.add(packet);
	}

	@Test
	public void runningStreamIsHealthyAndStalledStreamTimesOut() throws Exception
	{
		// 100 ms: the 250 ms sleep below is well past it, while the calls before it run with no
		// pause.
		monitor.setStreamMonitorStreamTimeout(100);
		assertEquals(MediaStreamMonitor.MONITORSTATE_NOTSTARTED, monitor.getHealthState());

		add(9, 0);
		add(8, 10);
		monitor.monitor();
		assertEquals(MediaStreamMonitor.MONITORSTATE_HEALTHY, monitor.getHealthState());

		add(9, 40);
		add(8, 50);
		monitor.monitor();
		assertEquals(MediaStreamMonitor.MONITORSTATE_HEALTHY, monitor.getHealthState());

		// no new packets for longer than the stream timeout
		Thread.sleep(250);
		monitor.monitor();
		assertEquals(MediaStreamMonitor.MONITORSTATE_STREAMTIMEOUT, monitor.getHealthState());
	}

	@Test
	public void streamThatNeverStartsHitsTheStartupTimeout() throws Exception
	{
		// 50 ms: the first call comes at once and still reports not started; after the 150 ms
		// sleep the state is the startup timeout.
		monitor.setStreamMonitorStreamStartTimeout(50);
		monitor.monitor();
		assertEquals(MediaStreamMonitor.MONITORSTATE_NOTSTARTED, monitor.getHealthState());
		Thread.sleep(150);
		monitor.monitor();
		assertEquals(MediaStreamMonitor.MONITORSTATE_STREAMSTARTUPTIMEOUT, monitor.getHealthState());
	}

	@Test
	public void timecodeJumpsAreCountedOnceAndReportedWhenEnabled()
	{
		add(9, 0);
		add(9, 5000);
		monitor.monitor();
		// the jump is counted, but not reported while the check is off
		assertEquals(1, monitor.getVideoOutOfToleranceCount());
		assertEquals(MediaStreamMonitor.MONITORSTATE_HEALTHY, monitor.getHealthState());

		// packets already seen are not counted again
		monitor.monitor();
		assertEquals(1, monitor.getVideoOutOfToleranceCount());

		monitor.setStreamMonitorVideoTCToleranceEnable(true);
		// 4000 after 5000 steps back by 1000, a second jump, and with the check now on it is
		// reported as the negative tolerance state.
		add(9, 4000);
		monitor.monitor();
		assertEquals(2, monitor.getVideoOutOfToleranceCount());
		assertEquals(MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFNEGTOLERANCE, monitor.getHealthState());
	}
}
