package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.ServerTestSetup;

/**
 * End to end: bytes of an RTSP connection handed to RTSPRequestAdapter.service as ServerHandler
 * hands them on.
 */
public class RTSPRequestAdapterTest
{
	ServerTestSetup setup = new ServerTestSetup("rtsptest");

	RtmpResponseMessage service(byte[] bytes)
	{
		RtmpResponseMessage response = new RtmpResponseMessage("rtsptest");
		RTSPRequestAdapter.service(setup.ioSession, setup.request(bytes), response);
		return response;
	}

	@Test
	public void interleavedRtpReachesTheChannelHandlersAcrossReads()
	{
		List<String> received = new ArrayList<String>();
		setup.sessionInfo.addRTPInterleaveHandler(0, (address, buffer, offset, len) -> received.add("0:" + Arrays.toString(Arrays.copyOfRange(buffer, offset, offset + len))));
		setup.sessionInfo.addRTPInterleaveHandler(1, (address, buffer, offset, len) -> received.add("1:" + Arrays.toString(Arrays.copyOfRange(buffer, offset, offset + len))));

		// two whole '$' frames (RFC 2326 10.12) and the start of a third
		service(new byte[]{'$', 0, 0, 3, 10, 11, 12, '$', 1, 0, 2, 20, 21, '$', 0, 0, 4, 30});
		assertEquals(Arrays.asList("0:[10, 11, 12]", "1:[20, 21]"), received);

		// the rest of the third frame arrives with the next read
		service(new byte[]{31, 32, 33});
		assertEquals(Arrays.asList("0:[10, 11, 12]", "1:[20, 21]", "0:[30, 31, 32, 33]"), received);
	}

	@Test
	public void dataArrivingBehindADeferredRequestIsDecodedOnceWhenThatRequestCompletes()
	{
		List<String> received = new ArrayList<String>();
		setup.sessionInfo.addRTPInterleaveHandler(0, (address, buffer, offset, len) -> received.add(Arrays.toString(Arrays.copyOfRange(buffer, offset, offset + len))));
		setup.sessionInfo.setPendingRequest(setup.request("DESCRIBE rtsp://127.0.0.1/live/s RTSP/1.0\r\nCSeq: 2\r\n\r\n".getBytes()));

		service(new byte[]{'$', 0, 0, 3, 10, 11, 12});
		assertEquals(Arrays.asList("[10, 11, 12]"), received);
	}

	/**
	 * Where the hidden text stops OPTIONS short: its request line is not decoded (hidden charset
	 * name), so it is taken as an unknown method that asks for a session; the session's URL header
	 * is not there either, so no session is made, the licence gate is not reached and nothing is answered.
	 */
	@Test
	public void optionsStopsBeforeTheLicenceGate()
	{
		RtmpResponseMessage response = service("OPTIONS rtsp://127.0.0.1/live/s RTSP/1.0\r\nCSeq: 9\r\n\r\n".getBytes());
		assertTrue(setup.vhost.getRTPContext().getSessions().getSessionIds().isEmpty());
		assertEquals(0, response.getBodyLength());
	}
}
