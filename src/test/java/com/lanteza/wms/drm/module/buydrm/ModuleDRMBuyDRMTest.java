package com.lanteza.wms.drm.module.buydrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;

import com.lanteza.wms.drm.module.LoopbackKeyServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * BuyDRM: the module's constructor is its licence check; behind it, the stream name map file that the key cache
 * reads, the key request it makes and the reading of the key server's answer.
 */
public class ModuleDRMBuyDRMTest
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
		new ModuleDRMBuyDRM();
	}

	/**
	 * The map files are read once per file and kept; a file that isn't there gives none. Every line of the file is
	 * skipped as a comment (the comment mark is hidden text), so a stream named in it finds no entry: the key cache
	 * answers "no map entry" there and asks no key.
	 */
	@Test
	public void testStreamNameMapFileReadAndMatched() throws Exception
	{
		File file = folder.newFile("streammap.txt");
		Files.write(file.toPath(), "myStream=keyid1\nlive/*=keyid2\n".getBytes());
		BuyDRMStreamNameMapFile mapFile = BuyDRMStreamNameMapFiles.getInstance().getMapFile(file);
		assertNotNull(mapFile);
		assertSame(mapFile, BuyDRMStreamNameMapFiles.getInstance().getMapFile(file));
		assertNull(BuyDRMStreamNameMapFiles.getInstance().getMapFile(new File(folder.getRoot(), "missing.txt")));

		assertNull(mapFile.findMap("myStream"));
		assertNull(mapFile.findMap("live/cam1"));
	}

	/**
	 * The request's HTTP method is hidden text (empty), which the connection refuses, so the key request stops before
	 * it is sent: the key server (a loopback listener here) gets no connection, and the response has no status.
	 */
	@Test
	public void testKeyRequestStopsBeforeSending() throws Exception
	{
		try (LoopbackKeyServer keyServer = new LoopbackKeyServer())
		{
			BuyDRMKeyResponse response = BuyDRMUtils.keyRequestFast(keyServer.url(), "userKey", "serverKey", "media1", "keyId1", "content1", 2000);
			assertEquals(0, response.code);
			assertNull(response.contentKey);
			assertNull(response.errorStr);

			keyServer.assertNoRequest();
		}
	}

	/**
	 * A value of the answer is read between its tags only within its element; one whose end tag lies past the
	 * element's end isn't taken.
	 */
	@Test
	public void testAnswerValueReadWithinItsElement()
	{
		StringBuilder answer = new StringBuilder("<r><a><k> 00ff </k></a><b><k>11</b></k></r>");
		assertEquals("00ff", BuyDRMUtils.fastGetXMLValue(answer, "<a>", "</a>", "<k>", "</k>"));
		assertNull(BuyDRMUtils.fastGetXMLValue(answer, "<b>", "</b>", "<k>", "</k>"));
		assertNull(BuyDRMUtils.fastGetXMLValue(answer, "<c>", "</c>", "<k>", "</k>"));
	}
}
