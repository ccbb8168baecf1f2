/*
 * A UDP transport binds a local IP and port for a message handler, with a remote IP, port and
 * mode. bind returns the bound address, which is the key for unbind and the packet counts.
 * copyContext and the setters carry the RTP context, multicast TTL and interface, and logging
 * context between transports.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface IUDPTransport
{
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String localIP, int localPort, String remoteIP, int remotePort, int mode);
	public void unbind(InetSocketAddress address);
	public void unbindAll();
	public void copyContext(UDPTransportBase transport);
	public void setRTPContext(RTPContext rtpContext);
	public void setTimeToLive(int timeToLive);
	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);
	public void setLoggingContextStr(String loggingContextStr);
	public String getLoggingContextStr();
	public long getReceivedPacketCount(InetSocketAddress address);
	public long getSentPacketCount(InetSocketAddress address);
}
