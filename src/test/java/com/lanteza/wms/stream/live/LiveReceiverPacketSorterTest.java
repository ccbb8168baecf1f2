/*
 * Tests that LiveReceiverPacketSorter holds packets stamped with arrival times and releases them
 * in timecode order once their window has passed.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.StreamTestSetup;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LiveReceiverPacketSorterTest
{
	@Test
	public void packetsLeaveInTimecodeOrderOnceTheirWindowHasPassed()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		AMFPacket video = StreamTestSetup.packet(9, 40, 0, new byte[]{0x27});
		AMFPacket audio = StreamTestSetup.packet(8, 20, 0, new byte[]{0x2f});
		AMFPacket data = StreamTestSetup.packet(18, 40, 0, new byte[]{2});
		AMFPacket late = StreamTestSetup.packet(9, 60, 0, new byte[]{0x27});
		sorter.addVideo(video, 1000);
		sorter.addAudio(audio, 1010);
		sorter.addData(data, 1020);
		sorter.addPacket(late, 1100);

		// At 1059 nothing leaves: audio sorts first (timecode 20), and 1010 + 50 = 1060 is not yet
		// reached.
		assertEquals(0, sorter.getPackets(1059, 50).size());
		// equal timecodes keep their arrival order
		List<AMFPacket> ready = sorter.getPackets(1070, 50);
		// Audio leaves first though added second. Video and data both carry timecode 40.
		assertEquals(Arrays.asList(audio, video, data), ready);
		// Arrival 1100 + 50 = 1150 releases it.
		assertEquals(Arrays.asList(late), sorter.getPackets(1150, 50));
	}
}
