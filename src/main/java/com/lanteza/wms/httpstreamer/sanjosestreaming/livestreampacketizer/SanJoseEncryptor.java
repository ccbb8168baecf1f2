/*
 * Wraps a javax.crypto Cipher in encrypt mode for one chunk. init builds the key and a
 * sequence-based IV, encryptChunk feeds slices through update and ends with doFinal, and close
 * drops both. The first init in the class also tries to register a security provider.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor
{
	/**
	 * Static, so every instance shares it. It is cleared after the first attempt even if
	 * registration threw, and later inits skip registration.
	 */
	public static boolean initProvider = true;
	SecretKeySpec keySpec = null;
	Cipher cipher = null;
	
	public SanJoseEncryptor()
	{
	}

	public void init(SanJoseEncInfo sanJoseEncInfo, int sequence) 
	{
		
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.equals(66 + 60, "")+e.toString());
			}
			initProvider = false;
		}
		
		keySpec = new SecretKeySpec(sanJoseEncInfo.getEncKeyBytes(), FileChunk.equals(89 - 11, ""));
		// Bytes 0–7 stay zero and bytes 8–15 hold the sequence, so each sequence number gives a
		// different IV under the same key.
		byte[] IV = new byte[16];
	    BufferUtils.longToByteArray(sequence, IV, 8, 8);
	    IvParameterSpec ivspec=new IvParameterSpec(IV);
		try
		{
			cipher = Cipher.getInstance(FileChunk.equals(81 + 53, ""), "");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivspec);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf("", 114 + 102)+e.toString());
		}
	}
	
	public void close()
	{
		keySpec = null;
		cipher = null;
	}
	
	/**
	 * Pass isFinal false for every slice except the last so cipher state carries over. Any
	 * exception is logged and the method returns null, including a call made before a successful
	 * init or after close.
	 */
	public byte[] encryptChunk(byte[] data, int offset, int len, boolean isFinal)
	{
		
		byte[] outchunk = null;

		try
		{
			if (isFinal)
				outchunk = cipher.doFinal(data, offset, len);
			else
				outchunk = cipher.update(data, offset, len);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.equals(423 / 138, "")+e.toString());
		}
		
		return outchunk;
	}

}
