/*
 * Stand-in for a ShoutCast server, an outside host: a listener on the loopback address at a port the system picks.
 * It takes one client at a time, keeps the request head it sent (which ends at a blank line, or where the client
 * stops sending for a moment), answers with the status line and headers it was given, then sends the audio bytes
 * it was given (no metadata blocks: those are sent only to a request that asks for them). Own code, written for
 * the tests of the ShoutCast caster.
 */
package shoutcast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class ShoutCastServer implements Runnable
{
	private ServerSocket serverSocket;
	private String responseHead;
	private byte[] audio;
	private volatile String request = null;
	private volatile boolean clientClosed = false;

	public ShoutCastServer(String responseHead, byte[] audio) throws Exception
	{
		this.responseHead = responseHead;
		this.audio = audio;
		serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this, "ShoutCastServer");
		thread.setDaemon(true);
		thread.start();
	}

	public String getAddress()
	{
		return serverSocket.getInetAddress().getHostAddress() + ":" + serverSocket.getLocalPort();
	}

	public String getRequest()
	{
		return request;
	}

	public boolean isClientClosed()
	{
		return clientClosed;
	}

	public void close() throws Exception
	{
		serverSocket.close();
	}

	public void run()
	{
		while (!serverSocket.isClosed())
		{
			try
			{
				Socket socket = serverSocket.accept();
				serve(socket);
				socket.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	private void serve(Socket socket) throws Exception
	{
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		socket.setSoTimeout(300);
		try
		{
			int b;
			while (!endsWithBlankLine(head.toString("ISO-8859-1")) && (b = in.read()) >= 0)
				head.write(b);
		}
		catch (SocketTimeoutException e)
		{
		}
		request = head.toString("ISO-8859-1");

		OutputStream out = socket.getOutputStream();
		out.write(responseHead.getBytes("ISO-8859-1"));
		out.write(audio);
		out.flush();

		// keep the stream open until the client goes
		socket.setSoTimeout(0);
		while (in.read() >= 0)
			;
		clientClosed = true;
	}

	private static boolean endsWithBlankLine(String head)
	{
		return head.endsWith("\r\n\r\n") || head.endsWith("\n\n");
	}
}
