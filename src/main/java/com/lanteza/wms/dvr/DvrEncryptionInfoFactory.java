/*
 * Rebuilds one encryption description from the bytes of a single entry, picking the concrete class
 * by a type byte. Type 1 yields a CupertinoEncInfo and type 2 a PlayReadyKeyInfo. Any other type,
 * or any read failure, yields null. DvrEncryptionInfoHolder.deserialize calls this for each
 * length-prefixed entry it reads.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	private static final Class<DvrEncryptionInfoFactory> loggerClass = DvrEncryptionInfoFactory.class;
	public static IDvrEncryptionInfo deserialize(byte[] bytes)
	{
		return deserialize(ByteBuffer.wrap(bytes));
	}
	
	public static IDvrEncryptionInfo deserialize(ByteBuffer bb)
	{
		byte[] data = null;
		
		try
		{
			// The version byte is skipped without being checked.
			bb.get(); // version
			int encryptionType = bb.get();
			switch (encryptionType)
			{
				case 1:
					// Each variable field is a signed big-endian short length then that many
					// bytes; a length of 0 or below leaves the field null. Strings are decoded
					// with the platform default charset.
					int ivUrlDataLen = bb.getShort();
					String ivUrl = null;
					if(ivUrlDataLen>0)
					{
						data = new byte[ivUrlDataLen];
						bb.get(data, 0, ivUrlDataLen);
						ivUrl = new String(data);
					}
					
					int ivDataLen = bb.getShort();

					String ivString = null;
					
					if(ivDataLen>0)
					{
						data = new byte[ivDataLen];
						bb.get(data, 0, ivDataLen);
						ivString = new String(data);
					}
					
					int keyDataLen = bb.getShort();
					data = null;
					
					if(keyDataLen>0)
					{
						data = new byte[keyDataLen];
						bb.get(data, 0, keyDataLen);
					}

					// The fields are read in the order IV URL, IV string, key, but the constructor
					// takes them as URL, key, IV string.
					return new CupertinoEncInfo(ivUrl,data,ivString);

				case 2:
					// Type 2 starts with two 4-byte ints (algorithm id, IV length), then five
					// short-prefixed fields in order: key id, seed, content key, checksum, license
					// URL.
					int algorithmId = bb.getInt();
					int ivLength = bb.getInt();
					int kidByteLen = bb.getShort();
					data = null;
					if(kidByteLen > 0)
					{
						data = new byte[kidByteLen];
						bb.get(data, 0, kidByteLen);
					}
					
					int seedByteLen = bb.getShort();
					byte[] seed = null;
					if(seedByteLen > 0)
					{
						seed = new byte[seedByteLen];
						bb.get(seed, 0, seedByteLen);
					}
						
					int ckByteLen = bb.getShort();
					byte[] contentKey = null;
					if(ckByteLen > 0)
					{
						contentKey = new byte[ckByteLen];
						bb.get(contentKey, 0, ckByteLen);
					}
					
					int chkByteLen = bb.getShort();
					byte[] checksum = null;
					if(chkByteLen > 0)
					{
						checksum = new byte[chkByteLen];
						bb.get(checksum, 0, chkByteLen);
					}

					int licenseURLLen = bb.getShort();
					String licenseURL = null;
					if(licenseURLLen > 0)
					{
						byte[] licenseURLBytes = new byte[licenseURLLen];
						bb.get(licenseURLBytes, 0, licenseURLLen);
						licenseURL = new String(licenseURLBytes);
					}

					PlayReadyKeyInfo playReadyInfo = new PlayReadyKeyInfo();
					playReadyInfo.setAlgorithmId(algorithmId);
					playReadyInfo.setIvLen(ivLength);
					playReadyInfo.setKeyId(data);
					playReadyInfo.setSeed(seed);
					playReadyInfo.setContentKey(contentKey);
					playReadyInfo.setChecksum(checksum);
					playReadyInfo.setLicenseURL(licenseURL);
					
					return playReadyInfo;
													
				default: 
					break;
			}
		}
		catch (Exception e)
		{
			// Truncated or corrupt input, such as a buffer underflow, is logged and turned into a
			// null result instead of being thrown.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf("", 1272 / 252) + e.toString());
			e.printStackTrace();
		}
		return null;
	}
}
