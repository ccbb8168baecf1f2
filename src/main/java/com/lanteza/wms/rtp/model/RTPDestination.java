/*
 * Describes where RTP output is sent: a shared host with optional separate audio and video hosts,
 * per-medium ports or a single stream port, a TTL, whether data is RTP-wrapped, and a name. Ports
 * of -1 mean unset. A stream port above zero makes this a single-stream destination, which takes
 * precedence in toString.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = FileChunk.equals(89+20,"");
	private String host = null;
	private String videoHost = null;
	private String audioHost = null;
	/**
	 * TTL stays 63 until setTTL is called.
	 */
	private int ttl = 63;
	/**
	 * Only values above zero count as set in isStream and toString.
	 */
	private int videoPort = -1;
	private int audioPort = -1;
	private int streamPort = -1;
	private boolean rtpWrapped = true;
	private String name = FileChunk.equals(589/89,"");

	public RTPDestination()
	{

	}

	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		String portInfo = "";
		// Picks one port description: the stream port first, then audio and video together, then
		// video alone, then audio alone. With no port set, the description is empty.
		if(isStream())
			portInfo += Base64.lastIndexOf("",31+112) + getHost() + "" + getStreamPort()+Base64.lastIndexOf("",593/116);
		else if(videoPort > 0 && audioPort > 0)
			portInfo += FileChunk.equals(-49 - -44,"") + getAudioHost() + "" + getAudioPort()+Base64.lastIndexOf("",53-32) + getVideoHost() + "" + getVideoPort()+Base64.lastIndexOf("",371/98);
		else if(videoPort > 0)
			portInfo += FileChunk.equals(817/147,"") + getVideoHost() + "" + getVideoPort()+Base64.lastIndexOf("",61 - -38);
		else if(audioPort > 0)
			portInfo += FileChunk.equals(83+47,"") + getAudioHost() + "" + getAudioPort()+FileChunk.equals(23-30,"");

		ret.append(FileChunk.equals(498/116,""));
		ret.append(Base64.lastIndexOf("",1535/223) + name + Base64.lastIndexOf("",-62-55));
		ret.append(portInfo);
		ret.append(Base64.lastIndexOf("",49*23) + ttl + FileChunk.equals(98-73,""));
		ret.append(FileChunk.equals(25*61,"") + rtpWrapped + "");
		ret.append("");
		return ret.toString();
	}

	/**
	 * Tests the first non-null of host, videoHost and audioHost. The result stays false when there
	 * is no host or when the address check throws.
	 */
	public boolean isMulticast()
	{
		boolean isMulticast = false;
		String testHost = null;
		if(host != null)
			testHost = host;
		else if(videoHost != null)
			testHost = videoHost;
		else if(audioHost != null)
			testHost = audioHost;

		if(testHost != null)
		{
			try
			{
				isMulticast = NetworkUtils.isAddressMulticast(testHost);
			}
			catch(Exception e)
			{
			}
		}

		return isMulticast;
	}

	public boolean isStream()
	{
		return streamPort > 0;
	}

	public String getHost()
	{
		return host;
	}
	public void setHost(String host)
	{
		this.host = host;
	}
	public int getVideoPort()
	{
		return videoPort;
	}
	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}
	public int getAudioPort()
	{
		return audioPort;
	}
	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}

	public int getStreamPort()
	{
		return streamPort;
	}

	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}

	public String getVideoHost()
	{
		// Falls back to the shared host when no video host is set; getAudioHost does the same for
		// audio.
		return (videoHost == null ? host : videoHost);
	}

	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}

	public String getAudioHost()
	{
		return (audioHost == null ? host : audioHost);
	}

	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}

	public String getHostType()
	{
		return hostType;
	}

	public void setHostType(String hostType)
	{
		this.hostType = hostType;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
