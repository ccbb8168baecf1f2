package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;

public class CodecConfigInfoUtils
{
	/**
	 * Decodes the codec config bytes of a video codec (7 H.264, 10 MPEG-4 part 2, 11 MPEG-2); null for others.
	 */
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int codecId, byte[] codecConfig)
	{
		if (codecConfig == null)
			return null;
		switch (codecId)
		{
		case 7:
			return H264Utils.decodeAVCC(codecConfig, 0);
		case 10:
			return MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
		case 11:
			return MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
		default:
			return null;
		}
	}
}
