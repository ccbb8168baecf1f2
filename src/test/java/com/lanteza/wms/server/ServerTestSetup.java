package com.lanteza.wms.server;

import static org.junit.Assert.assertTrue;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediareader.MediaTestDoubles;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * The server side as the protocol tests need it: a vhost that the server starts from a config folder, one
 * for RTMP requests, a vhost with one loopback connection's session whose bytes are handed to an
 * adapter as ServerHandler hands them on, and free ports for RTP.
 */
public class ServerTestSetup
{
	public VHost vhost;
	public RtmpSessionInfo sessionInfo;
	public IoSession ioSession = MediaTestDoubles.of(IoSession.class, MediaTestDoubles.answers());

	public ServerTestSetup(String vhostName)
	{
		Server.getInstance();
		vhost = new VHost(vhostName);
		sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		sessionInfo.setVHost(vhost);
	}

	/** a send request of this session with the given bytes */
	public RtmpRequestMessage request(byte[] bytes)
	{
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhost.getName(), 0, false);
		request.setVHost(vhost);
		request.setType(RtmpRequestMessage.REQTYPE_SEND);
		request.setBody(ByteBuffer.wrap(bytes));
		return request;
	}

	/** the server started, and the vhost started by it as its vhost list names it, with its config in the folder */
	public static IVHost startVHost(String name, File configDir)
	{
		Server server = Server.getInstance();
		server.startServer();
		VHostItem item = new VHostItem();
		item.setName(name);
		item.setConfigDir(configDir.getPath());
		server.getVHostList().getVHostMap().put(name, item);
		assertTrue(server.startVHost(name));
		return VHostSingleton.getInstance(name);
	}

	public static void stopVHost(String name)
	{
		Server.getInstance().stopServer();
		Server.getInstance().getVHostList().getVHostMap().remove(name);
	}

	/** the vhost for RTMP requests, with the byte stream class of its responses set as its config file sets it, and the client ids started */
	public static IVHost rtmpVHost(String name)
	{
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		IVHost vhost = VHostSingleton.getInstance(name, true);
		((VHost)vhost).setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
		return vhost;
	}

	/** a request of a new loopback connection, with the body (if any) as its content */
	public static RtmpRequestMessage rtmpRequest(String vhostName, int protocol, int type, int clientId, byte[] body)
	{
		RtmpRequestMessage request = new RtmpRequestMessage(new RtmpSessionInfo(false, InetAddress.getLoopbackAddress().getHostAddress()), vhostName, protocol, false);
		request.setType(type);
		request.setClientId(clientId);
		if (body != null)
		{
			request.setBody(ByteBuffer.wrap(body));
			request.setContentLength(body.length);
			request.setHeaderLength(0);
		}
		return request;
	}

	/** an even port that is free with the odd port after it, as an RTP track binds them */
	public static int freeEvenPort() throws Exception
	{
		for (int i = 0; i < 50; i++)
		{
			int port;
			try (DatagramSocket probe = new DatagramSocket(0))
			{
				port = probe.getLocalPort() & ~1;
			}
			try (DatagramSocket rtp = new DatagramSocket(port); DatagramSocket rtcp = new DatagramSocket(port + 1))
			{
				return port;
			}
			catch (Exception e)
			{
			}
		}
		throw new IllegalStateException("no free port pair");
	}

	public static byte[] body(RtmpResponseMessage response)
	{
		ByteBuffer buffer = response.getBody();
		if (buffer == null)
			return new byte[0];
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return bytes;
	}
}
