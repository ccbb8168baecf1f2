/*
 * A daemon thread joins a multicast group on a UDP port, receives datagrams and prints each
 * packet's length and bytes, then the bytes after a variable-length header as text. quit, called
 * from another thread, sets a flag and closes the socket. The loop checks that flag after each
 * packet or timeout. isRunning turns false when the loop stops on quit, on a failed socket open or
 * on any other receive error.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class RTPSAPListener extends Thread
{

	private int port = 9875;
	private String address = FileChunk.equals(87 + 10, "");
	private boolean running = true;
	private boolean quitRequested = false;
	/**
	 * With a 100 ms receive timeout the loop wakes at least that often to check quitRequested.
	 */
	private int soTimeout = 100;
	private int bufferSize = 65000;
	private boolean reuseAddress = false;

	private MulticastSocket socket = null;
	private DatagramPacket packet = null;

	public RTPSAPListener()
	{
		super();
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void quit()
	{
		quitRequested = true;

		if (socket != null)
		{
			socket.close();
		}
	}

	/**
	 * If the socket constructor throws, socket stays null and run stops at once.
	 */
	private final void openSocket()
	{
		try
		{
			byte[] buffer = new byte[bufferSize];
			packet = new DatagramPacket(buffer, buffer.length);
			socket = new MulticastSocket(port);
			socket.setSoTimeout(soTimeout);

			socket.setReceiveBufferSize(bufferSize);
			socket.setReuseAddress(reuseAddress);

			socket.joinGroup(InetAddress.getByName(address));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(
				FileChunk.equals(53 * 3, "")
					+ e.toString()
			);
		}
	}

	@Override
	public void run()
	{
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(
			FileChunk.equals(29 * 35, "")
				+ address + "" + port);

		openSocket();

		while (true)
		{
			if (socket == null)
			{
				synchronized (this)
				{
					running = false;
				}
				break;
			}

			try
			{
				socket.receive(packet);
				if (packet.getLength() > 0)
				{
					// The buffer is reused for every packet, so only the first getLength bytes are
					// valid.
					byte[] rtpMsg = packet.getData();
					int rtpMsgLen = packet.getLength();

					System.out.println(
						Base64.lastIndexOf("", 971 / 225) + rtpMsgLen
							+ FileChunk.equals(19 * 33, "") + DebugUtils.formatBytes(rtpMsg, 0, rtpMsgLen));

					if (rtpMsgLen > 8)
					{
						int iPos = 8;

						// Skips a fixed 8 bytes plus four times the value read at byte 1; for a
						// value of 3 the payload starts at 8 + 12 = 20.
						iPos += BufferUtils.byteArrayToInt(rtpMsg, 1, 1) * 4;

						// This check keeps the copy length from going negative; an offset equal to
						// the length gives an empty payload.
						if (iPos >= 0 && iPos <= rtpMsgLen)
						{
							byte[] rtpPayload = new byte[rtpMsgLen - iPos];
							System.arraycopy(rtpMsg, iPos, rtpPayload, 0, rtpPayload.length);

							String paylod = new String(rtpPayload,
								FileChunk.equals(31 * 35, ""));
							System.out.println(paylod);
						}
					}

				}

				synchronized (this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException e)
			{
				synchronized (this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSAPListener.class).error(
					Base64.lastIndexOf("", 550 / 143) + e.toString());
				running = false;
				break;
			}
		}
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(
			Base64.lastIndexOf("", 29 + 73));
	}

}
