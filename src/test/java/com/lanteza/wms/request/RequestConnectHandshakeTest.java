package com.lanteza.wms.request;

import static org.junit.Assert.*;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class RequestConnectHandshakeTest
{
	// the digest keys of the handshake as the protocol defines them
	private static final byte[] keyFill = {
		(byte)0xF0, (byte)0xEE, (byte)0xC2, (byte)0x4A, (byte)0x80, (byte)0x68, (byte)0xBE, (byte)0xE8,
		(byte)0x2E, (byte)0x00, (byte)0xD0, (byte)0xD1, (byte)0x02, (byte)0x9E, (byte)0x7E, (byte)0x57,
		(byte)0x6E, (byte)0xEC, (byte)0x5D, (byte)0x2D, (byte)0x29, (byte)0x80, (byte)0x6F, (byte)0xAB,
		(byte)0x93, (byte)0xB8, (byte)0xE6, (byte)0x36, (byte)0xCF, (byte)0xEB, (byte)0x31, (byte)0xAE };
	private static final byte[] playerKey = concat("Genuine Adobe Flash Player 001".getBytes(), keyFill);
	private static final byte[] serverKey = concat("Genuine Adobe Flash Media Server 001".getBytes(), keyFill);

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	private static byte[] hmac(byte[] key, int keyLen, byte[] data, int offset, int len) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
		mac.update(data, offset, len);
		return mac.doFinal();
	}

	private static int digestOffset(byte[] b, int offset, int scheme)
	{
		int base = (scheme == 1) ? 8 : 772;
		return ((b[offset + base] & 0xFF) + (b[offset + base + 1] & 0xFF) + (b[offset + base + 2] & 0xFF) + (b[offset + base + 3] & 0xFF)) % 728 + base + 4;
	}

	private static byte[] digest(byte[] b, int offset, int scheme, byte[] key, int keyLen) throws Exception
	{
		int d = digestOffset(b, offset, scheme);
		byte[] msg = concat(Arrays.copyOfRange(b, offset, offset + d), Arrays.copyOfRange(b, offset + d + 32, offset + 1536));
		return hmac(key, keyLen, msg, 0, msg.length);
	}

	private static byte[] storedDigest(byte[] b, int offset, int scheme)
	{
		int d = digestOffset(b, offset, scheme);
		return Arrays.copyOfRange(b, offset + d, offset + d + 32);
	}

	/** whether a response (S2 or C2) is signed with a key made from the peer's digest */
	private static boolean isSignedFor(byte[] response, byte[] peerDigest, byte[] key) throws Exception
	{
		byte[] responseKey = hmac(key, key.length, peerDigest, 0, 32);
		return Arrays.equals(hmac(responseKey, 32, response, 0, 1504), Arrays.copyOfRange(response, 1504, 1536));
	}

	private static byte[] clientC0C1(int scheme) throws Exception
	{
		byte[] c0c1 = new byte[1537];
		new java.util.Random(7).nextBytes(c0c1);
		c0c1[0] = 3;
		c0c1[5] = 9;
		int d = digestOffset(c0c1, 1, scheme);
		System.arraycopy(digest(c0c1, 1, scheme, playerKey, 30), 0, c0c1, 1 + d, 32);
		return c0c1;
	}

	@Test
	public void testRC4()
	{
		byte[] text = "Plaintext".getBytes();
		RC4 rc4 = new RC4();
		rc4.setKey("Key".getBytes(), 0, 3);
		rc4.encrypt(text, 0, 4);
		rc4.encrypt(text, 4, 5);
		assertArrayEquals(new byte[] { (byte)0xBB, (byte)0xF3, 0x16, (byte)0xE8, (byte)0xD9, 0x40, (byte)0xAF, 0x0A, (byte)0xD3 }, text);

		IRTMPEncrypt decrypt = new RC4();
		decrypt.setKey("Key".getBytes(), 0, 3);
		decrypt.encrypt(text, 0, text.length);
		assertEquals("Plaintext", new String(text));
	}

	/**
	 * A player's C1 signed on either scheme is found, and the S2 answering it
	 * is signed with the key made from the player's digest; S1 carries the
	 * server's digest.
	 */
	@Test
	public void testServerAnswersDigestHandshake() throws Exception
	{
		for (int scheme = 0; scheme <= 1; scheme++)
		{
			byte[] c0c1 = clientC0C1(scheme);
			assertEquals(scheme, RequestConnectHandshake.getClientHandshakeLocation(c0c1, 1));
			byte[] s2 = RequestConnectHandshake.generateServerHandshake(c0c1, 1, scheme, false);
			assertEquals(1536, s2.length);
			assertTrue(isSignedFor(s2, storedDigest(c0c1, 1, scheme), serverKey));
		}
		byte[] s1 = RequestConnectHandshake.clientHandshakeRTMPFMS3;
		assertArrayEquals(digest(s1, 0, 1, serverKey, 36), storedDigest(s1, 0, 1));
		assertEquals(3, RequestConnectHandshake.getServerHandshakeType((byte)3));
	}

	/**
	 * The outgoing side: its C1 validates at the server, and its C2 answers a
	 * signed S1 with the digest key, an unsigned one with an echo.
	 */
	@Test
	public void testClientAnswersServerHandshake() throws Exception
	{
		byte[] c0c1 = new byte[1537];
		System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, c0c1, 1, 1536);
		assertArrayEquals(digest(c0c1, 1, 1, playerKey, 30), storedDigest(c0c1, 1, 1));

		byte[] s0s1s2 = new byte[3073];
		System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFMS3, 0, s0s1s2, 1, 1536);
		byte[] c2 = RequestConnectHandshake.generateClientHandshake(s0s1s2, 1);
		assertTrue(isSignedFor(c2, storedDigest(s0s1s2, 1, 1), playerKey));

		byte[] plain = new byte[3073];
		plain[100] = 42;
		assertArrayEquals(Arrays.copyOfRange(plain, 1, 1537), RequestConnectHandshake.generateClientHandshake(plain, 1));
	}

	/**
	 * RTMPE (C0 = 6): the secure provider answers with the client's type; its
	 * key exchange asks the JDK for an algorithm by a hidden name and stops
	 * there, so no ciphers are set on the client. S1 is still signed.
	 */
	@Test
	public void testEncryptedHandshakeStopsAtHiddenAlgorithmName() throws Exception
	{
		byte[] c0c1 = clientC0C1(1);
		c0c1[0] = 6;
		assertEquals(6, RequestConnectHandshake.getServerHandshakeType((byte)6));
		Client client = new Client(VHostSingleton.getInstance("rtmptest", true), 1);
		byte[] s1 = RequestConnectHandshake.generateServerHandshake(client, c0c1, 1, 1, true);
		assertArrayEquals(digest(s1, 0, 1, serverKey, 36), storedDigest(s1, 0, 1));
		assertNull(client.getRTMPEncryptHandlerIn());
		assertNull(client.getRTMPEncryptHandlerOut());
	}
}
