/*
 * Encrypts media samples with a content key in one of two modes picked by the key info's algorithm
 * id: a counter mode built by hand from single-block cipher calls, or block chaining run by the
 * cipher itself. Callers run init once, then for each sample call startEncrypt, which returns the
 * IV, followed by one or more encryptChunk calls. The nonce, IV, counter block and block index are
 * instance state that links these calls, so one instance serves one stream of samples at a time.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptor
{
	/**
	 * Shared by all instances: the first init registers the provider and clears this flag even if
	 * registration threw, so registration is never retried.
	 */
	public static boolean initProvider = true;
	
	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;

	private SecretKeySpec secretKey = null;
	private Cipher cipher = null;
	private PlayReadyKeyInfo keyInfo = null;
	/**
	 * Random at init and incremented by each startEncrypt, so consecutive samples get different
	 * IVs.
	 */
	private long nonce = 0;
	/**
	 * Counts cipher blocks since the last startEncrypt and keeps running across encryptChunk
	 * calls, so several chunks of one sample share one key stream.
	 */
	private int blockIndex = 0;
	private byte[] iv = null;	
	private int algorithmId = 1;
	private int blockSize = 16;
	/**
	 * Bytes 0-7 hold the IV, bytes 8-12 stay zero, and bytes 13-15 carry blockIndex big-endian;
	 * for example blockIndex 300 gives 0x00 0x01 0x2C.
	 */
	private byte[] counterBlock = new byte[16];
	private byte[] keyStream = new byte[16];

	private final void initBouncyCastleProvider()
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(Base64.lastIndexOf("",1617 / 244) + ex.toString());
			}
			initProvider = false;
		}
	}

	public void init(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		this.algorithmId = keyInfo.getAlgorithmId();
			
		initBouncyCastleProvider();

		SecureRandom rand = new SecureRandom();				
		byte[] tb = new byte[8];
		rand.nextBytes(tb);
		this.nonce = BufferUtils.byteArrayToLong(tb);
		
		byte[] contentKey = keyInfo.getContentKey();
		
		secretKey = new SecretKeySpec(contentKey, Base64.lastIndexOf("",39 - -2));
		
		try
		{			
			switch (algorithmId)
			{
				case 1:
					// Mode 1 keys the cipher once here with no IV, because encryptCtr only passes
					// it counter blocks.
					this.cipher = Cipher.getInstance(FileChunk.equals(671 / 106,""), "");
					this.cipher.init(Cipher.ENCRYPT_MODE, this.secretKey);
					break;
				case 2:
					// Mode 2 is keyed later, in encryptCbc, because the IV changes with every
					// sample.
					this.cipher = Cipher.getInstance(Base64.lastIndexOf("",34 + 76), "");
					break;
				default:
					// An unknown id leaves cipher null.
					WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.lastIndexOf("",39 * 15) + algorithmId);
			}
			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.equals(-36 - -41,"") + ex.toString());
		}
	}
	
	private final byte[] buildIv(long nonce)
	{
		byte[] iv = null;
		switch (algorithmId)
		{
			// Mode 1 uses the 8 nonce bytes as the IV; mode 2 writes the nonce twice to fill 16
			// bytes.
			case 1:
				iv = new byte[CTR_IVSIZESMALL];
				BufferUtils.longToByteArray(nonce, iv, 0, CTR_IVSIZESMALL);
				break;
			case 2:
				iv = new byte[CTR_IVSIZELARGE];
				BufferUtils.longToByteArray(nonce, iv, 0, 8);
				BufferUtils.longToByteArray(nonce, iv, 8, 8);
				break;
			default:
				break;
		}
		
		return iv;

	}

	public byte[] startEncrypt()
	{
		this.iv = buildIv(nonce);
		// Only the first 8 IV bytes go into the counter block, whatever the mode.
		System.arraycopy(this.iv, 0, this.counterBlock, 0, CTR_IVSIZESMALL);
		nonce++;
		
		blockIndex = 0;
		
		return this.iv;
	}
	
	public void stopEncrypt()
	{
	}
	
	private final byte[] encryptCbc(byte[] inputBytes, int inputOffset, int inputLen)
	{
		byte[] outputBytes = new byte[inputLen];
		// The copy supplies the clear tail that doFinal does not overwrite.
		System.arraycopy(inputBytes, inputOffset, outputBytes, 0, outputBytes.length);

		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
			// Only whole 16-byte blocks are encrypted; for example 37 input bytes give 32
			// encrypted bytes and a 5-byte tail left as copied.
			int lenToEncrypt = inputLen - (inputLen % 16);
			cipher.doFinal(inputBytes, inputOffset, lenToEncrypt, outputBytes, 0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.equals(810 / 158,"") + e.toString());
			// Null tells encryptChunk's caller that the chunk failed.
			outputBytes = null;
		}
		
		return outputBytes;
	}
	
	public void startSegment()
	{
	}

	private final byte[] encryptCtr(byte[] inputBytes, int inputOffset, int inputLen)
	{
		byte[] outputBytes = new byte[inputLen];
		System.arraycopy(inputBytes, inputOffset, outputBytes, 0, inputLen);

		try
		{
			// Reloads the counter so this chunk resumes where the previous chunk of the same
			// sample stopped.
			counterBlock[13] = (byte)((blockIndex >> 16) & 0xff);
			counterBlock[14] = (byte)((blockIndex >> 8) & 0xff);
			counterBlock[15] = (byte)(blockIndex & 0xff);				
			
			int curpos = 0;
			int len = 0;
			int inputIndex = inputOffset;
			int outputIndex = 0;
			
			do
			{
				// The last block may be short: only len key stream bytes are used, yet blockIndex
				// still advances, so the next chunk starts on a fresh block.
				if (curpos + blockSize > inputLen)
					len = inputLen - curpos;
				else
					len = blockSize;
					
				// Encrypting the counter block yields 16 key stream bytes, which are XORed with
				// the input.
				cipher.update(counterBlock, 0, CTR_IVSIZELARGE, keyStream, 0);
				for(int i=0;i<len;i++)
					outputBytes[outputIndex+i] = (byte)(keyStream[i] ^ inputBytes[inputIndex+i]);

				blockIndex++;
				counterBlock[13] = (byte)((blockIndex >> 16) & 0xff);
				counterBlock[14] = (byte)((blockIndex >> 8) & 0xff);
				counterBlock[15] = (byte)(blockIndex & 0xff);				

				outputIndex += len;
				inputIndex += len;
				curpos += len;
				
			} while(curpos < inputLen);
							
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.lastIndexOf("",51 * 57) + e.toString());
			e.printStackTrace();
			outputBytes = null;
		}
		
		return outputBytes;
	}	
	
	public byte[] encryptChunk(byte[] inputBytes, int inputOffset, int inputLen)
	{
		switch (algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				return encryptCtr(inputBytes, inputOffset, inputLen);
			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				return encryptCbc(inputBytes, inputOffset, inputLen);
			default:
				break;
		}
		
		// Null for an algorithm id other than the two modes.
		return null;
	}
	
	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	public boolean isBlockAligned()
	{
		// Always true, so encryptVideo leaves each NAL unit's partial final block in the clear.
		return true;
	}

	public int getBlockSize()
	{
		return blockSize;
	}

	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}
	
}
