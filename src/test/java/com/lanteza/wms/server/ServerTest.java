package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.mediareader.MediaTestDoubles;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private Server server = Server.getInstance();

	@After
	public void stop()
	{
		server.stopServer();
	}

	static int freePort() throws Exception
	{
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	static boolean waitFor(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			if (condition.call().booleanValue())
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	static boolean refusedWithin(int port, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
		{
			try
			{
				new Socket("127.0.0.1", port).close();
			}
			catch (ConnectException e)
			{
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/**
	 * Starts the server behind the licence step and a vhost on it; the vhost list's names are hidden,
	 * so the vhost's item is added as the list would add it (a later start of the server starts it too).
	 */
	static IVHost startWithVHost(Server server, String home)
	{
		server.startServer();
		VHostItem item = new VHostItem();
		item.setName(IVHost.VHOST_DEFAULT);
		item.setConfigDir(home);
		server.getVHostList().getVHostMap().put(IVHost.VHOST_DEFAULT, item);
		server.startVHost(IVHost.VHOST_DEFAULT);
		return VHostSingleton.getInstance(IVHost.VHOST_DEFAULT);
	}

	@Test
	public void startBindsVHostHostPortThenStopUndoesIt() throws Exception
	{
		final List<String> events = new ArrayList<String>();
		IServerNotify2 listener = new IServerNotify2()
		{
			public void onServerCreate(IServer server) { events.add("create"); }
			public void onServerConfigLoaded(IServer server) { events.add("configLoaded"); }
			public void onServerInit(IServer server) { events.add("init"); }
			public void onServerShutdownStart(IServer server) { events.add("shutdownStart"); }
			public void onServerShutdownComplete(IServer server) { events.add("shutdownComplete"); }
		};
		server.addServerListener(listener);

		IVHost vhost = startWithVHost(server, home.getRoot().getPath());
		assertTrue(server.isRunning());
		assertNotNull(vhost);
		assertTrue(server.isVHostRunning(IVHost.VHOST_DEFAULT));
		assertFalse(server.startVHost(IVHost.VHOST_DEFAULT));
		assertFalse(server.startVHost("notConfigured"));

		int port = freePort();
		HostPort hostPort = new HostPort();
		hostPort.setDomainName("127.0.0.1");
		hostPort.setPort(port);
		assertNotNull(server.bindHostPort(vhost, hostPort));
		assertTrue(((VHost)vhost).getAcceptors().containsKey(hostPort));

		// a connection is a session of the vhost; its first bytes (an RTMP handshake) open a client through the RTMP adapter
		final VHost vhostImpl = (VHost)vhost;
		Socket socket = new Socket("127.0.0.1", port);
		byte[] handshake = new byte[1537];
		handshake[0] = 3;
		socket.getOutputStream().write(handshake);
		socket.getOutputStream().flush();
		assertTrue(waitFor(() -> vhostImpl.getSessions().size() == 1 && vhostImpl.getClientCount() == 1));
		socket.close();
		assertTrue(waitFor(() -> vhostImpl.getSessions().size() == 0 && vhostImpl.getClientCount() == 0));

		server.stopServer();
		assertFalse(server.isRunning());
		assertNull(VHostSingleton.getInstance(IVHost.VHOST_DEFAULT));
		// the closed listening socket is released by the acceptor's selector shortly after the unbind
		assertTrue(refusedWithin(port, 5000));
		assertEquals(Arrays.asList("create", "configLoaded", "init", "shutdownStart", "shutdownComplete"), events);
	}

	/**
	 * An idle pass that finds a second idle marker queued ahead of a message goes on to that message
	 * rather than leaving it queued until the next event.
	 */
	@Test
	public void idleMarkerQueuedAheadOfAMessageDoesNotStrandIt()
	{
		ServerTestSetup setup = new ServerTestSetup(IVHost.VHOST_DEFAULT);
		ServerHandler handler = new ServerHandler(server, setup.vhost, null);
		IoSession session = MediaTestDoubles.of(IoSession.class, MediaTestDoubles.answers("getAttribute", setup.sessionInfo));
		setup.sessionInfo.addMessageQueue(null);
		setup.sessionInfo.addMessageQueue(setup.request(new byte[] { 1 }));
		handler.sessionIdle(session, IdleStatus.BOTH_IDLE);
		assertTrue(setup.sessionInfo.isMessageQueueEmpty());
	}
}
