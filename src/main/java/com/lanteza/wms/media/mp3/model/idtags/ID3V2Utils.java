package com.lanteza.wms.media.mp3.model.idtags;

/**
 * ID3v2 synchsafe integers: 7 bits in each byte, the high bit always zero.
 */
public class ID3V2Utils
{
	public static int byteArrayToIntSafeSync(byte[] bytes, int offset, int len)
	{
		int ret = 0;
		for (int i = 0; i < len; i++)
			ret = (ret << 7) | (bytes[offset + i] & 0x7f);
		return ret;
	}

	public static void intToByteArraySafeSync(int value, byte[] bytes, int offset, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			bytes[offset + i] = (byte)(value & 0x7f);
			value >>= 7;
		}
	}
}
