/*
 * Builds the server side of an encrypted RTMP handshake. It writes a fresh Diffie-Hellman public
 * key into the server block arrS1, reads the client's 128-byte key from arrC1, agrees on a shared
 * secret, and installs one RC4 cipher per direction on the client. The two offset helpers choose
 * where each key sits, and the MAC helper turns the secret into cipher keys inside
 * initRc4Handlers. arrS1 is changed in place, so its position bytes must be filled before the
 * call. Failures are logged rather than thrown.
 */
package com.lanteza.wms.transport.security;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.IRTMPTransportSecureHandshakeProvider;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RequestConnectHandshake;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class RTMPTransportSecureHandshakeProvider implements IRTMPTransportSecureHandshakeProvider {
	
    // get digest offset, method 1
    private static int getDigestOffsetScheme1(byte[] arrPayload, int offsetIn) {
        int digestOffset = 0;
        // Sums the four bytes at 1532..1535 as unsigned values, takes the sum mod 632 and adds
        // 772, giving a position from 772 to 1403 relative to offsetIn. For example, bytes 1, 2, 3
        // and 4 sum to 10, which gives 782. A 128-byte key at the highest position ends at 1531,
        // before the bytes read here.
        int offset = ((arrPayload[offsetIn + 1532] & 0xFF) + (arrPayload[offsetIn + 1533] & 0xFF) + (arrPayload[offsetIn + 1534] & 0xFF) + (arrPayload[offsetIn + 1535] & 0xFF)) % 632;
        digestOffset = offset + 772;
        return digestOffset;
    }

    // get digest offset, method 0
    private static int getDigestOffsetScheme0(byte[] arrPayload, int offsetIn) {
        int digestOffset = 0;
    	// Same scheme over bytes 768..771, shifted by 8, giving 8..639. A 128-byte key at 639 ends
    	// at 767, before those bytes.
    	int offset = ((arrPayload[offsetIn + 768] & 0xFF) + (arrPayload[offsetIn + 769] & 0xFF) + (arrPayload[offsetIn + 770] & 0xFF) + (arrPayload[offsetIn + 771] & 0xFF)) % 632;
        digestOffset = offset + 8;
        return digestOffset;
    }
    
    private static byte[] computeHmacSha256(byte message[], byte key[])
    {
        // Stays null when any step below throws, so callers receive null instead of an exception.
        byte[] output = null;        
        try {
        	Mac sha256_HMAC = Mac.getInstance(Base64.lastIndexOf("", 47 - -28));
			sha256_HMAC.init(new SecretKeySpec(key, FileChunk.equals(43 + 116, "")));
			sha256_HMAC.update(message);
			output = sha256_HMAC.doFinal();
        } catch (Exception e) {
        	WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.equals(1193 / 196, "") + e.toString());
        }
    	
        return output;
    }
    
    // initialize RC4 handlers
    private static void initRc4Handlers(Client client, byte[] arrC1, byte[] arrS1, byte[] b2048sharedSecret)
    {
		// initialize RC4 key from b2048sharedSecret        
        try {
	        // incoming stream    
	        byte[] rc4KeyIn = computeHmacSha256(arrS1, b2048sharedSecret);        
	        // The incoming cipher is keyed with the first 16 bytes of the MAC of arrS1 under the
	        // shared secret, and the outgoing one with the MAC of arrC1. In
	        // generateServerHandshake these arguments are the server's and the client's public
	        // keys.
	        IRTMPEncrypt encryptHandlerIn = new RC4();
	        encryptHandlerIn.setKey(rc4KeyIn, 0, 16);
	        client.setRTMPEncryptHandlerIn(encryptHandlerIn);
	        // outgoing stream
	        byte[] rc4KeyOut = computeHmacSha256(arrC1, b2048sharedSecret);
	        IRTMPEncrypt encryptHandlerOut = new RC4();
	        encryptHandlerOut.setKey(rc4KeyOut, 0, 16);
	        // advance the outgoing keystream by 1536 bytes
	        byte[] tmp = new byte[1536];
	        // Encrypting 1536 zero bytes and discarding them moves the outgoing keystream forward
	        // by that much, while the incoming stream starts at its beginning.
	        encryptHandlerOut.encrypt(tmp, 0, tmp.length);
	        client.setRTMPEncryptHandlerOut(encryptHandlerOut);
        }
        catch (Exception e)
        {
        	// Errors are only logged, and a handler not yet set stays unset on the client.
        	WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.equals(1344 / 236, "") + e.toString());
        }        
    }

	@Override
	public byte getServerHandshakeType(byte handshakeType)
	{
    	// Passes the handshake type through unchanged.
    	return handshakeType;
	}	
	
	@Override
	public void generateServerHandshake(
			byte[] arrS1, Client client, byte[] arrC1, int offset, int scheme)
	{
        try {
	   		
	   		// The server position always uses scheme 1 on arrS1 from index 0, whatever scheme the
	   		// client used. The client position is relative to offset.
	   		int digestOffsetServer = getDigestOffsetScheme1(arrS1, 0);
	   		
	   		int digestOffsetClient = 0;
	   		if (scheme > 0)
	   		{	   			
	   			digestOffsetClient = getDigestOffsetScheme1(arrC1, offset); 
	   		}
	   		else
	   		{
		   		digestOffsetClient = getDigestOffsetScheme0(arrC1, offset);			   			
	   		}
	   		
            // generate the server's DH key pair
			DHParameterSpec dhParamSpec = new DHParameterSpec(RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake, 1023);
            // Generates the pair in the pHandshake/gHandshake group, with the 1023-bit private
            // value length set in the spec.
            KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(Base64.lastIndexOf("", 72 + 14));
            keyPairGen.initialize(dhParamSpec);
            KeyPair keyPair = keyPairGen.genKeyPair();

            // fetch public key to assign
            byte[] arrPubKoutner = BufferUtils.decodeHexString(((DHPublicKey)keyPair.getPublic()).getY().toString(16));
	   		       
	   		// When the key bytes are null, arrS1 is left unchanged and no ciphers are installed.
	   		if (arrPubKoutner != null)
	   		{	               
	            if (arrPubKoutner.length < 128)
	            {
	                // left-pad with zeros to 128 bytes
	                byte[] b128 = new byte[128];
	                // Copies into the tail so the numeric value is kept. For example, a 127-byte
	                // key lands at index 1, leaving a zero at index 0.
	                System.arraycopy(arrPubKoutner, 0, b128, 128 - arrPubKoutner.length, arrPubKoutner.length);
	                arrPubKoutner = b128;
	            }   		   		
	   		   		
				System.arraycopy(arrPubKoutner, 0, arrS1, digestOffsetServer, arrPubKoutner.length);

                // read the client's public key, compute the shared key, then init RC4
                int pubKeyInPtr = 0;

                // skip leading zero bytes of the client's public key
                while (arrC1[offset+digestOffsetClient+pubKeyInPtr] == 0)
                {
                    // Counts the leading zero bytes. With two of them, arrPubKeyIn holds the
                    // remaining 126 bytes.
                    pubKeyInPtr++;
                }

                byte[] arrPubKeyIn = new byte[128 - pubKeyInPtr];
                System.arraycopy(arrC1, offset + digestOffsetClient + pubKeyInPtr, arrPubKeyIn, 0, arrPubKeyIn.length);

                // create DH key obj from public key in bytes
                KeyFactory keyFac = KeyFactory.getInstance(FileChunk.equals(-19 - -6, ""));
	 			// Parsing the hex text in radix 16 yields a non-negative value, placed in the same
	 			// group as the server's key.
	 			DHPublicKeySpec pubKeySpecIn = new DHPublicKeySpec(new BigInteger(BufferUtils.encodeHexString(arrPubKeyIn), 16), RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake); 
	 			DHPublicKey dhSharedKeyIn = (DHPublicKey) keyFac.generatePublic(pubKeySpecIn);

                // compute the shared secret
	            KeyAgreement keyAgreement = KeyAgreement.getInstance(Base64.lastIndexOf("", 57 + 15));
	            keyAgreement.init(keyPair.getPrivate());
	            keyAgreement.doPhase(dhSharedKeyIn, true);
	            // The secret combines the server's private key with the client's public key.
	            byte[] b128 = keyAgreement.generateSecret();
	            
	            // recompute if short
	            if (arrPubKeyIn.length != 128)
	            {
	                // Rebuilds the full 128 bytes, zeros included, so the cipher keys are derived
	                // from the client key exactly as it appears in arrC1.
	                arrPubKeyIn = new byte[128];	                
	                System.arraycopy(arrC1, offset + digestOffsetClient, arrPubKeyIn, 0 , arrPubKeyIn.length); 
	            }
	            
                initRc4Handlers(client, arrPubKeyIn, arrPubKoutner, b128);  	   		
	   		}	   		
        }
        catch (Exception ex)
        {
    		// Any failure here is only logged. arrS1 may already hold the server key while the
    		// ciphers remain unset.
    		WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(Base64.lastIndexOf("", -23 - 12) + ex.toString());
        }		
		
	}

}
