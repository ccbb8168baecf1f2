package com.lanteza.wms.drm.module.verimatrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import com.lanteza.wms.drm.module.LoopbackKeyServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Verimatrix: the module's constructor is its licence check; behind it, the key requests of its pre-fetch cache
 * and pinger, and the stream name to resource map that its default mapper reads.
 */
public class ModuleDRMVerimatrixTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * With no licence loaded the check fails; the refusal's message is decoded from hidden data, which fails in
	 * turn, so the refusal comes out as that failure and no module is made.
	 */
	@Test(expected = NumberFormatException.class)
	public void testModuleRefusedWithoutLicence() throws Exception
	{
		new ModuleDRMVerimatrix();
	}

	/**
	 * The request URL's scheme and path are hidden text, so the URL made from the key server's host and port has no
	 * scheme and the request stops before it is sent: the server (a loopback listener here) gets no connection, the
	 * response has no status and no key, and the pre-fetch cache would not take it as a good key.
	 */
	@Test
	public void testKeyRequestStopsBeforeSending() throws Exception
	{
		try (LoopbackKeyServer keyServer = new LoopbackKeyServer())
		{
			VerimatrixKeyResponse response = VerimatrixUtils.vermatrixKeyFileRequest(keyServer.host(), keyServer.port(), 2000, false, 1234, "session1", 0);
			assertEquals(0, response.code);
			assertNull(response.key);
			assertNull(response.location);
			assertFalse(response.isGoodKey());
			assertEquals(0, VerimatrixUtils.vermatrixPingServer(keyServer.host(), keyServer.port(), 2000, false).code);

			keyServer.assertNoRequest();
		}
	}

	/**
	 * The map file is read at init and read again when it changes. Every line of it is skipped as a comment (the
	 * comment mark is hidden text), and a resource's fields are named by hidden text too, so no stream maps to a
	 * resource and the module serves no key for it.
	 */
	@Test
	public void testStreamToResourceMapping() throws Exception
	{
		File file = folder.newFile("verimatrix.txt");
		Files.write(file.toPath(), "myStream=[resourceId=1234,positionCount=2]\n".getBytes());
		VerimatrixStreamToResourceMapper mapper = new VerimatrixStreamToResourceMapper();
		mapper.setMapPath(file.getPath());
		mapper.init(null);
		assertFalse(mapper.mapFileChanged());

		assertNull(mapper.streamToResource("myStream"));
		assertEquals(-1, mapper.parseResource("[resourceId=1234,positionCount=2]").resourceId);

		Files.write(file.toPath(), "live=[resourceId=99]\n".getBytes(), StandardOpenOption.APPEND);
		assertTrue(mapper.mapFileChanged());
		assertNull(mapper.streamToResource("live"));
		assertFalse(mapper.mapFileChanged());
	}
}
