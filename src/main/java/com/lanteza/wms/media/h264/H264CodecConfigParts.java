package com.lanteza.wms.media.h264;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

/**
 * The parts of an avcC box (AVCDecoderConfigurationRecord): profile/compatibility/level bytes, SPS and PPS NAL units.
 */
public class H264CodecConfigParts
{
	public byte[] profileLevel = null;
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();

	public String getProfileLevelIdStr()
	{
		return profileLevel == null ? null : BufferUtils.encodeHexString(profileLevel);
	}

	public String getSpropParameterSetsStr()
	{
		if (sps == null)
			return null;
		StringBuffer ret = new StringBuffer(Base64.encodeBytes(sps));
		for (byte[] pps : ppss)
			ret.append(",").append(Base64.encodeBytes(pps));
		return ret.toString();
	}
}
