package com.lanteza.wms.drm.module.ezdrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.drm.module.LoopbackKeyServer;

import org.junit.Test;

/**
 * EZDRM: the module's constructor is its licence check; behind it, the key request that getPlayReadyLicense makes.
 */
public class ModuleDRMEZDRMTest
{
	/**
	 * With no licence loaded the check fails; the refusal's message is decoded from hidden data, which fails in
	 * turn, so the refusal comes out as that failure and no module is made.
	 */
	@Test(expected = NumberFormatException.class)
	public void testModuleRefusedWithoutLicence() throws Exception
	{
		new ModuleDRMEZDRM();
	}

	/**
	 * The request's HTTP method is hidden text (empty), which the connection refuses, so the request stops before it
	 * is sent: the key server at the given URL (a loopback listener here) gets no connection, and the response has
	 * no status and no key.
	 */
	@Test
	public void testKeyRequestStopsBeforeSending() throws Exception
	{
		try (LoopbackKeyServer keyServer = new LoopbackKeyServer())
		{
			EZDRMKeyResponse response = EZDRMUtils.keyRequest(keyServer.url(), "asset1", "customer1", 2000);
			assertEquals(0, response.code);
			assertNull(response.contentKey);
			assertNull(response.keyId);
			assertEquals(0, EZDRMUtils.pingServer(keyServer.url(), 2000));

			keyServer.assertNoRequest();
		}
	}
}
