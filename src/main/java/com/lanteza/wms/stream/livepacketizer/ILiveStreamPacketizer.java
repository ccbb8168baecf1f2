/*
 * A live stream packetizer is set up through init with stream and packetizer names, an application
 * instance and a LiveStreamPacketizerItem. It receives packets through handlePacket and stream
 * changes through startStream and resetStream, and reports its id, context, properties and
 * repeater-edge role.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public IMediaStream getStartStream();
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public IApplicationInstance getApplicationInstance();
	public String getContextStr();
	public WMSProperties getProperties();
	public void shutdown();
	public long getRepeaterLastSeqence();
	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int id);
	public boolean isRepeaterEdge();
	public void setRepeaterEdge(boolean isRepeater);
	/**
	 * One flag per track tells which of audio, video and data the packetizer handles.
	 */
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
}
