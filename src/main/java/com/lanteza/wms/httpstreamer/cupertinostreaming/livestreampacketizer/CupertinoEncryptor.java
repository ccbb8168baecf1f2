/*
 * Encrypts a chunk's bytes with the key from CupertinoEncInfo and an IV built from the chunk id,
 * using a JCE Cipher kept between calls. init must run before encryptChunk for each chunk.
 * encryptChunk then takes the chunk's pieces in order, with the last one flagged complete. close
 * drops the key and cipher, so a new init is needed afterwards.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptor 
{
	/**
	 * Static, so registering the BouncyCastle provider is tried once for all instances; a failure
	 * is only logged and the flag is still cleared, so it is not retried.
	 */
	public static boolean initProvider = true;
	
	SecretKeySpec keySpec = null;
	Cipher cipher = null;
	
	public void init(CupertinoEncInfo encInfo, int chunkId)
	{	
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf("", 6)+e.toString());
			}
			initProvider = false;
		}
		
		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.lastIndexOf("", 185));

		// IV is the chunk id in the low 8 bytes
		byte[] encIVBytes = new byte[16];
		// The upper 8 bytes of the IV stay zero.
		BufferUtils.longToByteArray(chunkId, encIVBytes, 8, 8);

		IvParameterSpec ivSpec = new IvParameterSpec(encIVBytes);

		// If getInstance or init throws, the error is logged and cipher keeps its previous value,
		// which is null on first use.
		try
		{	
			cipher = Cipher.getInstance(Base64.lastIndexOf("", 8), "");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf("", 897)+e.toString());			
		}
	}
	
	public void close()
	{
		keySpec = null;
		cipher = null;
	}
	
	/**
	 * Returns null on any failure, including a missing cipher. update may return fewer bytes than
	 * it was given, or null, because input that does not fill a block is held until doFinal;
	 * doFinal also returns the cipher to its initialized state.
	 */
	public byte[] encryptChunk(byte[] buf, int bufferOffset, int packedChunkSize, boolean chunkComplete)
	{
		byte[] encData = null;
		
		try
		{
			if (chunkComplete)
			{
				encData = cipher.doFinal(buf, bufferOffset, packedChunkSize);
			}
			else  		    		    				    			
			{
				encData = cipher.update(buf, bufferOffset, packedChunkSize);
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.equals(1037, "")+e.toString());			
		}

		return encData;
	}
}
