/*
 * Sends each bind either to a port-sharing manager or to one lazily created underlying transport,
 * which is multicast or MINA unicast depending on the multicast flag. A bind is shared only in
 * mode 1 on a port the sharing manager did not auto-assign. That choice is stored per address in
 * addressHolders, so unbind and unbindAll release through the same path. init must supply the
 * sharing manager before bind.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Records whether the address went to the sharing manager (shared) or to the underlying
	 * transport.
	 */
	class AddressHolder
	{
		InetSocketAddress address = null;
		boolean shared = false;
		
		AddressHolder(InetSocketAddress address, boolean shared)
		{
			this.address = address;
			this.shared = shared;
		}
	}

	private boolean multicast = false;
	private UDPPortSharingManager sharingManager = null;
	private IUDPTransport transport = null;
	/**
	 * Keyed by the address bind returns; guarded by lock.
	 */
	private Map<InetSocketAddress, AddressHolder> addressHolders = new HashMap<InetSocketAddress, AddressHolder>();

	private Object lock = new Object();

	public void init(UDPPortSharingManager sharingManager, boolean multicast)
	{
		this.sharingManager = sharingManager;
		this.multicast = multicast;
	}

	/**
	 * The transport is built once and given this object's context; changing multicast afterwards
	 * does not replace it.
	 */
	private final IUDPTransport getTransport()
	{
		IUDPTransport transport = null;

		synchronized (lock)
		{
			if (this.transport == null)
			{
				if (multicast)
					this.transport = new RTPMulticastTransport();
				else
					this.transport = new RTPUDPTransportMina();
				this.transport.copyContext(this);
			}
			transport = this.transport;
		}

		return transport;
	}

	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String localIP, int localPort, String remoteIP, int remotePort, int mode)
	{
		InetSocketAddress address = ((localIP == null) ? new InetSocketAddress(localPort) : new InetSocketAddress(localIP, localPort));
		// Mode 1 on a port that was not auto-assigned is shared; mode 1 on an auto-assigned port,
		// or any other mode, goes to the underlying transport.
		boolean bShared = (mode == 1 && !sharingManager.isPortAutoAssigned(localPort));
		
		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(Base64.lastIndexOf("",57*11)+getLoggingContextStr()+Base64.lastIndexOf("",114)+localPort+FileChunk.equals(359/99,"")+(mode == 1)+Base64.lastIndexOf("",615/101)+sharingManager.isPortAutoAssigned(localPort)+FileChunk.equals(-63-(-35),"")+bShared);

		IUDPTransport transport = null;
		synchronized (lock)
		{
			if (!bShared)
				transport = this.getTransport();

			// The holder is recorded before the actual bind, and this method returns the requested
			// address whatever the underlying bind returns.
			addressHolders.put(address, new AddressHolder(address, bShared));
		}

		// The executor is only passed on in the shared path.
		Executor executor = getExecutor();
		if (transport != null)
			transport.bind(config, handler, localIP, localPort, remoteIP, remotePort, mode);
		else
			sharingManager.bind(this, address, handler, executor, config);

		return address;
	}

	/**
	 * transport may be null when the holder is shared, because only the unshared branch uses it.
	 */
	protected void unbind(AddressHolder holder, IUDPTransport transport)
	{
		if (holder != null)
		{
			if (!holder.shared)
				transport.unbind(holder.address);
			else
				sharingManager.unbind(this, holder.address);
		}
	}

	public void unbind(InetSocketAddress address)
	{
		AddressHolder holder = null;
		IUDPTransport transport = null;
		synchronized (lock)
		{
			holder = addressHolders.remove(address);
			if (holder != null)
			{
				if (!holder.shared)
					transport = this.getTransport();
			}
		}
		// The release call runs after lock is dropped.
		unbind(holder, transport);
	}

	public void unbindAll()
	{
		IUDPTransport transport = null;
		List<AddressHolder> holders = new ArrayList<AddressHolder>();

		synchronized (lock)
		{
			for (AddressHolder holder : addressHolders.values())
			{
				if (holder != null)
				{
					// Every unshared holder maps to the same transport, so one reference serves
					// them all; it stays null when every holder is shared.
					if (!holder.shared)
						transport = this.getTransport();

					holders.add(holder);
				}
			}

			addressHolders.clear();
		}

		for (AddressHolder holder : holders)
			unbind(holder, transport);
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}
}
