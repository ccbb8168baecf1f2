/*
 * Binds RTP UDP endpoints through Apache MINA: in mode 2 it connects a pooled DatagramConnector
 * toward a remote address, and in any other mode it binds a pooled DatagramAcceptor locally. bind
 * first reserves the requested address under the base class socket lock and probes whether that
 * exact interface address is free. If it is busy, it binds the wildcard address on the same port
 * instead. On success it stores the handler and the MINA object in acceptorHolders, keyed by the
 * address the caller requested. unbind and unbindAll release that reservation, unbind the acceptor
 * and close the handler's sessions, and the packet-count getters read from the same holders.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Record of one successful bind: the handler adapter that counts packets and tracks sessions,
	 * the acceptor (null for connector binds), the mode, and the address actually bound, which can
	 * differ from the map key after a fallback.
	 */
	class AcceptorHolder
	{
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;
		
		public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction, InetSocketAddress bindAddress)
		{
			super();
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = bindAddress;
		}
	}
	
	/**
	 * Keyed by the address the caller requested, which bind returns and unbind must receive; put,
	 * remove and copy synchronize on the map itself.
	 */
	Map<InetSocketAddress, AcceptorHolder> acceptorHolders = new HashMap<InetSocketAddress, AcceptorHolder>();

	public RTPUDPTransportMina()
	{
		super();
	}
	
	/**
	 * Opens and immediately closes a DatagramSocket on the address; any failure to open counts as
	 * unavailable, and errors on close are ignored.
	 */
	private final boolean isAddressAvailable(InetSocketAddress address)
	{
		DatagramSocket socket = null;
		boolean bAvailable = false;
		try
		{
			socket = new DatagramSocket(address);
			bAvailable = true;
		}
		catch (Exception e)
		{
		}
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch (Exception e)
		{
		}
		return bAvailable;
	}

	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String localIP, int localPort, String remoteIP, int remotePort, int mode)
	{
		boolean bBindSuccessful = false;
		// A null localIP gives the wildcard address on localPort.
		InetSocketAddress address = ((localIP == null) ? new InetSocketAddress(localPort) : new InetSocketAddress(localIP, localPort));
		InetSocketAddress requestedBindAddress = address;
		
		boolean useAddress = true;
		boolean bUseFallbackPort = false;
		
		synchronized(getSocketLock())
		{
			// If the address cannot be reserved, bind logs a warning and returns null without
			// touching MINA.
			useAddress = acquireSocketAddress(address);
			if(!useAddress)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.equals(500/86,"")+loggingContextStr+Base64.lastIndexOf("",329)+address.toString());
			}
			else
			{
				if (localIP != null && !isAddressAvailable(address))
				{
					bUseFallbackPort = true;
				}
			}
		}
		
		if (!useAddress)
		{
			return null;
		}
		
		if (bUseFallbackPort) 
			address = new InetSocketAddress(localPort);
		
		Executor executor = getExecutor();

		try
		{
			if (mode == 2)
			{
				InetSocketAddress remoteAddress = null;
				// A remotePort of zero or less leaves remoteAddress null, and it is passed to
				// connect that way.
				if (remotePort > 0)
				{
					remoteAddress = ((remoteIP == null) ? new InetSocketAddress(remotePort) : new InetSocketAddress(remoteIP, remotePort));
				}

				DatagramConnectorConfig connectorConfig = new DatagramConnectorConfig();
				// The connector comes from the manager's round-robin pool, and the session
				// recycler comes from that same connector.
				UDPTransportUnicastConnector connector = rtpContext.getUDPTransportManager().getNextConnector();

				// With the MANUAL thread model, the appended ExecutorFilter is what moves handler
				// events onto the base class executor.
				connectorConfig.setThreadModel(ThreadModel.MANUAL);
				connectorConfig.getFilterChain().addLast(Base64.lastIndexOf("",49-34), new ExecutorFilter(new ExecutorExecutor(executor)));
				connectorConfig.setSessionRecycler(connector.getRecycler());
				IoSessionConfig sessionConfig = connectorConfig.getSessionConfig();
				// The datagram config changes the session settings only when one is given and MINA
				// supplies a DatagramSessionConfig.
				if(config != null && (sessionConfig instanceof DatagramSessionConfig))
					config.configureSessionConfig((DatagramSessionConfig) sessionConfig);

				RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler, address, rtpContext);
				DatagramConnector dconnector = connector.getConnector();

				boolean bConnectSuccessful = false;

				String errstr = FileChunk.equals(40-53,"");
				try
				{
					dconnector.connect(remoteAddress, address, handlerAdapter, connectorConfig);
					bConnectSuccessful = true;
				}
				catch (Exception e)
				{
					errstr = e.toString();
				}

				if (!bConnectSuccessful)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.lastIndexOf("",-87+112)+loggingContextStr+FileChunk.equals(57-(-41),"")+address.toString()+FileChunk.equals(57+105,"")+errstr);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.equals(21,"")+loggingContextStr+FileChunk.equals(802/196,"")+address.toString()+FileChunk.equals(15-63,"")+(remoteAddress == null ? FileChunk.equals(51*59,"") : remoteAddress.toString()));
				}

				bBindSuccessful = bConnectSuccessful;
				if (bBindSuccessful)
					synchronized (acceptorHolders)
					{
						// Stored with a null acceptor, so unbind only unbinds the handler and
						// closes its sessions for connector binds.
						acceptorHolders.put(requestedBindAddress, new AcceptorHolder(handlerAdapter, null, mode, address));
					}
			}
			else
			{
				DatagramAcceptorConfig acceptorConfig = new DatagramAcceptorConfig();
				
				UDPTransportUnicastAcceptor transportAcceptor = rtpContext.getUDPTransportManager().getNextAcceptor();
				
				acceptorConfig.setThreadModel(ThreadModel.MANUAL);
				acceptorConfig.getFilterChain().addLast(FileChunk.equals(64+82,""), new ExecutorFilter(new ExecutorExecutor(executor)));
				// Sessions are kept open when the acceptor unbinds; unbind closes them itself
				// through the handler adapter.
				acceptorConfig.setDisconnectOnUnbind(false);
				acceptorConfig.setSessionRecycler(transportAcceptor.getRecycler());
				
				IoSessionConfig sessionConfig = acceptorConfig.getSessionConfig();
				if(config != null && (sessionConfig instanceof DatagramSessionConfig))
					config.configureSessionConfig((DatagramSessionConfig) sessionConfig);
				
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler, address, rtpContext);
				// Acceptors are pooled and shared, so unbind must pass the exact bound address to
				// remove only this binding.
				DatagramAcceptor acceptor = transportAcceptor.getAcceptor();

				boolean bBindSuccessful2 = false;
				String errstr = Base64.lastIndexOf("",-31);
				try
				{
					acceptor.bind(address, handlerAdapter, acceptorConfig);
					bBindSuccessful2 = true;
				}
				catch (Exception e)
				{
					errstr = e.toString();
				}

				if (!bBindSuccessful2)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.equals(12-(-40),"")+loggingContextStr+Base64.lastIndexOf("",92+44)+address.toString()+FileChunk.equals(41*39,"")+errstr);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.equals(44-(-21),"")+loggingContextStr+Base64.lastIndexOf("",-98+118)+address.toString());
				}

				bBindSuccessful = bBindSuccessful2;
				if (bBindSuccessful)
					synchronized (acceptorHolders)
					{
						acceptorHolders.put(requestedBindAddress, new AcceptorHolder(handlerAdapter, acceptor, mode, address));
					}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.lastIndexOf("",323)+loggingContextStr+Base64.lastIndexOf("",901)+e.toString());
			e.printStackTrace();
		}
		
		// On any failure, including an exception during MINA setup, the reservation taken above is
		// released so the address can be requested again.
		if(!bBindSuccessful && requestedBindAddress != null)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf("",504/122)+loggingContextStr+Base64.lastIndexOf("",34)+requestedBindAddress.toString());
			releaseSocketAddress(requestedBindAddress);
		}
		
		// Success returns the requested address, not the fallback address.
		return bBindSuccessful ? requestedBindAddress : null;
	}

	public void unbindAll()
	{
		try
		{
			// The map is copied and cleared under its lock, so the MINA teardown calls below run
			// without holding it.
			Map<InetSocketAddress, AcceptorHolder> holders = new HashMap<InetSocketAddress, AcceptorHolder>();

			synchronized (acceptorHolders)
			{
				holders.putAll(acceptorHolders);
				acceptorHolders.clear();
			}

			for (InetSocketAddress address : holders.keySet())
			{
				AcceptorHolder holder = holders.get(address);
				if (holder != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf("",59-30)+loggingContextStr+FileChunk.equals(675,"")+address.toString());

					// Errors in each holder's teardown are swallowed, so one failing address does
					// not stop the others from being released.
					this.releaseSocketAddress(address);

					try
					{
						if (holder.acceptor != null)
							holder.acceptor.unbind(holder.bindAddress);
						holder.handlerAdapter.unbind();
						for (IoSession session : holder.handlerAdapter.getActiveSessions())
							session.close();
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.equals(68-15,"")+loggingContextStr+FileChunk.equals(-50-(-47),"")+e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress address)
	{
		long pktcnt = 0;
		
		// Reads the map without its lock; an unknown address yields 0.
		AcceptorHolder holder = acceptorHolders.get(address);
		if(holder != null)
			pktcnt = holder.handlerAdapter.getReceivedPacketCount();
		
		return pktcnt;
	}
	
	@Override
	public long getSentPacketCount(InetSocketAddress address)
	{
		long pktcnt = 0;
		
		AcceptorHolder holder = acceptorHolders.get(address);
		if(holder != null)
			pktcnt = holder.handlerAdapter.getSentPacketCount();
		
		return pktcnt;
	}
	
	public void unbind(InetSocketAddress address)
	{
		AcceptorHolder holder = null;
		
		synchronized (acceptorHolders)
		{
			// Removal under the lock makes a second unbind of the same address do nothing.
			holder = acceptorHolders.remove(address);
		}
		
		try
		{
			if (holder != null)
			{
				// Counts are read before teardown so the log line carries the final totals.
				long pktcntRx = holder.handlerAdapter.getReceivedPacketCount();
				long pktcntTx = holder.handlerAdapter.getSentPacketCount();
				
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf("",991/172)+loggingContextStr+FileChunk.equals(2065,"")+address.toString()+FileChunk.equals(46+21,"")+pktcntTx+FileChunk.equals(1007,"")+pktcntRx);
				this.releaseSocketAddress(address);

				try
				{
					if (holder.acceptor != null)
						holder.acceptor.unbind(holder.bindAddress);
					holder.handlerAdapter.unbind();
					for (IoSession session : holder.handlerAdapter.getActiveSessions())
						session.close();
				}
				catch (Exception e)
				{
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.lastIndexOf("",49+38)+loggingContextStr+Base64.lastIndexOf("",-51)+e.toString());
			e.printStackTrace();
		}
	}
	
}
