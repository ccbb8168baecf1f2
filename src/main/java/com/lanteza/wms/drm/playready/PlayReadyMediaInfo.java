package com.lanteza.wms.drm.playready;

/**
 * The protection system header of a movie: the system id (a GUID) and its header data.
 */
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	/**
	 * The system id in GUID form: 8-4-4-4-12 upper case hex digits.
	 */
	public String getSystemIdAsString()
	{
		if (systemId == null || systemId.length != 16)
			return null;
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < 16; i++)
		{
			if (i == 4 || i == 6 || i == 8 || i == 10)
				ret.append('-');
			ret.append(String.format("%02X", systemId[i] & 0xff));
		}
		return ret.toString();
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
