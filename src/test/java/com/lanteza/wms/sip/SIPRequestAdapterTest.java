package com.lanteza.wms.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;

/**
 * J23: bytes of a SIP connection handed to SIPRequestAdapter.service, and SIPCore's answer.
 */
public class SIPRequestAdapterTest
{
	VHost vhost;
	RtmpSessionInfo sessionInfo;
	IoSession ioSession = (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class<?>[]{IoSession.class}, (proxy, method, args) -> {
		Class<?> r = method.getReturnType();
		return r == boolean.class ? (Object)Boolean.FALSE : r == int.class ? (Object)Integer.valueOf(0) : r == long.class ? (Object)Long.valueOf(0) : null;
	});

	@Before
	public void setUp()
	{
		Server.getInstance();
		vhost = new VHost("siptest");
		sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		sessionInfo.setVHost(vhost);
	}

	RtmpRequestMessage request(byte[] bytes)
	{
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, "siptest", 0, false);
		request.setVHost(vhost);
		request.setType(RtmpRequestMessage.REQTYPE_SEND);
		request.setBody(ByteBuffer.wrap(bytes));
		return request;
	}

	@Test
	public void interleavedRtpReachesTheChannelHandler()
	{
		List<String> received = new ArrayList<String>();
		sessionInfo.addRTPInterleaveHandler(2, (address, buffer, offset, len) -> received.add(Arrays.toString(Arrays.copyOfRange(buffer, offset, offset + len))));

		SIPRequestAdapter.service(ioSession, request(new byte[]{'$', 2, 0, 2, 7, 8, '$', 2, 0, 1, 9}), new RtmpResponseMessage("siptest"));

		assertEquals(Arrays.asList("[7, 8]", "[9]"), received);
	}

	/**
	 * Where the hidden text stops SIP short: the request is not decoded (hidden charset name), so its
	 * method is unknown and it asks for a session whose To header is not there: no session, no answer.
	 */
	@Test
	public void optionsStopsBeforeASessionIsMade()
	{
		RtmpResponseMessage response = new RtmpResponseMessage("siptest");
		SIPRequestAdapter.service(ioSession, request("OPTIONS sip:live@127.0.0.1 SIP/2.0\r\nCSeq: 1 OPTIONS\r\n\r\n".getBytes()), response);

		assertTrue(vhost.getRTPContext().getSessions().getSessionIds().isEmpty());
		assertEquals(0, response.getBodyLength());
	}

	@Test
	public void sipCoreRefusesWith403()
	{
		byte[] bytes = "INVITE sip:live@127.0.0.1 SIP/2.0\r\nCSeq: 1 INVITE\r\n\r\n".getBytes();
		SIPRequestMessage sipRequest = new SIPRequestMessage(request(bytes), bytes, 0, bytes.length);
		SIPResponseMessages responses = new SIPResponseMessages(new RtmpResponseMessage("siptest"));

		SIPCore.invite(null, sipRequest, responses);

		assertEquals(1, responses.getMessageCount());
		String text = responses.toString(); // serialize() would encode with a hidden charset name
		assertTrue(text, text.contains(" 403 "));
	}
}
