package com.lanteza.util;

import static org.junit.Assert.*;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class FasterByteArrayOutputStreamTest
{
	/**
	 * Bytes copied and bytes handed over by reference keep their order across blocks, for the
	 * joined array and the list of buffers the encoder sends; encryption runs over them in order.
	 */
	@Test
	public void testBlocksInOrder()
	{
		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream(4);
		out.write(new byte[]{1, 2, 3, 4, 5, 6}, 0, 6);
		out.write(new byte[]{9, 7, 8}, 1, 2, true);
		out.write(new byte[]{9}, 0, 1, false);
		assertEquals(9, out.size());
		assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9}, out.toByteArray());

		List<ByteBuffer> buffers = out.getBuffers();
		int total = 0;
		for (ByteBuffer buffer : buffers)
			total += buffer.remaining();
		assertEquals(9, total);
		assertEquals(7, buffers.get(2).get());

		final int[] count = new int[1];
		out.encrypt(new IRTMPEncrypt()
		{
			public void setKey(byte[] key, int offset, int len)
			{
			}

			public void encrypt(byte[] buffer, int offset, int len)
			{
				for (int i = offset; i < offset + len; i++)
					buffer[i] += ++count[0];
			}
		}, true);
		assertArrayEquals(new byte[]{2, 4, 6, 8, 10, 12, 14, 16, 18}, out.toByteArray());
		out.reset();
		assertEquals(0, out.toByteArray().length);
	}
}
