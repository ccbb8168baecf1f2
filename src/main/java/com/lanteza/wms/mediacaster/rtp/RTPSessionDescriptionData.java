package com.lanteza.wms.mediacaster.rtp;

/**
 * The SDP of an RTP pull source, and whether its ports were negotiated (RTSP) or are the SDP's own.
 */
public class RTPSessionDescriptionData
{
	private String sessionDescriptionData = null;
	private boolean portsNegotiated = false;
	private boolean singlePort = false;

	public boolean isValid()
	{
		return sessionDescriptionData != null;
	}

	public String getSessionDescriptionData()
	{
		return sessionDescriptionData;
	}

	public void setSessionDescriptionData(String sessionDescriptionData)
	{
		this.sessionDescriptionData = sessionDescriptionData;
	}

	public boolean isPortsNegotiated()
	{
		return portsNegotiated;
	}

	public void setPortsNegotiated(boolean portsNegotiated)
	{
		this.portsNegotiated = portsNegotiated;
	}

	public void setSinglePort(boolean singlePort)
	{
		this.singlePort = singlePort;
	}
}
