/*
 * Plain holder pairing a map match with a stream name, media id and key id; it has no logic of its
 * own.
 */
package com.lanteza.wms.drm.module.buydrm;

public class BuyDRMStreamNameMapEntry
{
    private BuyDRMStreamNameMapMatch match = null;
    private String streamName = null;
    private String mediaId = null;
    private String keyId = null;
    
    public BuyDRMStreamNameMapEntry()
    {
    }
    
    public BuyDRMStreamNameMapMatch getMatch()
	{
		return match;
	}

	public void setMatch(BuyDRMStreamNameMapMatch match)
	{
		this.match = match;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getMediaId()
	{
		return mediaId;
	}

	public void setMediaId(String mediaId)
	{
		this.mediaId = mediaId;
	}

	public String getKeyId()
	{
		return keyId;
	}

	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}

	
}
