package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

/**
 * MPEG-4 part 2 video (ISO 14496-2): the visual object sequence and video object layer headers, and VOP types.
 */
public class MPEG4Utils
{
	static final int[][] PIXEL_ASPECT = {{0, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};

	/**
	 * Decodes the profile/level of the visual object sequence header and the video object layer header in the bytes.
	 */
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] configBytes, int offset, int len)
	{
		MPEG4CodecConfigInfo configInfo = new MPEG4CodecConfigInfo();

		for (int i = 0; i < len - 4; i++)
		{
			if (configBytes[i + offset] != 0 || configBytes[i + offset + 1] != 0 || configBytes[i + offset + 2] != 1)
				continue;

			int code = configBytes[i + offset + 3] & 0xff;
			if (code == 0xb0 && i + 4 < len)
			{
				configInfo.profile_and_level_indication = configBytes[i + offset + 4] & 0xff;
				configInfo.profile = (configInfo.profile_and_level_indication >> 4) & 0x0f;
				configInfo.level = configInfo.profile_and_level_indication & 0x0f;
			}
			else if (code >= 0x20 && code <= 0x2f)
			{
				decodeVOL(new BitReader(configBytes, i + offset + 4, len - (i + 4)), configInfo);
				break;
			}
		}

		configInfo.displayWidth = configInfo.frameWidth;
		configInfo.displayHeight = configInfo.frameHeight;
		if (configInfo.aspect_ratio_info_num > 0 && configInfo.aspect_ratio_info_den > 0)
			configInfo.displayWidth = (configInfo.frameWidth * configInfo.aspect_ratio_info_num) / configInfo.aspect_ratio_info_den;

		return configInfo;
	}

	static void decodeVOL(BitReader br, MPEG4CodecConfigInfo configInfo)
	{
		br.skip(1);
		configInfo.vo_type = br.getInt(8);
		configInfo.vo_ver_id = 1;
		if (br.getInt(1) == 1)
		{
			configInfo.vo_ver_id = br.getInt(4);
			br.skip(3);
		}
		configInfo.aspect_ratio_info = br.getInt(4);
		if (configInfo.aspect_ratio_info == 15)
		{
			configInfo.aspect_ratio_info_num = br.getInt(8);
			configInfo.aspect_ratio_info_den = br.getInt(8);
		}
		else if (configInfo.aspect_ratio_info < PIXEL_ASPECT.length)
		{
			configInfo.aspect_ratio_info_num = PIXEL_ASPECT[configInfo.aspect_ratio_info][0];
			configInfo.aspect_ratio_info_den = PIXEL_ASPECT[configInfo.aspect_ratio_info][1];
		}
		configInfo.vol_control_parameters = br.getInt(1);
		if (configInfo.vol_control_parameters == 1)
		{
			br.skip(3);
			if (br.getInt(1) == 1)
				br.skip(79);
		}
		configInfo.shape = br.getInt(2);
		if (configInfo.shape == 3 && configInfo.vo_ver_id != 1)
			br.skip(4);
		br.skip(1);
		configInfo.time_base_den = br.getInt(16);
		br.skip(1);
		configInfo.fixed_vop_rate = br.getInt(1);
		if (configInfo.fixed_vop_rate == 1)
		{
			int bits = 1;
			while ((1 << bits) < configInfo.time_base_den)
				bits++;
			configInfo.time_base_num = br.getInt(bits);
			if (configInfo.time_base_num > 0)
				configInfo.frameRate = (double)configInfo.time_base_den / (double)configInfo.time_base_num;
		}
		if (configInfo.shape == 0)
		{
			br.skip(1);
			configInfo.frameWidth = br.getInt(13);
			br.skip(1);
			configInfo.frameHeight = br.getInt(13);
			br.skip(1);
			configInfo.progressive_frame = br.getInt(1) == 1 ? 0 : 1;
		}
	}

	/**
	 * Extracts the header bytes (visual object sequence, visual object, video object layer) in front of
	 * the first GOV or VOP of the RTPPacket payload.
	 * @return the header bytes, or null if they hold no video object layer header
	 */
	public static byte[] extractCodecBytes(RTPPacket rtpPacket)
	{
		int sz = rtpPacket.getSize();
		byte[] buf = rtpPacket.toArray();
		if (buf == null)
			return null;

		int start = -1;
		boolean foundVOL = false;
		for (int i = 0; i < sz - 3; i++)
		{
			if (buf[i] != 0 || buf[i + 1] != 0 || buf[i + 2] != 1)
				continue;
			int code = buf[i + 3] & 0xff;
			if (code == 0xb3 || code == 0xb6)
			{
				if (start >= 0 && foundVOL)
				{
					byte[] codecBytes = new byte[i - start];
					System.arraycopy(buf, start, codecBytes, 0, codecBytes.length);
					return codecBytes;
				}
				return null;
			}
			if (start < 0)
				start = i;
			if (code >= 0x20 && code <= 0x2f)
				foundVOL = true;
		}
		return null;
	}

	/**
	 * Sets the frame type from the first VOP header and replaces the fragments with the whole payload.
	 * @return true if the payload holds a VOP
	 */
	public static boolean formatPacket(RTPPacket rtpPacket, byte[] codecConfig)
	{
		int sz = rtpPacket.getSize();
		byte[] buf = rtpPacket.toArray();
		if (buf == null)
			return false;

		// 1 = key frame, 2 = inter frame, 3 = disposable inter frame
		int frameType = 0;
		for (int i = 0; i < sz - 4; i++)
		{
			if (buf[i] != 0 || buf[i + 1] != 0 || buf[i + 2] != 1 || (buf[i + 3] & 0xff) != 0xb6)
				continue;
			int vopType = (buf[i + 4] >> 6) & 0x03;
			frameType = vopType == 0 ? 1 : (vopType == 2 ? 3 : 2);
			break;
		}
		if (frameType == 0)
			return false;

		rtpPacket.setFrameType(frameType);
		rtpPacket.clearFragments();
		rtpPacket.addFragment(new RTPPacketFragment(buf, 0, sz));
		return true;
	}
}
