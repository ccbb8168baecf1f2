package com.lanteza.wms.request;

import static org.junit.Assert.*;
import static com.lanteza.wms.server.ServerTestSetup.body;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.ServerTestSetup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RTMPRequestAdapterTest
{
	static final String VHOST = "rtmpAdapterTest";

	static IVHost vhost()
	{
		return ServerTestSetup.rtmpVHost(VHOST);
	}

	static RtmpResponseMessage service(int protocol, int type, int clientId, long sequence, byte[] body)
	{
		RtmpRequestMessage request = ServerTestSetup.rtmpRequest(vhost().getName(), protocol, type, clientId, body);
		request.setSequence(sequence);
		RtmpResponseMessage response = new RtmpResponseMessage(VHOST);
		RTMPRequestAdapter.service(request, response);
		return response;
	}

	static byte[] concat(byte[] a, byte[] b)
	{
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/** C0 and a C1 of the old kind (version 0), which the server echoes as S2 */
	static byte[] plainC0C1()
	{
		byte[] c0c1 = new byte[1537];
		new java.util.Random(5).nextBytes(c0c1);
		c0c1[0] = 3;
		c0c1[5] = 0;
		return c0c1;
	}

	/** one command message on chunk stream 3, in chunks of 128 bytes */
	static byte[] commandChunks(AMFDataList command)
	{
		byte[] body = command.serialize();
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		out.write(3);
		out.write(0); out.write(0); out.write(0);
		out.write(body.length >> 16); out.write(body.length >> 8); out.write(body.length);
		out.write(0x14);
		out.write(0); out.write(0); out.write(0); out.write(0);
		for (int pos = 0; pos < body.length; pos += 128)
		{
			if (pos > 0)
				out.write(0xC3);
			out.write(body, pos, Math.min(128, body.length - pos));
		}
		return out.toByteArray();
	}

	/**
	 * RTMP: the open makes a client; C0+C1 is answered with S0, the server's
	 * S1 and S2 (the old kind of C1 echoed); C2 with a command behind it
	 * moves on to the command. A command with the name that the connect
	 * check compares against (hidden text) reaches ModuleConnect.connect, the
	 * licence gate: the vhost listeners see the call with the client's
	 * parameters, and the client is not accepted (connect stops on the hidden
	 * text it parses the uri with).
	 */
	@Test
	public void testHandshakeThenConnectStopsAtLicenceGate()
	{
		IVHost vhost = vhost();
		int clientId = service(1, 2, -1, 0, null).getClientId();
		Client client = (Client)vhost.getClient(clientId);
		assertNotNull(client);

		byte[] c0c1 = plainC0C1();
		byte[] out = body(service(1, 2, clientId, 0, c0c1));
		assertEquals(3073, out.length);
		assertEquals(3, out[0]);
		assertArrayEquals(RequestConnectHandshake.clientHandshakeRTMPFMS3, Arrays.copyOfRange(out, 1, 1537));
		assertArrayEquals(Arrays.copyOfRange(c0c1, 1, 1537), Arrays.copyOfRange(out, 1537, 3073));

		final List<AMFDataList> connects = new ArrayList<AMFDataList>();
		IVHostNotify listener = new IVHostNotify()
		{
			public void onVHostCreate(IVHost vhost) {}
			public void onVHostInit(IVHost vhost) {}
			public void onVHostShutdownStart(IVHost vhost) {}
			public void onVHostShutdownComplete(IVHost vhost) {}
			public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
			{
				connects.add(params);
			}
		};
		VHostSingleton.addVHostListener(listener);
		try
		{
			AMFDataList connect = new AMFDataList();
			connect.add("");
			connect.add(1.0);
			AMFDataObj info = new AMFDataObj();
			info.put("app", "live");
			info.put("padding", new String(new char[200]).replace('\0', 'x'));
			connect.add(info);
			service(1, 2, clientId, 0, concat(Arrays.copyOfRange(out, 1, 1537), commandChunks(connect)));
		}
		finally
		{
			VHostSingleton.removeApplicationListener(listener);
		}
		assertEquals(1, connects.size());
		assertEquals(1.0, connects.get(0).getDouble(1), 0);
		assertEquals("live", connects.get(0).getObject(2).getString("app"));
		assertFalse(client.isConnected());
		assertNull(client.getAppInstance());
	}

	/**
	 * RTMPT: open answers the client id; sends are taken in sequence order
	 * (a later one waits for the one before it); idle with nothing to send
	 * answers one byte.
	 */
	@Test
	public void testRTMPTOpenSendIdle()
	{
		IVHost vhost = vhost();
		String open = new String(body(service(3, 1, -1, 0, null)));
		assertTrue(open.endsWith("\n"));
		int clientId = Integer.parseInt(open.trim());
		assertNotNull(vhost.getClient(clientId));

		byte[] c0c1 = plainC0C1();
		byte[] out = body(service(3, 2, clientId, 2, Arrays.copyOfRange(c0c1, 700, 1537)));
		assertEquals(1, out.length);

		out = body(service(3, 2, clientId, 1, Arrays.copyOfRange(c0c1, 0, 700)));
		assertEquals(2 + 3072, out.length);
		assertEquals(1, out[0]);
		assertEquals(3, out[1]);
		assertArrayEquals(Arrays.copyOfRange(c0c1, 1, 1537), Arrays.copyOfRange(out, 2 + 1536, 2 + 3072));

		out = body(service(3, 3, clientId, 3, null));
		assertEquals(1, out.length);
	}

	/** After the handshake a ping request (user control event 6) is answered with a ping response (event 7) carrying its time stamp. */
	@Test
	public void testPingRequestAnsweredWithItsTimestamp()
	{
		int clientId = service(1, 2, -1, 0, null).getClientId();
		byte[] out = body(service(1, 2, clientId, 0, plainC0C1()));
		byte[] ping = {2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 6, 0x12, 0x34, 0x56, 0x78};
		byte[] pong = {2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 7, 0x12, 0x34, 0x56, 0x78};
		out = body(service(1, 2, clientId, 0, concat(Arrays.copyOfRange(out, 1, 1537), ping)));
		assertArrayEquals(pong, out);
	}
}
