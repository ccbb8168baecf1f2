/*
 * Calls RTSPCore's static request handlers directly, with a session registered on a test vhost and
 * a proxy listener that records the name of every notification. Requests are built from raw text
 * through the test setup; responses gather in an RTSPResponseMessages wrapping a response whose
 * close flag is checked. The tests cover a refused DESCRIBE, a DESCRIBE redirected by a listener,
 * TEARDOWN, the order of listener calls for all eight methods, and what the request parser reads
 * from the text.
 */
package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.rtp.model.IRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.ServerTestSetup;

/**
 * RTSP requests handled by RTSPCore on a session that is already past the licence gate
 * (RTSPRequestAdapter.getSession), as RTSPRequestAdapter.handleMessage hands them on.
 */
public class RTSPCoreTest
{
	/**
	 * A fresh server setup and vhost per test, since JUnit creates a new instance for each test
	 * method.
	 */
	ServerTestSetup setup = new ServerTestSetup("rtsptest");
	RTPSession rtpSession;
	/**
	 * Listener method names in call order.
	 */
	List<String> actions = new ArrayList<String>();

	@Before
	public void setUp()
	{
		rtpSession = new RTPSession("4711");
		rtpSession.setVHost(setup.vhost);
		// Registered with the context's sessions as a live session would be.
		setup.vhost.getRTPContext().getSessions().addSession(rtpSession);
		rtpSession.addActionListener((IRTSPActionNotify)Proxy.newProxyInstance(IRTSPActionNotify.class.getClassLoader(), new Class<?>[]{IRTSPActionNotify.class}, (proxy, method, args) -> {
			actions.add(method.getName());
			return null;
		}));
	}

	RTSPRequestMessage request(String text)
	{
		byte[] bytes = text.getBytes();
		// The same array serves as the setup's request bytes and as the message range 0 to length.
		return new RTSPRequestMessage(setup.request(bytes), bytes, 0, bytes.length);
	}

	@Test
	public void describeOfARefusedSessionAnswers403AndClosesTheConnection()
	{
		rtpSession.setSessionValid(false); // what getSession does when the connection key is refused
		// Kept in a variable so its close flag can be checked.
		RtmpResponseMessage response = new RtmpResponseMessage("rtsptest");
		RTSPResponseMessages responses = new RTSPResponseMessages(response);

		RTSPCore.describe(rtpSession, request("DESCRIBE rtsp://127.0.0.1/live/s RTSP/1.0\r\nCSeq: 2\r\n\r\n"), responses);

		assertEquals(Arrays.asList("onDescribe"), actions);
		// Exactly one response written.
		assertEquals(1, responses.getMessageCount());
		String text = responses.toString(); // serialize() would encode with a hidden charset name
		assertTrue(text, text.contains(" 403 "));
		// The response carries the session id 4711.
		assertTrue(text, text.contains("4711"));
		// A refused session also closes the connection.
		assertTrue(response.isDidClose());
	}

	@Test
	public void describeOfASessionRedirectedByAModuleAnswersOnceWith302()
	{
		// A second listener redirects during the notification; the recording listener is still
		// called too.
		rtpSession.addActionListener((IRTSPActionNotify)Proxy.newProxyInstance(IRTSPActionNotify.class.getClassLoader(), new Class<?>[]{IRTSPActionNotify.class}, (proxy, method, args) -> {
			rtpSession.redirectSession("rtsp://127.0.0.1/live/other");
			return null;
		}));
		RTSPResponseMessages responses = new RTSPResponseMessages(new RtmpResponseMessage("rtsptest"));

		RTSPCore.describe(rtpSession, request("DESCRIBE rtsp://127.0.0.1/live/s RTSP/1.0\r\nCSeq: 2\r\n\r\n"), responses);

		// Only the 302 is written, no second reply for the normal DESCRIBE path.
		assertEquals(1, responses.getMessageCount());
		String text = responses.toString();
		assertTrue(text, text.contains(" 302 "));
	}

	@Test
	public void teardownAnswersWithTheSessionIdAndClosesTheConnection()
	{
		RtmpResponseMessage response = new RtmpResponseMessage("rtsptest");
		RTSPResponseMessages responses = new RTSPResponseMessages(response);

		RTSPCore.teardown(rtpSession, request("TEARDOWN rtsp://127.0.0.1/live/s RTSP/1.0\r\nCSeq: 5\r\nSession: 4711\r\n\r\n"), responses);

		assertEquals(Arrays.asList("onTeardown"), actions);
		String text = responses.toString(); // serialize() would encode with a hidden charset name
		assertTrue(text, text.contains(" 200 "));
		// The response carries the session id 4711.
		assertTrue(text, text.contains("4711"));
		// Teardown closes the connection.
		assertTrue(response.isDidClose());
	}

	@Test
	public void eachRequestReachesTheSessionListenersInOrder()
	{
		// Even with the session marked invalid, each handler notifies the listeners, as the
		// assertion below shows.
		rtpSession.setSessionValid(false);
		// One response list is shared by all eight calls.
		RTSPResponseMessages responses = new RTSPResponseMessages(new RtmpResponseMessage("rtsptest"));
		String[] methods = {"OPTIONS", "DESCRIBE", "SETUP", "PLAY", "PAUSE", "TEARDOWN", "ANNOUNCE", "RECORD"};
		for (String method : methods)
		{
			RTSPRequestMessage request = request(method + " rtsp://127.0.0.1/live/s RTSP/1.0\r\nCSeq: 1\r\n\r\n");
			switch (method)
			{
			case "OPTIONS": RTSPCore.options(rtpSession, request, responses); break;
			case "DESCRIBE": RTSPCore.describe(rtpSession, request, responses); break;
			case "SETUP": RTSPCore.setup(rtpSession, request, responses); break;
			case "PLAY": RTSPCore.play(rtpSession, request, responses); break;
			case "PAUSE": RTSPCore.pause(rtpSession, request, responses); break;
			case "TEARDOWN": RTSPCore.teardown(rtpSession, request, responses); break;
			case "ANNOUNCE": RTSPCore.announce(rtpSession, request, responses); break;
			// RECORD is the only method left for the default branch.
			default: RTSPCore.record(rtpSession, request, responses); break;
			}
		}
		assertEquals(Arrays.asList("onOptions", "onDescribe", "onSetup", "onPlay", "onPause", "onTeardown", "onAnnounce", "onRecord"), actions);
	}

	/**
	 * Where the hidden text stops RTSP short: the request line and headers are decoded with a charset
	 * whose name is hidden, so no request method is recognized and no header (CSeq, Session, URL) is read.
	 */
	@Test
	public void requestTextIsNotDecodedBehindTheHiddenCharsetName()
	{
		RTSPRequestMessage request = request("OPTIONS rtsp://127.0.0.1/live/s RTSP/1.0\r\nCSeq: 9\r\n\r\n");
		// The method comes back as METHOD_UNKNOWN even for an OPTIONS request line.
		assertEquals(RTSPRequestMessage.METHOD_UNKNOWN, request.getMethod());
		// CSeq reads as 0, not the 9 in the text.
		assertEquals(0, request.getCSeq());
	}
}
