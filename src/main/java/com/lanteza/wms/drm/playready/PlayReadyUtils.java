/*
 * Static helpers that build key info from a key file and run a PlayReadyEncryptor over media
 * samples. Both encrypt methods call startEncrypt once per sample, so each sample gets its own IV.
 * They then encrypt chunks and collect the clear and encrypted pieces, in order, as packet
 * fragments in a PlayReadyEncryptionResult.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.io.File;
import java.util.Map;

public class PlayReadyUtils
{
	public static String algorithmIdToString(int algorithmId)
	{
		// Ids other than 1 and 2 keep the default name.
		String algorithmName = FileChunk.equals(-6 - 25,"");
		
		switch (algorithmId)
		{
			case 1:
				algorithmName = FileChunk.equals(77 + 61,"");
				break;
			case 2:
				algorithmName = Base64.lastIndexOf("",-14 - 13);
				break;
				default:
		}
		
		return algorithmName;
	}
	
	public static PlayReadyKeyInfo parseKeyFile(File keyFile, String keyIndex)
	{
		PlayReadyKeyInfo keyInfo = null;
		
		keyInfo = new PlayReadyKeyInfo();
		
		// Each field is looked up under keyIndex followed by a field suffix, so one file can hold
		// several keys; a field that is absent, or that keyFileStrToBytes cannot convert, keeps
		// its default.
		Map<String,String> keyValues = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
					
		// keyId
		String keyId = keyValues.get(keyIndex + FileChunk.equals(325/47,""));
		if (keyId != null)
		{		
			// The key id string is rewritten and prefixed before conversion.
			keyId = Base64.lastIndexOf("",1161 / 210) + keyId.replace("", "");

			byte[] keyIdBytes = HTTPStreamerUtils.keyFileStrToBytes(keyId);				
			if (keyIdBytes != null)
				keyInfo.setKeyId(keyIdBytes);
		}
		
		// licenseURL
		String licenseURL = keyValues.get(keyIndex + FileChunk.equals(1212/242,""));
		if (licenseURL != null)
			keyInfo.setLicenseURL(licenseURL);

		// contentKey
		String contentKey = keyValues.get(keyIndex + FileChunk.equals(72+113,""));
		if (contentKey != null)
		{
			byte[] contentKeyBytes = HTTPStreamerUtils.keyFileStrToBytes(contentKey);
			if (contentKeyBytes != null)
				keyInfo.setContentKey(contentKeyBytes);
		}
		
		// checksum
		String checksum = keyValues.get(keyIndex + Base64.lastIndexOf("",58 - -24));
		if (checksum != null)
		{
			byte[] checksumBytes = HTTPStreamerUtils.keyFileStrToBytes(checksum);
			if (checksumBytes != null)
				keyInfo.setChecksum(checksumBytes);
		}

		// seed
		String seed = keyValues.get(keyIndex + FileChunk.equals(32-3,""));
		if (seed != null)
		{
			byte[] seedBytes = HTTPStreamerUtils.keyFileStrToBytes(seed);
			if (seedBytes != null)
				keyInfo.setSeed(seedBytes);
		}
		
		// algorithm
		String algorithmStr = keyValues.get(keyIndex + FileChunk.equals(32-(-58),""));
		if (algorithmStr != null)
		{
			// Values are matched case-insensitively by substring; the CBC test runs first, and a
			// value matching neither keeps the default, CTR.
			if (algorithmStr.toLowerCase().indexOf(Base64.lastIndexOf("",56 - 25)) >= 0)
				keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CBC);
			else if (algorithmStr.toLowerCase().indexOf(Base64.lastIndexOf("",19 + 64)) >= 0)
				keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CTR);
		}

		return keyInfo;
	}
	
	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor encryptor, byte[] dataBuffer, int dataBufferOffset, int dataLen)
	{
		PlayReadyEncryptionResult encryptionResult = new PlayReadyEncryptionResult();
		encryptionResult.setIv(encryptor.startEncrypt());		

		// The whole sample is one encrypted chunk; if encryption fails, no fragment is added but
		// the IV is still set.
		byte[] encryptedBytes = encryptor.encryptChunk(dataBuffer,dataBufferOffset,dataLen);
		if (encryptedBytes != null)
			encryptionResult.getFragments().addPacketFragment(new RTPPacketFragment(encryptedBytes, 0, encryptedBytes.length));						
		
		encryptor.stopEncrypt();		
		
		return encryptionResult;
	}
	
	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor encryptor, byte[] dataBuffer, int dataBufferOffset, int dataLen, int clearLeadLen)
	{
		PlayReadyEncryptionResult encryptionResult = new PlayReadyEncryptionResult();
		encryptionResult.setIv(encryptor.startEncrypt());		
		
		RTPPacketFragmentList fragments = encryptionResult.getFragments();

		int dataStart = dataBufferOffset;
		// dataEnd and dataPos are relative to dataBufferOffset; the data is a run of NAL units,
		// each preceded by a 4-byte length.
		int dataEnd = dataLen;
		int dataPos = 0;
		boolean isBlockAligned = encryptor.isBlockAligned();
		int blockSize = encryptor.getBlockSize();
		
		while (true)
		{
			// need at least the 4 byte NALU length
			if (dataPos + 4 > dataEnd)
				break;

			int nalUnitLen = BufferUtils.byteArrayToInt(dataBuffer, dataStart + dataPos, 4);
			// A non-positive or overrunning length ends the loop, and bytes from there on get no
			// fragment.
			if (nalUnitLen <= 0 || dataPos + 4 + nalUnitLen > dataEnd)
				break;

			int naluClearLeadLen = clearLeadLen;
			// The lead counts the 4 length bytes and is capped at the whole unit; for example
			// clearLeadLen 5 and nalUnitLen 40 give 44 bytes, encLen 39, tail 39 % 16 = 7,
			// clearLen 12 and encLen 32, recorded as segment (12, 32).
			if (naluClearLeadLen > nalUnitLen + 4)
				naluClearLeadLen = nalUnitLen + 4;

			int encLen = nalUnitLen + 4 - naluClearLeadLen;

			int clearTailLen = 0;
			if (isBlockAligned)
				clearTailLen = encLen % blockSize;

			// The partial block is kept clear by growing the clear lead, so the encrypted run ends
			// exactly at the unit's end and is a whole number of blocks.
			int clearLen = naluClearLeadLen + clearTailLen;
			encLen = encLen - clearTailLen;

			// This fragment references the caller's buffer instead of copying it.
			fragments.addPacketFragment(new RTPPacketFragment(dataBuffer, dataStart + dataPos, clearLen));														

			if (encLen > 0)
			{
				// Counter-mode state carries on from the previous NAL unit, since startEncrypt ran
				// only once for the sample.
				byte[] encryptedBytes = encryptor.encryptChunk(dataBuffer, (dataStart + dataPos) + clearLen, encLen);
				if (encryptedBytes != null)
					fragments.addPacketFragment(new RTPPacketFragment(encryptedBytes, 0, encryptedBytes.length));				
			}

			encryptionResult.addSegment(clearLen, encLen);
			// Moves to the next unit's length prefix.
			dataPos += (4 + nalUnitLen);
			if (dataPos >= dataEnd)
				break;					
		}
		
		encryptor.stopEncrypt();		
		
		return encryptionResult;
	}
}
