package com.lanteza.wms.netconnection;

import static org.junit.Assert.*;
import static com.lanteza.wms.server.ServerTestSetup.body;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.ServerTestSetup;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class NetConnectionTest
{
	static final String VHOST = "rtmpNetConnectionTest";

	static IVHost vhost()
	{
		return ServerTestSetup.rtmpVHost(VHOST);
	}

	static RtmpRequestMessage request(int clientId, byte[] body)
	{
		return ServerTestSetup.rtmpRequest(VHOST, 1, 2, clientId, body);
	}

	static byte[] toServer(int clientId, byte[] body)
	{
		RtmpResponseMessage response = new RtmpResponseMessage(VHOST);
		RTMPRequestAdapter.service(request(clientId, body), response);
		return body(response);
	}

	static byte[] toNetConnection(NetConnection netConnection, byte[] body)
	{
		RtmpResponseMessage response = new RtmpResponseMessage(VHOST);
		NetConnectionAdapter.service(netConnection, request(-1, body), response);
		return body(response);
	}

	static IApplicationInstance appInstance(IVHost vhost) throws Exception
	{
		File home = Files.createTempDirectory("rtmp-vhost").toFile();
		home.deleteOnExit();
		vhost.init(home.getPath());
		return new Application("netconnection", vhost).getAppInstance("_definst_");
	}

	/**
	 * The outgoing connection against this server's adapter: its C0+C1, the
	 * server's answer, its C2 with the connect call that the handshake result
	 * sends; the server reads the call, and as the connect check compares the
	 * command name against hidden text, the call stops there, before the
	 * licence gate.
	 */
	@Test
	public void testHandshakeAndConnectAgainstServer()
	{
		IVHost vhost = vhost();
		RtmpResponseMessage open = new RtmpResponseMessage(VHOST);
		RTMPRequestAdapter.service(request(-1, null), open);
		Client client = (Client)vhost.getClient(open.getClientId());

		final int[] handshakeResults = new int[1];
		NetConnection netConnection = new NetConnection(null, vhost.getNextNetConnectionId());
		netConnection.setHandshakeResult(new INetConnectionCallResult()
		{
			public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
			{
				handshakeResults[0]++;
				AMFDataObj info = new AMFDataObj();
				info.put("app", "live");
				conn.callConnect(null, info);
			}
		});

		byte[] c0c1 = toNetConnection(netConnection, null);
		assertEquals(1537, c0c1.length);
		assertEquals(1, netConnection.getHandshake());

		byte[] s0s1s2 = toServer(client.getClientId(), c0c1);
		assertEquals(3073, s0s1s2.length);

		byte[] c2AndConnect = toNetConnection(netConnection, s0s1s2);
		assertEquals(2, netConnection.getHandshake());
		assertEquals(1, handshakeResults[0]);
		assertTrue(c2AndConnect.length > 1536 + 12);
		assertEquals(3, c2AndConnect[1536]);
		assertEquals(0x14, c2AndConnect[1536 + 7]);

		assertEquals(0, toServer(client.getClientId(), c2AndConnect).length);
		assertEquals(3, client.getHandshake());
		assertFalse(client.isConnected());
	}

	/**
	 * Over a loopback socket the connection opens, but its session handler
	 * keeps the session info and the connection under the same (hidden)
	 * attribute name: the session info is overwritten, opening the session
	 * fails on it, and no handshake is sent. That is where the outgoing
	 * connection stops.
	 */
	@Test
	public void testLoopbackSessionStopsAtHiddenAttributeName() throws Exception
	{
		IVHost vhost = vhost();
		IApplicationInstance appInstance = appInstance(vhost);
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		try
		{
			NetConnection netConnection = new NetConnection(appInstance, vhost.getNextNetConnectionId());
			netConnection.connect(InetAddress.getLoopbackAddress().getHostAddress(), server.getLocalPort(), 2000, null);
			Socket socket = server.accept();
			socket.setSoTimeout(1000);
			try
			{
				socket.getInputStream().read();
				fail("no handshake bytes were expected");
			}
			catch (SocketTimeoutException e)
			{
			}
			assertEquals(0, netConnection.getHandshake());
			netConnection.close();
			socket.close();
		}
		finally
		{
			server.close();
		}
	}

	/**
	 * A ping request (user control event 6) on the connection is answered first with a ping response
	 * (event 7) carrying its time stamp; the connection's own idle ping follows.
	 */
	@Test
	public void testPingRequestAnsweredWithItsTimestamp() throws Exception
	{
		IVHost vhost = vhost();
		NetConnection netConnection = new NetConnection(appInstance(vhost), vhost.getNextNetConnectionId());
		netConnection.setHandshake(2);
		byte[] ping = {2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 6, 0x12, 0x34, 0x56, 0x78};
		byte[] pong = {2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 7, 0x12, 0x34, 0x56, 0x78};
		assertArrayEquals(pong, Arrays.copyOf(toNetConnection(netConnection, ping), pong.length));
	}
}
