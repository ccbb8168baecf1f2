package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.security.RTMPTransportSecureHandshakeProvider;

import java.math.BigInteger;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The RTMP handshake with digests (HMAC-SHA256 over C1/S1, S2/C2 signed with
 * the peer's digest), the server's S1 and an outgoing client's C1, and the
 * Diffie-Hellman group of the encrypted (RTMPE) kind.
 *
 * Digest schemes as the secure handshake provider counts them: scheme 1 has
 * the digest in the first half (offset from bytes 8..11) and the public key in
 * the second; scheme 0 the other way round (bytes 772..775).
 */
public class RequestConnectHandshake
{
	private static final byte[] keyFill = {
		(byte)0xF0, (byte)0xEE, (byte)0xC2, (byte)0x4A, (byte)0x80, (byte)0x68, (byte)0xBE, (byte)0xE8,
		(byte)0x2E, (byte)0x00, (byte)0xD0, (byte)0xD1, (byte)0x02, (byte)0x9E, (byte)0x7E, (byte)0x57,
		(byte)0x6E, (byte)0xEC, (byte)0x5D, (byte)0x2D, (byte)0x29, (byte)0x80, (byte)0x6F, (byte)0xAB,
		(byte)0x93, (byte)0xB8, (byte)0xE6, (byte)0x36, (byte)0xCF, (byte)0xEB, (byte)0x31, (byte)0xAE };

	// the client's key signs C1 with its first 30 bytes; the server's key signs S1 with its first 36 and S2 with all of it
	private static final byte[] clientKey = concat("Genuine Adobe Flash Player 001".getBytes(), keyFill);
	private static final byte[] serverKey = concat("Genuine Adobe Flash Media Server 001".getBytes(), keyFill);

	public static final BigInteger pHandshake = new BigInteger(
		"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74" +
		"020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437" +
		"4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
		"EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);
	public static final BigInteger gHandshake = BigInteger.valueOf(2);

	public static final byte[] clientHandshakeRTMPFMS3 = createHandshake(new byte[] { 3, 0, 1, 1 }, serverKey, 36);
	public static final byte[] clientHandshakeRTMPFLASH10 = createHandshake(new byte[] { 10, 0, 32, 18 }, clientKey, 30);

	private static IRTMPTransportSecureHandshakeProvider secureHandshakeProvider = new RTMPTransportSecureHandshakeProvider();

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	private static byte[] hmacSha256(byte[] key, int keyLen, byte[] message, int offset, int len)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
			mac.update(message, offset, len);
			return mac.doFinal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error("RequestConnectHandshake.hmacSha256: " + e.toString());
		}
		return new byte[32];
	}

	/**
	 * Where the 32 byte digest lies in a 1536 byte handshake at offset.
	 */
	private static int getDigestOffset(byte[] bytes, int offset, int scheme)
	{
		int base = (scheme > 0) ? 8 : 772;
		int sum = (bytes[offset + base] & 0xFF) + (bytes[offset + base + 1] & 0xFF) + (bytes[offset + base + 2] & 0xFF) + (bytes[offset + base + 3] & 0xFF);
		return (sum % 728) + base + 4;
	}

	/**
	 * The digest of a handshake: HMAC of its bytes less the digest itself.
	 */
	private static byte[] calculateDigest(byte[] bytes, int offset, int digestOffset, byte[] key, int keyLen)
	{
		byte[] message = new byte[1536 - 32];
		System.arraycopy(bytes, offset, message, 0, digestOffset);
		System.arraycopy(bytes, offset + digestOffset + 32, message, digestOffset, 1536 - digestOffset - 32);
		return hmacSha256(key, keyLen, message, 0, message.length);
	}

	private static boolean isDigestValid(byte[] bytes, int offset, int scheme, byte[] key, int keyLen)
	{
		int digestOffset = getDigestOffset(bytes, offset, scheme);
		byte[] digest = calculateDigest(bytes, offset, digestOffset, key, keyLen);
		for (int i = 0; i < 32; i++)
		{
			if (digest[i] != bytes[offset + digestOffset + i])
				return false;
		}
		return true;
	}

	private static void signHandshake(byte[] bytes, int offset, int scheme, byte[] key, int keyLen)
	{
		int digestOffset = getDigestOffset(bytes, offset, scheme);
		byte[] digest = calculateDigest(bytes, offset, digestOffset, key, keyLen);
		System.arraycopy(digest, 0, bytes, offset + digestOffset, 32);
	}

	private static byte[] createHandshake(byte[] version, byte[] key, int keyLen)
	{
		byte[] bytes = new byte[1536];
		Random random = new Random(1536);
		random.nextBytes(bytes);
		for (int i = 0; i < 4; i++)
		{
			bytes[i] = 0;
			bytes[4 + i] = version[i];
		}
		signHandshake(bytes, 0, 1, key, keyLen);
		return bytes;
	}

	/**
	 * The digest scheme of a client's C1: 1 or 0, whichever digest is valid
	 * (1 when neither is).
	 */
	public static int getClientHandshakeLocation(byte[] bytes, int offset)
	{
		if (isDigestValid(bytes, offset, 1, clientKey, 30))
			return 1;
		if (isDigestValid(bytes, offset, 0, clientKey, 30))
			return 0;
		return 1;
	}

	/**
	 * S2: random bytes signed with a key made from the client's digest.
	 */
	public static byte[] generateServerHandshake(byte[] bytes, int offset, int scheme, boolean isRTMPE)
	{
		return signResponse(bytes, offset, scheme, serverKey);
	}

	/**
	 * C2 of an outgoing connection, from S0+S1+S2 at offset-1: signed with a
	 * key made from the server's digest when S1 has a valid one, else S1
	 * echoed.
	 */
	public static byte[] generateClientHandshake(byte[] bytes, int offset)
	{
		for (int scheme = 1; scheme >= 0; scheme--)
		{
			if (isDigestValid(bytes, offset, scheme, serverKey, 36))
				return signResponse(bytes, offset, scheme, clientKey);
		}
		byte[] echo = new byte[1536];
		System.arraycopy(bytes, offset, echo, 0, 1536);
		return echo;
	}

	private static byte[] signResponse(byte[] bytes, int offset, int scheme, byte[] key)
	{
		int digestOffset = getDigestOffset(bytes, offset, scheme);
		byte[] responseKey = hmacSha256(key, key.length, bytes, offset + digestOffset, 32);
		byte[] response = new byte[1536];
		new Random().nextBytes(response);
		byte[] signature = hmacSha256(responseKey, 32, response, 0, 1536 - 32);
		System.arraycopy(signature, 0, response, 1536 - 32, 32);
		return response;
	}

	public static byte getServerHandshakeType(byte handshakeType)
	{
		if (handshakeType == 6 || handshakeType == 8)
			return secureHandshakeProvider.getServerHandshakeType(handshakeType);
		return 3;
	}

	/**
	 * S1 of an encrypted session: the server's S1 with its public key put in
	 * by the secure handshake provider (which sets the client's ciphers), then
	 * signed again.
	 */
	public static byte[] generateServerHandshake(Client client, byte[] bytes, int offset, int scheme, boolean isRTMPE)
	{
		byte[] arrS1 = new byte[1536];
		System.arraycopy(clientHandshakeRTMPFMS3, 0, arrS1, 0, arrS1.length);
		secureHandshakeProvider.generateServerHandshake(arrS1, client, bytes, offset, scheme);
		signHandshake(arrS1, 0, 1, serverKey, 36);
		return arrS1;
	}
}
