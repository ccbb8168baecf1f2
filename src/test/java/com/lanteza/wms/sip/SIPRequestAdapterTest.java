package com.lanteza.wms.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.ServerTestSetup;

/**
 * Bytes of a SIP connection handed to SIPRequestAdapter.service, and SIPCore's answer.
 */
public class SIPRequestAdapterTest
{
	ServerTestSetup setup = new ServerTestSetup("siptest");

	@Test
	public void interleavedRtpReachesTheChannelHandler()
	{
		List<String> received = new ArrayList<String>();
		setup.sessionInfo.addRTPInterleaveHandler(2, (address, buffer, offset, len) -> received.add(Arrays.toString(Arrays.copyOfRange(buffer, offset, offset + len))));

		SIPRequestAdapter.service(setup.ioSession, setup.request(new byte[]{'$', 2, 0, 2, 7, 8, '$', 2, 0, 1, 9}), new RtmpResponseMessage("siptest"));

		assertEquals(Arrays.asList("[7, 8]", "[9]"), received);
	}

	@Test
	public void dataArrivingBehindADeferredRequestIsDecodedOnceWhenThatRequestCompletes()
	{
		List<String> received = new ArrayList<String>();
		setup.sessionInfo.addRTPInterleaveHandler(2, (address, buffer, offset, len) -> received.add(Arrays.toString(Arrays.copyOfRange(buffer, offset, offset + len))));
		setup.sessionInfo.setPendingRequest(setup.request("INVITE sip:live@127.0.0.1 SIP/2.0\r\nCSeq: 1 INVITE\r\n\r\n".getBytes()));

		SIPRequestAdapter.service(setup.ioSession, setup.request(new byte[]{'$', 2, 0, 2, 7, 8}), new RtmpResponseMessage("siptest"));

		assertEquals(Arrays.asList("[7, 8]"), received);
	}

	/**
	 * Where the hidden text stops SIP short: the request is not decoded (hidden charset name), so its
	 * method is unknown and it asks for a session whose To header is not there: no session, no answer.
	 */
	@Test
	public void optionsStopsBeforeASessionIsMade()
	{
		RtmpResponseMessage response = new RtmpResponseMessage("siptest");
		SIPRequestAdapter.service(setup.ioSession, setup.request("OPTIONS sip:live@127.0.0.1 SIP/2.0\r\nCSeq: 1 OPTIONS\r\n\r\n".getBytes()), response);

		assertTrue(setup.vhost.getRTPContext().getSessions().getSessionIds().isEmpty());
		assertEquals(0, response.getBodyLength());
	}

	@Test
	public void sipCoreRefusesWith403()
	{
		byte[] bytes = "INVITE sip:live@127.0.0.1 SIP/2.0\r\nCSeq: 1 INVITE\r\n\r\n".getBytes();
		SIPRequestMessage sipRequest = new SIPRequestMessage(setup.request(bytes), bytes, 0, bytes.length);
		SIPResponseMessages responses = new SIPResponseMessages(new RtmpResponseMessage("siptest"));

		SIPCore.invite(null, sipRequest, responses);

		assertEquals(1, responses.getMessageCount());
		String text = responses.toString(); // serialize() would encode with a hidden charset name
		assertTrue(text, text.contains(" 403 "));
	}
}
