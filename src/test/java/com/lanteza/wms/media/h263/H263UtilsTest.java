package com.lanteza.wms.media.h263;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;

public class H263UtilsTest
{
	/**
	 * A Sorenson Spark picture header turned into a standard H.263 one, as the RFC 2190 packetizer does,
	 * reads back with the frame's size, type and quantizer.
	 */
	@Test
	public void testSparkHeaderToH263AndBack()
	{
		H263Frame spark = new H263Frame();
		spark.width = 176;
		spark.height = 144;
		spark.frameType = 1;
		spark.qscale = 9;
		byte[] sparkHeader = new byte[8];
		H263Utils.encodeSorensonSparkHeader(new BitWriter(sparkHeader), spark);
		byte[] h263Header = new byte[8];
		H263Utils.encodeH263Header(new BitWriter(h263Header), H263Utils.decodeSorensonSparkHeader(new BitReader(sparkHeader)));

		H263Frame frame = H263Utils.decodeH263Header(h263Header, 0);
		assertEquals(2, frame.format);
		assertEquals(176, frame.width);
		assertEquals(144, frame.height);
		assertEquals(1, frame.frameType);
		assertEquals(9, frame.qscale);
	}
}
