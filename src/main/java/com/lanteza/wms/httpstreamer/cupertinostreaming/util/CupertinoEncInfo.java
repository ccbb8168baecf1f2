/*
 * Holds the key material for one encrypted stream: a key string, the raw key bytes, the key URL,
 * an optional repeater form of the key, an internal flag and lazily created properties.
 * setEncKeyBytes keeps the hex key string in step with the raw bytes, and isValid checks the two
 * values that encryption needs. The static pair encryptionKeyToRepeaterKey and
 * repeaterKeyToEncryptionKey turn key bytes into a stream-bound form and back, using a digest of
 * the stream name as the cipher key. serialize writes a compact binary record whose size
 * getSerializeSize must predict exactly.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncInfo implements IDvrEncryptionInfo
{
	private WMSProperties properties = null;
	/**
	 * Created on first access, so clone copies properties only if something has already asked for
	 * them.
	 */
	public WMSProperties getProperties()
	{
		if (properties == null)
			properties = new WMSProperties();
		
		return properties;
	}
	
	public static final String KEYPARAMPREFIX = "";
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 128 / 8 = 16 bytes, which is 32 hex characters in the string form.
	 */
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH / 8;
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";
	
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;
	
	public CupertinoEncInfo()
	{
		this.encKey = null;
		this.encUrl = null;
		this.encKeyBytes = null;
	}
	
	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}

	/**
	 * Compares every field except properties, so two instances with different properties can still
	 * be equal.
	 */
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof CupertinoEncInfo))
			return false;
		
		CupertinoEncInfo encInfo = (CupertinoEncInfo)obj;

		return Objects.equals(this.encKey, encInfo.encKey) &&
			   Objects.equals(this.encUrl, encInfo.encUrl) && 
			   this.internal == encInfo.internal &&
			   Arrays.equals(this.encKeyBytes, encInfo.encKeyBytes) &&
			   Arrays.equals(this.encRepeaterBytes, encInfo.encRepeaterBytes);
	}

	/**
	 * Deep copy: both byte arrays and the properties map get fresh copies, so changing the clone
	 * leaves this instance untouched.
	 */
	public CupertinoEncInfo clone()
	{
		CupertinoEncInfo ret = new CupertinoEncInfo();
		ret.encKey = this.encKey;
		ret.encUrl = this.encUrl;
		if (encKeyBytes != null)
		{
			ret.encKeyBytes = new byte[this.encKeyBytes.length];
			System.arraycopy(this.encKeyBytes, 0, ret.encKeyBytes, 0, ret.encKeyBytes.length);
		}
		if (encRepeaterBytes != null)
		{
			ret.encRepeaterBytes = new byte[this.encRepeaterBytes.length];
			System.arraycopy(this.encRepeaterBytes, 0, ret.encRepeaterBytes, 0, ret.encRepeaterBytes.length);
		}
		ret.internal = this.internal;
		if (this.properties != null)
		{
			ret.properties = new WMSProperties();
			ret.properties.putAll(this.properties);
		}
		
		return ret;
	}
	
	/**
	 * Only the raw key bytes and the URL count; encKey can be null and the info is still valid.
	 */
	public boolean isValid()
	{
		if (encKeyBytes != null && encUrl != null)
			return true;
		return false;
	}
	
    /**
     * Builds a cipher key from a digest of streamName plus fixed text, then encrypts encKeyBytes
     * with it. The result is tied to the stream name. Any failure, such as a null input or an
     * unknown algorithm, is logged and gives null.
     */
    public static byte[] encryptionKeyToRepeaterKey(byte[] encKeyBytes, String streamName)
    {
        byte[] repeaterKey = null;
        
        try
        {
            String hashKeyString = streamName + KEYPARAMPREFIX + Base64.lastIndexOf("", 226);
            MessageDigest md = MessageDigest.getInstance(Base64.lastIndexOf("", -39));
            md.update(hashKeyString.getBytes());
            byte[] hashKeyBytes = md.digest();
            
            KeyGenerator kgen = KeyGenerator.getInstance(Base64.lastIndexOf("", 58));
            kgen.init(ENCKEYBITLENGTH);
            SecretKeySpec skeySpec = new SecretKeySpec(hashKeyBytes, Base64.lastIndexOf("", 40));
            
            Cipher cipher = Cipher.getInstance(Base64.lastIndexOf("", 1891));
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            
            repeaterKey = cipher.doFinal(encKeyBytes);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(FileChunk.equals(1061/154, "") + e.toString());
        }
        
        return repeaterKey;
    }
    
    /**
     * Reverse direction: derives a key from streamName in the same manner and decrypts
     * repeaterKey. A wrong stream name or bad input usually makes doFinal throw, and the method
     * then logs the error and returns null.
     */
    public static byte[] repeaterKeyToEncryptionKey(byte[] repeaterKey, String streamName)
    {
        byte[] encKeyBytes = null;
        
        try
        {
            String hashKeyString = streamName + KEYPARAMPREFIX + Base64.lastIndexOf("", 5);
            MessageDigest md = MessageDigest.getInstance(FileChunk.equals(1501/233, ""));
            md.update(hashKeyString.getBytes());
            byte[] hashKeyBytes = md.digest();

            KeyGenerator kgen = KeyGenerator.getInstance(Base64.lastIndexOf("",  3));
            kgen.init(ENCKEYBITLENGTH);
            SecretKeySpec skeySpec = new SecretKeySpec(hashKeyBytes, FileChunk.equals(1326/253, ""));
            
            Cipher cipher = Cipher.getInstance(Base64.lastIndexOf("", 3));
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            
            encKeyBytes = cipher.doFinal(repeaterKey);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(Base64.lastIndexOf("", 117) + e.toString());
        }
        
        return encKeyBytes;
    }
    
	public String getEncKey() {
		return encKey;
	}
	public void setEncKey(String encKey) {
		this.encKey = encKey;
	}
	public String getEncUrl() {
		return encUrl;
	}
	public void setEncUrl(String encUrl) {
		this.encUrl = encUrl;
	}
	public byte[] getEncKeyBytes() {
		return encKeyBytes;
	}
	/**
	 * Also rewrites encKey as the hex form of the bytes, e.g. 16 bytes give a 32-character string.
	 * Null clears both fields. setEncKey does not touch the bytes in return.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes) {
		this.encKeyBytes = encKeyBytes;
		if (encKeyBytes != null)
			encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			encKey = null;
	}
	public byte[] getEncRepeaterBytes() {
		return encRepeaterBytes;
	}
	public void setEncRepeaterBytes(byte[] encRepeaterBytes) {
		this.encRepeaterBytes = encRepeaterBytes;
	}
	public boolean isInternal() {
		return internal;
	}
	public void setInternal(boolean internal) {
		this.internal = internal;
	}

	public int getEncryptionType()
	{
		return 1;
	}
	
	/**
	 * Two header bytes plus, for each of key string, URL and key bytes, a two-byte length and the
	 * content. For example, a 32-character key, a 20-character URL and 16 key bytes give 2 + 34 +
	 * 22 + 18 = 76.
	 */
	public int getSerializeSize() 
	{
		int size = 1 + 1;
        size += 2 + StringUtils.length(encKey);
        size += 2 + StringUtils.length(encUrl);
        size += 2 + ArrayUtils.length(encKeyBytes);
        return size;
	}

	public byte[] serialize() 
	{
		byte[] buffer = new byte[getSerializeSize()];
		serialize(buffer, 0);
		return buffer;
	}

	/**
	 * Writes into buffer from offset and returns the offset just past the record. The caller must
	 * supply getSerializeSize() bytes of room. The repeater bytes, the internal flag and the
	 * properties are not written.
	 */
	public int serialize(byte[] buffer, int offset) 
	{
		// Two one-byte header values, both 1, come before the length-prefixed fields.
		buffer[offset++] = 1;
		
		buffer[offset++] = 1;
		
		// A null string is written as a two-byte length field with no content bytes after it.
		int keyLength = StringUtils.length(encKey);
		BufferUtils.intToByteArray(keyLength, buffer, offset, 2);
		offset += 2;
		if (encKey != null)
		{
			System.arraycopy(encKey.getBytes(), 0, buffer, offset, keyLength);
			offset += keyLength;
		}
		
        int urlLength = StringUtils.length(encUrl);
        BufferUtils.intToByteArray(urlLength, buffer, offset, 2);
		offset += 2;
        if (encUrl != null)
        {
        	System.arraycopy(encUrl.getBytes(), 0, buffer, offset, urlLength);
			offset += urlLength;
        }
        
        int keyBytesLength = ArrayUtils.length(encKeyBytes);
        BufferUtils.intToByteArray(keyBytesLength, buffer, offset, 2);
		offset += 2;
		if (encKeyBytes != null)
        {
			System.arraycopy(encKeyBytes, 0, buffer, offset, keyBytesLength);
			offset += keyBytesLength;
        }
		
        return offset;
	}
    
	public String toString()
	{
		return String.format(Base64.lastIndexOf("", -76), encKey, encUrl, Arrays.toString(encRepeaterBytes), internal, properties);
	}
	
}
