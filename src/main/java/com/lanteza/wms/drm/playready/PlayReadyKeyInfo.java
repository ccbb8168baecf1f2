/*
 * Holds one content key's material (key id, seed, content key, checksum, license URL, algorithm
 * and IV length) and renders it in three forms: a text header from getWRMHeaderStr, a binary
 * protection header wrapping that text, and a length-prefixed serialization sized by
 * getSerializeSize. PlayReadyUtils.parseKeyFile fills it from a key file, and PlayReadyEncryptor
 * reads its content key and algorithm id. Setters and getters store and return the caller's arrays
 * as they are; only clone makes copies.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING="";

	public static final int ALGORITHMID_NONE=0;
	public static final int ALGORITHMID_CTR=1;	
	public static final int ALGORITHMID_CBC=2;
	
	/**
	 * Defaults to ALGORITHMID_CTR, so a key file without an algorithm entry yields counter mode.
	 */
	int algorithmId = 1;

	byte keyId[] = null;
	byte seed[] = null;
	byte contentKey[] = null;
	byte checksum[] = null;
	String licenseURL = null;
	
	private int ivLen = 16;
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		// Labelled dump of every field; the content key and checksum appear both as hex and as
		// Base64, with fixed text in place of a null value.
		sb.append(FileChunk.equals(539/85,""));
		
		String kid = getKeyIdAsString();		
		sb.append(Base64.lastIndexOf("",17 * 55) + kid + FileChunk.equals(-63 - -23,""));
		
		sb.append(FileChunk.equals(37 - -18,"") + (contentKey == null ? FileChunk.equals(661/205,"") : BufferUtils.encodeHexString(contentKey)) + FileChunk.equals(16 - 61,""));
		sb.append(Base64.lastIndexOf("",-38 + 81) + (contentKey == null ? Base64.lastIndexOf("",120 + 84) : Base64.encodeBytes(contentKey)) + Base64.lastIndexOf("",45 - 49));
		sb.append(FileChunk.equals(63 * 5, "") + (checksum == null ? FileChunk.equals(70 + 33, "") : BufferUtils.encodeHexString(checksum)) + FileChunk.equals(887 / 164,""));
		sb.append(FileChunk.equals(944 / 151,"") + (checksum == null ? Base64.lastIndexOf("",322 / 62) : Base64.encodeBytes(checksum)) + Base64.lastIndexOf("",37 * 59));
		sb.append(FileChunk.equals(11 * 3,"") + licenseURL + FileChunk.equals(22 - 2,""));
		sb.append(Base64.lastIndexOf("",21 + 94) + algorithmId + Base64.lastIndexOf("",120 + 86));
		sb.append(Base64.lastIndexOf("",21 * 45) + (seed == null ? Base64.lastIndexOf("",-62 - -25) : BufferUtils.encodeHexString(seed)) + "");
		sb.append("");
		
		return sb.toString();
	}

	public boolean isComplete()
	{
		// Seed and key id are not needed for completeness, but the algorithm must be other than
		// ALGORITHMID_NONE.
		return contentKey != null && algorithmId != PlayReadyKeyInfo.ALGORITHMID_NONE && checksum != null && licenseURL != null;
	}
	
	public static String getKeyIdAsString(byte[] keyId)
	{
		// Upper-case hex; a 16-byte id (32 digits) is reassembled from groups of 8, 4, 4, 4 and 12
		// digits, while ids of other lengths are returned ungrouped.
		String kid = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
		if(kid.length() == 32 )
			kid = kid.substring(0,8) + "" + kid.substring(8, 12) + "" + kid.substring(12, 16) + "" + kid.substring(16, 20) + "" + kid.substring(20);
		return kid;
	}
	
	public String getKeyIdAsString()
	{
		return getKeyIdAsString(keyId);
	}
	
	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public byte[] getSeed()
	{
		return seed;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}

	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	public byte[] getChecksum()
	{
		return checksum;
	}

	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}
	
	public String getWRMHeaderStr()
	{
		String checksumStr = checksum == null ? "" : Base64.encodeBytes(checksum);
		String licStr = licenseURL == null ? "" : licenseURL;
		
		// A null key id still reports length 16, with an empty id string.
		int keyIdLen = keyId == null ? 16 : keyId.length;
		
		String keyIdStr = "";
		if (keyId != null)
		{
			byte [] tb = new byte[keyId.length];
			System.arraycopy(keyId, 0, tb, 0, keyId.length);

			// For a 16-byte id, bytes 0-3 are reversed and the pairs 4-5 and 6-7 swapped, while
			// bytes 8-15 keep their order; for example 00 11 22 33 44 55 66 77 becomes 33 22 11 00
			// 55 44 77 66.
			if (keyId.length == 16)
			{
				tb[0] = keyId[3];
				tb[1] = keyId[2];
				tb[2] = keyId[1];
				tb[3] = keyId[0];

				tb[4] = keyId[5];
				tb[5] = keyId[4];

				tb[6] = keyId[7];
				tb[7] = keyId[6];
			}
		
			keyIdStr = Base64.encodeBytes(tb);
		}
		
		// Fields sit between fixed text pieces in this order: key id length, algorithm name, key
		// id, checksum, license URL; a null checksum or URL contributes nothing.
		return Base64.lastIndexOf("",1 - -53) + keyIdLen + FileChunk.equals(45 * 53,"") + PlayReadyUtils.algorithmIdToString(algorithmId) + FileChunk.equals(44 - -32,"") + keyIdStr + Base64.lastIndexOf("",39 * 55) + checksumStr + FileChunk.equals(20 + 69,"") + licStr + Base64.lastIndexOf("",29 * 55);
	}
	
	public byte[] getProtectionHeaderBytes()
	{
		byte[] headerBytes = null;
		
		try
		{
			String wrmStr = getWRMHeaderStr();
			
			byte[] wrmBytes =  wrmStr.getBytes(FileChunk.equals(82 + 123,""));	
			
			// The first 2 encoded bytes are skipped; the rest form the property body.
			int propertyObjLen = wrmBytes.length - 2;
			// The array is 10254 + propertyObjLen bytes, of which the code writes the first 14 +
			// propertyObjLen; the remainder stays zero.
			int protLen = 10254;
			protLen += propertyObjLen;
			
			headerBytes = new byte[protLen];
			int curpos = 0;

			BufferUtils.intToByteArray(protLen, headerBytes, curpos, 4, true);
			curpos += 4; // DWORD HEADER FIELD TotalSize

			headerBytes[curpos++] = 0x02;
			headerBytes[curpos++] = 0x00; // WORD HEADER FIELD

			headerBytes[curpos++] = 0x01;
			headerBytes[curpos++] = 0x00; // WORD HEADER FIELD PropertyCount

			BufferUtils.intToByteArray(propertyObjLen, headerBytes, curpos, 2, true);
			curpos += 2; // WORD HEADER FIELD (wrmBytes.length-2)
			
			// copy the header string bytes with each byte pair swapped
			for(int i=0;i<propertyObjLen/2;i++)
			{
				// Pair i takes wrmBytes[2+2i+1] then wrmBytes[2+2i]; with an odd body length the
				// last byte is not copied and stays zero.
				headerBytes[curpos + (i<<1) + 0] = wrmBytes[2 + (i<<1) + 1];
				headerBytes[curpos + (i<<1) + 1] = wrmBytes[2 + (i<<1) + 0];
			}
			
			curpos += propertyObjLen;
			
			// Four fixed trailing bytes follow the body.
			headerBytes[curpos++] = 0x03;
			headerBytes[curpos++] = 0x00;
			headerBytes[curpos++] = 0x00;
			headerBytes[curpos++] = 0x28;
		}
		catch(Exception ex)
		{
			// On failure the error is logged and the returned array may be null or only partly
			// filled.
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.lastIndexOf("",579 / 86) + ex.toString());
		}
		
		return headerBytes;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	public int getEncryptionType()
	{
		return 2;
	}

	public int getSerializeSize()
	{
		// 20 fixed bytes: 2 marker bytes, 4 for algorithmId, 4 for ivLen and a 2-byte length
		// prefix for each of the five variable fields; for example a 16-byte key id and content
		// key, no seed, a 20-byte checksum and a 30-character URL give 20+16+16+20+30 = 102.
		int size = 20;

		size += ArrayUtils.length(keyId);
		size += ArrayUtils.length(seed);
		size += ArrayUtils.length(contentKey);
		size += ArrayUtils.length(checksum);
		size += StringUtils.length(licenseURL);
		
		return size;
	}

	public byte[] serialize()
	{
		byte[] outBytes = new byte[getSerializeSize()];
		serialize(outBytes, 0);
		
		return outBytes;
	}

	/**
	 * Writes marker bytes 0x01 0x02, algorithmId, ivLen, then each variable field as a 2-byte
	 * length followed by its bytes, with a null field getting only its length prefix; returns the
	 * offset just past the last byte written, so a caller can append more data.
	 */
	public int serialize(byte[] outBytes, int offset)
	{
		outBytes[offset++] = 0x01;
		outBytes[offset++] = 0x02;

		BufferUtils.intToByteArray(algorithmId, outBytes, offset, 4);
		offset += 4;
		
		BufferUtils.intToByteArray(ivLen, outBytes, offset, 4);
		offset += 4;
		
		// keyId
		int tmp = ArrayUtils.length(keyId);
		BufferUtils.intToByteArray(tmp, outBytes, offset, 2);
		offset += 2;
		if (keyId != null)
		{
			System.arraycopy(keyId, 0, outBytes, offset, tmp);
			offset += tmp;
		}

		// seed
		tmp = ArrayUtils.length(seed);
		BufferUtils.intToByteArray(tmp, outBytes, offset, 2);
		offset += 2;
		if (seed != null)
		{
			System.arraycopy(seed, 0, outBytes, offset, tmp);
			offset += tmp;
		}

		// contentKey
		tmp = ArrayUtils.length(contentKey);
		BufferUtils.intToByteArray(tmp, outBytes, offset, 2);
		offset += 2;
		if (contentKey != null)
		{
			System.arraycopy(contentKey, 0, outBytes, offset, tmp);
			offset += tmp;
		}

		// checksum
		tmp = ArrayUtils.length(checksum);
		BufferUtils.intToByteArray(tmp, outBytes, offset, 2);
		offset += 2;
		if (checksum != null)
		{
			System.arraycopy(checksum, 0, outBytes, offset, tmp);
			offset += tmp;
		}

		// licenseURL
		tmp = StringUtils.length(licenseURL);
		BufferUtils.intToByteArray(tmp, outBytes, offset, 2);
		offset += 2;
		if (licenseURL != null)
		{
			System.arraycopy(licenseURL.getBytes(), 0, outBytes, offset, tmp);
			offset += tmp;
		}

		return offset;
	}


	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Builds a new instance instead of calling super.clone and copies each byte array, so the
		// clone and this object share no arrays; licenseURL is shared, since strings are
		// immutable.
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		
		keyInfo.algorithmId = this.algorithmId;
		keyInfo.ivLen = this.ivLen;
		keyInfo.licenseURL = this.licenseURL;
		
		if (keyId != null)
		{
			keyInfo.keyId = new byte[keyId.length];
			System.arraycopy(keyId, 0, keyInfo.keyId, 0, keyInfo.keyId.length);
		}
			
		if (seed != null)
		{
			keyInfo.seed = new byte[seed.length];
			System.arraycopy(seed, 0, keyInfo.seed, 0, keyInfo.seed.length);
		}

		if (contentKey != null)
		{
			keyInfo.contentKey = new byte[contentKey.length];
			System.arraycopy(contentKey, 0, keyInfo.contentKey, 0, keyInfo.contentKey.length);
		}

		if (checksum != null)
		{
			keyInfo.checksum = new byte[checksum.length];
			System.arraycopy(checksum, 0, keyInfo.checksum, 0, keyInfo.checksum.length);
		}

		return keyInfo;
	}
}
