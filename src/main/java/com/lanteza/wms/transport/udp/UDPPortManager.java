package com.lanteza.wms.transport.udp;

import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

/**
 * The server's UDP ports: RTP/RTCP port pairs (an even port and the next one, RFC 3550 11)
 * handed out from the datagram starting port or taken as requested, and the socket addresses
 * that transports have bound.
 */
public class UDPPortManager
{
	private Object lock = new Object();
	private int datagramStartingPort = 6970;
	private boolean datagramPortSharing = false;
	private int nextPort = -1;
	private Set<Integer> usedPorts = new HashSet<Integer>();
	private Set<Integer> pairStarts = new HashSet<Integer>();
	private Set<Integer> autoAssigned = new HashSet<Integer>();
	private Set<SocketAddress> usedAddresses = new HashSet<SocketAddress>();

	public Object getLock()
	{
		return lock;
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	public void setDatagramStaringPort(int datagramStartingPort)
	{
		synchronized(lock)
		{
			this.datagramStartingPort = datagramStartingPort;
			this.nextPort = -1;
		}
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}

	public boolean acquireSocketAddress(SocketAddress address)
	{
		synchronized(lock)
		{
			return usedAddresses.add(address);
		}
	}

	public boolean releaseSocketAddress(SocketAddress address)
	{
		synchronized(lock)
		{
			return usedAddresses.remove(address);
		}
	}

	private static boolean isPortFree(int port)
	{
		DatagramSocket socket = null;
		try
		{
			socket = new DatagramSocket(port);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			if (socket != null)
				socket.close();
		}
	}

	private boolean takePair(int port)
	{
		if (port <= 0 || port > 65534 || usedPorts.contains(port) || usedPorts.contains(port + 1))
			return false;
		usedPorts.add(port);
		usedPorts.add(port + 1);
		pairStarts.add(port);
		return true;
	}

	/**
	 * @return the next free even port of a pair from the datagram starting port, -1 if none
	 */
	public int acquireUDPPortPair()
	{
		synchronized(lock)
		{
			int start = datagramStartingPort + (datagramStartingPort % 2);
			if (nextPort < start)
				nextPort = start;
			for (int i = 0; i < 32768; i++)
			{
				int port = nextPort;
				nextPort += 2;
				if (nextPort > 65534)
					nextPort = start;
				if (!usedPorts.contains(port) && !usedPorts.contains(port + 1) && isPortFree(port) && isPortFree(port + 1))
				{
					takePair(port);
					autoAssigned.add(port);
					autoAssigned.add(port + 1);
					return port;
				}
			}
			return -1;
		}
	}

	/**
	 * @return the port if its pair was free and is now taken, else -1
	 */
	public int acquireUDPPortPair(int preferredPort)
	{
		synchronized(lock)
		{
			return takePair(preferredPort) ? preferredPort : -1;
		}
	}

	public int[] expandToPortPair(int port)
	{
		if (port % 2 == 0)
			return new int[]{port, port + 1};
		return new int[]{port - 1, port};
	}

	public void releaseUDPPortPair(int port)
	{
		synchronized(lock)
		{
			if (pairStarts.remove(port))
			{
				usedPorts.remove(port + 1);
				autoAssigned.remove(port + 1);
			}
			usedPorts.remove(port);
			autoAssigned.remove(port);
		}
	}

	public boolean isPortAutoAssigned(int port)
	{
		synchronized(lock)
		{
			return autoAssigned.contains(port);
		}
	}
}
