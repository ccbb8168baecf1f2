/*
 * Extends MINA's datagram session config with multicast settings read elsewhere: a socket timeout,
 * a bind-to-address flag, a maximum packet size and an interface address. configureSessionConfig
 * copies reuse-address, receive and send buffer sizes and traffic class from this object onto
 * another MINA config.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import org.apache.mina.transport.socket.nio.DatagramSessionConfig;
import org.apache.mina.transport.socket.nio.support.DatagramSessionConfigImpl;

public class RTPUDPDatagramConfig extends DatagramSessionConfigImpl
{
	/**
	 * RTPUDPListener passes this to setSoTimeout, so it is milliseconds. The default 250 wakes its
	 * receive loop four times a second to flush sends and check for quit.
	 */
	private int multicastTimeout = 250;
	private boolean multicastBindToAddress = true;
	/**
	 * RTPUDPListener allocates a receive buffer of this many bytes for each packet. DatagramSocket
	 * drops any bytes of a longer datagram.
	 */
	private int datagramMaximumPacketSize = 8192;
	private String multicastInterfaceAddress = null;
	
	public RTPUDPDatagramConfig()
	{
		
	}
	
	@Override
	public RTPUDPDatagramConfig clone()
	{
		return (RTPUDPDatagramConfig)super.clone();
	}
	
	public void configureSessionConfig(DatagramSessionConfig config)
	{
		// The logger is nulled when debug is off, so each debug line below costs only a null check
		// and builds no string.
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;		
		
		// A setter that throws stops the remaining copies, and the ones already applied stay in
		// place. The error is logged, not rethrown.
		try
		{
			if (logger != null)
				logger.debug(FileChunk.equals(1109 / 207, "") + config.isReuseAddress() + Base64.lastIndexOf("", 76 - 68) + this.isReuseAddress());
			config.setReuseAddress(isReuseAddress());
			if (logger != null)
				logger.debug(FileChunk.equals(1006 / 227, "") + config.getReceiveBufferSize() + FileChunk.equals(3 + 53, "") + this.getReceiveBufferSize());
			config.setReceiveBufferSize(this.getReceiveBufferSize());
			if (logger != null)
				logger.debug(Base64.lastIndexOf("", 44 - -14) + config.getSendBufferSize() + FileChunk.equals(1576 / 241, "") + this.getSendBufferSize());				
			config.setSendBufferSize(this.getSendBufferSize());
			if (logger != null)
				logger.debug(Base64.lastIndexOf("", 396 / 58) + config.getTrafficClass() + FileChunk.equals(9 * 55, "") + this.getTrafficClass());				
			config.setTrafficClass(this.getTrafficClass());

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.lastIndexOf("", 366 / 84)+e.toString());
		}
	}

	public int getMulticastTimeout() {
		return multicastTimeout;
	}

	public void setMulticastTimeout(int multicastTimeout) {
		this.multicastTimeout = multicastTimeout;
	}

	public boolean isMulticastBindToAddress() {
		return multicastBindToAddress;
	}

	public void setMulticastBindToAddress(boolean multicastBindToAddress) {
		this.multicastBindToAddress = multicastBindToAddress;
	}

	public int getDatagramMaximumPacketSize() {
		return datagramMaximumPacketSize;
	}

	public void setDatagramMaximumPacketSize(int datagramMaximumPacketSize) {
		this.datagramMaximumPacketSize = datagramMaximumPacketSize;
	}

	public String getMulticastInterfaceAddress() {
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(String multicastInterfaceAddress) {
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	
}
