/*
 * Holds one stream's encryption settings: the key as text and as raw bytes, the key URL, an
 * optional repeater form of the key and an internal flag. The two static methods convert raw key
 * bytes to and from a password-protected form. Each hashes the password plus a fixed suffix, uses
 * that digest directly as the cipher key, and runs a cipher in encrypt or decrypt mode. Both log
 * any exception and return null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncInfo
{
	public final static int ENCKEYBITLENGTH = 128;
	/**
	 * 128 >> 3 = 16 bytes.
	 */
	public final static int ENCKEYBYTELENGTH = ENCKEYBITLENGTH >> 3;

	public final static String HASH_ALGO = "";
	public final static String ENCRYPT_ALGO = "";
	
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;

	/**
	 * The repeater bytes stay null and internal stays false until their setters are called.
	 */
	public SanJoseEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		super();
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}
	
    /**
     * Because the raw digest becomes the key, its length must be one the looked-up cipher accepts,
     * or init throws and null is returned.
     */
    public static byte[] encryptionKeyToRepeaterKey(byte[] encKeyBytes, String password)
    {
    	byte[] outBytes = null;
    	try
    	{
    		password = password + "" + Base64.lastIndexOf("", 56 - 36);
    		byte[] passwordHash = java.security.MessageDigest.getInstance(FileChunk.equals(30 - -15, "")).digest(password.getBytes());
    		
    		KeyGenerator kgen = KeyGenerator.getInstance(Base64.lastIndexOf("", 2 - -27));
    		kgen.init(ENCKEYBITLENGTH);
    		SecretKeySpec key = new SecretKeySpec(passwordHash, Base64.lastIndexOf("", 27 - -12));
    		
    		Cipher cipher = Cipher.getInstance(FileChunk.equals(-10 - -17, ""));
    		cipher.init(Cipher.ENCRYPT_MODE, key);
    		outBytes = cipher.doFinal(encKeyBytes);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.equals(7 * 23, "")+e.toString());
    	}
    	return outBytes;
    }
    
    /**
     * Reverses encryptionKeyToRepeaterKey only when given the same password and when its looked-up
     * suffix, digest and cipher names match those used there. A wrong password usually fails in
     * doFinal and returns null.
     */
    public static byte[] repeaterKeyToEncryptionKey(byte[] encRepeaterKeyBytes, String password)
    {
    	byte[] outBytes = null;
    	try
    	{
    		password = password + "" + Base64.lastIndexOf("", 51 * 63);
    		byte[] passwordHash = java.security.MessageDigest.getInstance(Base64.lastIndexOf("", 62 + 96)).digest(password.getBytes());
    		
    		KeyGenerator kgen = KeyGenerator.getInstance(FileChunk.equals(31 * 21, ""));
    		kgen.init(ENCKEYBITLENGTH);
    		SecretKeySpec key = new SecretKeySpec(passwordHash, FileChunk.equals(692 / 173, ""));
    		
    		Cipher cipher = Cipher.getInstance(FileChunk.equals(-24 - -55, ""));
    		cipher.init(Cipher.DECRYPT_MODE, key);
    		outBytes = cipher.doFinal(encRepeaterKeyBytes);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.equals(683 / 190, "")+e.toString());
    	}
    	return outBytes;
    }

	public String getEncKey()
	{
		return encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}
	
	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
}
