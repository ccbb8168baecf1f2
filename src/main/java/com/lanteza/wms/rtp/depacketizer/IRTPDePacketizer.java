/*
 * The contract of an RTP depacketizer. It is initialised with its context and item and given
 * properties, then asked whether it can handle a track. It is started and shut down per track and
 * fed each RTP or RTCP packet as a slice of a buffer.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public interface IRTPDePacketizer
{
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem);
	public void setProperties(WMSProperties properties);
	public WMSProperties getProperties();
	public boolean canHandle(RTPTrack rtpTrack);
	public void startup(RTPTrack rtpTrack);
	public void shutdown(RTPTrack rtpTrack);
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int len);
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int len);
	public RTPReceiverReportHandler getReceiverReportHandler();
}
