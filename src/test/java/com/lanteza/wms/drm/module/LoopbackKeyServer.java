package com.lanteza.wms.drm.module;

import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

/**
 * A loopback listener at a free port where the DRM modules' key requests are pointed, to show whether a
 * request reaches it.
 */
public class LoopbackKeyServer implements AutoCloseable
{
	private ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());

	public LoopbackKeyServer() throws Exception
	{
	}

	public String host()
	{
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	public int port()
	{
		return socket.getLocalPort();
	}

	public String url()
	{
		return "http://" + host() + ":" + port() + "/key";
	}

	public void assertNoRequest() throws Exception
	{
		socket.setSoTimeout(200);
		try
		{
			socket.accept().close();
			fail("a request reached the key server");
		}
		catch (SocketTimeoutException e)
		{
		}
	}

	public void close() throws Exception
	{
		socket.close();
	}
}
