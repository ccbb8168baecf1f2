package com.lanteza.wms.plugin.security.encryption;

import com.lanteza.util.BufferUtils;

/**
 * The Tiny Encryption Algorithm (32 cycles) over 8 byte blocks. The key is
 * the first 16 bytes of the key text (zero padded); the cipher text is hex.
 */
public class TEA
{
	private static final int DELTA = 0x9E3779B9;

	private static int[] toKey(String key)
	{
		byte[] b = new byte[16];
		byte[] keyBytes = key.getBytes();
		System.arraycopy(keyBytes, 0, b, 0, Math.min(16, keyBytes.length));
		int[] k = new int[4];
		for (int i = 0; i < 4; i++)
			k[i] = ((b[i * 4] & 0xFF) << 24) | ((b[i * 4 + 1] & 0xFF) << 16) | ((b[i * 4 + 2] & 0xFF) << 8) | (b[i * 4 + 3] & 0xFF);
		return k;
	}

	/**
	 * Decrypts hex cipher text; trailing zero bytes of the padding are
	 * dropped.
	 */
	public static String decrypt(String cipherHex, String key)
	{
		int[] k = toKey(key);
		byte[] data = BufferUtils.decodeHexString(cipherHex);
		for (int pos = 0; pos + 8 <= data.length; pos += 8)
		{
			int v0 = BufferUtils.byteArrayToInt(data, pos, 4, false);
			int v1 = BufferUtils.byteArrayToInt(data, pos + 4, 4, false);
			int sum = DELTA * 32;
			for (int i = 0; i < 32; i++)
			{
				v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
				v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
				sum -= DELTA;
			}
			BufferUtils.intToByteArray(v0, data, pos, 4);
			BufferUtils.intToByteArray(v1, data, pos + 4, 4);
		}
		int len = data.length;
		while (len > 0 && data[len - 1] == 0)
			len--;
		return new String(data, 0, len);
	}
}
