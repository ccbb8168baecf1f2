package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;

/**
 * Completes the server side of an encrypted (RTMPE) handshake: puts the
 * server's key into S1 and sets the client's ciphers.
 */
public interface IRTMPTransportSecureHandshakeProvider
{
	public byte getServerHandshakeType(byte handshakeType);

	public void generateServerHandshake(byte[] arrS1, Client client, byte[] arrC1, int offset, int scheme);
}
