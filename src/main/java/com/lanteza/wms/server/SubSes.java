package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes 
{
	public final static int			ENCKEYBITLENGTH = 128;
	/**
	 * 128 bits gives 16 bytes, the prefix of the agreed secret kept as the cipher key.
	 */
	public final static int			ENCKEYBYTELENGTH = ENCKEYBITLENGTH / 8;
	
	/**
	 * Kept across processHeaders calls, so a later cookie with the same name overwrites the
	 * earlier value.
	 */
	private Map<String, String>		cookies = new HashMap<String, String>();
	private String					nonce = null;
	private boolean					authenticated = false;
	private KeyPair					dhKeyPair = null;
	private byte[]					encKey = null;
	private SecretKeySpec			encKeySpec = null;
	private String					serverNonce = null;
	private String					serverRealm = null;
	private String					serialNumber = null;
	private String					macAddress = null;
	private String					wowzaProVersion = null;
	private String					sharedSecret = null;
	private Date                    lastHeaderDate = null;
	private static final SecureRandom	nonceRandom = new SecureRandom();
	
	public Map<String, String> processHeaders(Map<String, List<String>> headers)
	{
		Map<String, String> vals = new HashMap<String, String>();
		
		// A null header map yields an empty result and leaves lastHeaderDate unchanged.
		if (headers == null)
			return vals;
							
		// get date
    	List<String> dates = headers.get(Base64.lastIndexOf("",32 + 20));
    	if (dates != null && dates.size() > 0){
        	String dateStr = dates.get(0);    							    	
    		// Only the first date value is tried; if it does not match the single pattern, the
    		// exception is swallowed and the last good date stays.
    		Date headerDate = null;
            try{
            	headerDate = DateUtils.parseDate(dateStr, new String[]{FileChunk.equals(21 - 36,"")});
            }
            catch(Exception e)
            {
            }
            if (headerDate != null)
            	lastHeaderDate = headerDate;
    	}
    	
		Set<String> keys = headers.keySet();
		for (String key : keys)
		{
			List<String> vs = headers.get(key);
			for (String val : vs)
			{
				// A null key carries the request line, split at its first two spaces: "GET /a
				// HTTP/1.1" gives method GET, uri /a and version HTTP/1.1. A line with fewer than
				// two spaces adds nothing.
				if (key == null)
				{
					int finx = val.indexOf(" ");
					int sinx = val.indexOf(" ", finx+1);
					
					if (finx >= 0 && sinx >= 0)
					{
						String method = val.substring(0, finx);
						String uri = val.substring(finx+1, sinx);
						String httpversion = val.substring(sinx+1);
						
						vals.put(FileChunk.equals(67 + 100,""), method);
						vals.put(Base64.lastIndexOf("",-3 - 51), uri);
						vals.put(FileChunk.equals(768 / 206,""), httpversion);
					}
				}
				else if (key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(11))))
				{
        			String[] cookieParts = val.split(Base64.lastIndexOf("", 23 + 115));
        			// Only the first part of each cookie value is stored; anything after the
        			// separator is dropped.
        			if (cookieParts.length > 0)
        			{
        				int eqsinx = cookieParts[0].indexOf("");
        				String name = cookieParts[0].substring(0, eqsinx).trim();
        				String value = cookieParts[0].substring(eqsinx+1).trim();      				
        				cookies.put(name, value);
        			}
				}
				else if (key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(10))))
				{
					String[] values = HTTPUtils.splitPragmas(val);
					if (values != null)
					{
						for(int i=0; i < values.length; i++)
						{
							String value = values[i];
							int eqsinx = value.indexOf("");
							if (eqsinx >= 0)
							{
								String name = value.substring(0, eqsinx).trim();
								String v = value.substring(eqsinx+1).trim();
								// Leading and trailing quotes are removed independently, so "abc"
								// with both quotes becomes abc, and a value with only a leading
								// quote loses just that one.
								if (v.charAt(0) == '"')						// strip off "
									v = v.substring(1);
								if (v.charAt(v.length()-1) == '"')			// strip off "
									v = v.substring(0, v.length()-1);
								vals.put(name, v);
							}
						}
					}
				}
			}
		}

		return vals;
	}

	public String getValidateResponse(String method, String uri)
	{
		String response = null;
		try 
		{
			// Until calculateEncryptionKey has run, sharedSecret is null, and Java string
			// concatenation puts the text null in its place.
			response = MD5DigestUtils.generateHash(method + "" + sharedSecret + "" + uri);
		} 
		catch (Exception e) 
		{
			System.out.println(Base64.lastIndexOf("", 23 * 27) + e.toString());
		}
		
		return response;
	}
	
	public String generateNonce()
	{
		// Built once per instance from 16 random bytes in hex plus a fixed value, then hashed;
		// later calls return the same nonce, which authorize checks against.
		if (nonce == null)
		{
			byte[] seed = new byte[16];
			nonceRandom.nextBytes(seed);
			nonce = MD5DigestUtils.generateHash(BufferUtils.encodeHexString(seed) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)));
		}
		return nonce;
	}
	
	// generate client response from clients' nonce
	public String getAuhtorizeResponse(String clientNonce, String uri)
	{
		String response = null;
		try 
		{
			response = MD5DigestUtils.generateHash(clientNonce + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(2)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)) + "" + uri);
		} 
		catch (Exception e) 
		{
			System.out.println(FileChunk.equals(17 * 53,"") + e.toString());
		}
		
		return response;
	}
	
	public boolean authorize(String response, String uri)
	{
		try 
		{
			// (generate authentication string)
			String authResponse = getAuhtorizeResponse(this.nonce, uri);
			// The comparison is case-insensitive so hex digests in either letter case match. A
			// null response throws inside the try, leaving authenticated at its previous value.
			authenticated = response.equalsIgnoreCase(authResponse);
		} 
		catch (Exception e) 
		{
			System.out.println(FileChunk.equals(-51 - -16,"") + e.toString());
		}
		
		return authenticated;
	}
	
	public boolean isAuthenticated()
	{
		return authenticated;
	}
		
	public String getCookieValues()
	{
		StringBuffer outStr = new StringBuffer();
		
		Set<String> names = cookies.keySet();
		for(String name : names)
		{
			String val = cookies.get(name);
			// HashMap iteration order is unspecified, so cookies may come out in a different order
			// from how they arrived.
			if (outStr.length() > 0)
				outStr.append(Base64.lastIndexOf("",13 * 59));
			outStr.append(name+""+val);
		}
		
		return(outStr.toString());
	}
	
	public String getDHKey()
	{
		String retval = null;
		try
		{
		    BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
	        BigInteger g=BigInteger.valueOf(2);	        
	        // Uses a prime from a fixed hex value, generator 2 and a private exponent length of
	        // 1023 bits.
	        DHParameterSpec dhval=new DHParameterSpec(p,g,1023);
	        	        
	        KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
	        keyGen.initialize(dhval);
	        
	        // Each call replaces the key pair, so calculateEncryptionKey must receive the peer's
	        // answer to the latest public value returned here.
	        dhKeyPair = keyGen.genKeyPair();
	        DHPublicKey publicKey = (DHPublicKey)dhKeyPair.getPublic();
	        
	        String keystr = BufferUtils.encodeHexString(
				BufferUtils.decodeHexString(publicKey.getY().toString(16)));    
	        retval = keystr;
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.equals(1177 / 181,"") + e.toString());
		}
        return(retval);
	}
	
	public void calculateEncryptionKey(String encKeyStr)
	{
		try 
		{
		    BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
	        BigInteger g=BigInteger.valueOf(2);	        
			
	        KeyFactory keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
	        // The peer value is read as hex and paired with the same prime and generator as
	        // getDHKey. Without a prior getDHKey, dhKeyPair is null and the exception is only
	        // printed.
	        BigInteger peerk = new BigInteger(encKeyStr, 16);
	        DHPublicKeySpec dhPubSpec = new DHPublicKeySpec(peerk, p, g);
	        DHPublicKey dhPublicKey = (DHPublicKey)keyFactory.generatePublic(dhPubSpec);
	        
	        KeyAgreement ka = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			ka.init(dhKeyPair.getPrivate());
			ka.doPhase(dhPublicKey, true);			
		    byte[] secret = ka.generateSecret();
		    // The full secret in hex becomes sharedSecret, but only its first 16 bytes become
		    // encKey.
		    sharedSecret = BufferUtils.encodeHexString(secret);
			this.encKey = new byte[SubSes.ENCKEYBYTELENGTH];
		    System.arraycopy(secret, 0, this.encKey, 0, this.encKey.length);
 
        	KeyGenerator kgen = KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
        	kgen.init(ENCKEYBITLENGTH);
        	
        	encKeySpec = new SecretKeySpec(this.encKey, RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
		} 
		catch (Exception e) 
		{
			System.out.println(FileChunk.equals(57 * 9,"") + e.toString());
		}
	}
	
	
	public byte[] getEncKey()
	{
		return encKey;
	}
	
	public SecretKeySpec getEncKeySpec()
	{
		return encKeySpec;
	}
	
	public byte[] decodeFromStr(String encVal)
	{
		byte[] decoded = null;
		byte[] buff = BufferUtils.decodeHexString(encVal);
		// A null buffer from the hex decoder skips decryption and yields null.
		if (buff != null)
			decoded = decode(buff, 0, buff.length);	
		return decoded;
	}

	public byte[] decode(byte[] buff, int offs, int len)
	{
		// With no key from calculateEncryptionKey, both this and encode return null instead of
		// throwing.
		if (encKeySpec == null)
			return null;
		
		byte[] decoded = null;
		try 
		{
			Cipher decCipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			decCipher.init(Cipher.DECRYPT_MODE, encKeySpec);
			decoded = decCipher.doFinal(buff, offs, len);
		} 
		catch (Exception e) 
		{
			System.out.println(Base64.lastIndexOf("", 365 / 56) + e.toString());
		}
		return decoded;
	}	

	public String encodeToStr(byte[] buff, int offs, int len)  
	{
		String encStr = null;
		byte[] buf = encode(buff,offs,len);
		// A null from encode, caused by a missing key or a cipher failure, gives null here instead
		// of a hex string.
		if (buf != null)
			encStr =  BufferUtils.encodeHexString(buf);
		return encStr;
	}
	
	public byte[] encode(byte[] buff, int offs, int len)  
	{
		if (encKeySpec == null)
			return null;
		
		byte[] encoded = null;
		try 
		{
			Cipher encCipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			encCipher.init(Cipher.ENCRYPT_MODE, encKeySpec);
			encoded = encCipher.doFinal(buff, offs, len);
		} 
		catch (Exception e) 
		{
			System.out.println(FileChunk.equals(-9 - -50,"") + e.toString());
		}
		return encoded;
	}

	public String getServerNonce() 
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce) 
	{
		this.serverNonce = serverNonce;
	}

	public String getServerRealm() 
	{
		return serverRealm;
	}

	public void setServerRealm(String serverRealm) 
	{
		this.serverRealm = serverRealm;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}

	/**
	 * Stays null until processHeaders parses a date header with the expected pattern.
	 */
	public Date getLastHeaderDate()
	{
		return lastHeaderDate;
	}
	
}
