package com.lanteza.wms.amf;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class AMFDataTest
{
	private static int count(byte[] bytes, byte[] part)
	{
		int n = 0;
		for (int i = 0; i + part.length <= bytes.length; i++)
		{
			if (Arrays.equals(Arrays.copyOfRange(bytes, i, i + part.length), part))
				n++;
		}
		return n;
	}

	/**
	 * AMF0: each kind written with its marker and read back by the list the
	 * server reads commands with.
	 */
	@Test
	public void testAMF0RoundTrip()
	{
		AMFDataList list = new AMFDataList();
		list.add("play");
		list.add(1.5);
		list.add(true);
		list.add(new AMFDataItem());
		list.add(new Date(1234567890000L));
		AMFDataObj obj = new AMFDataObj();
		obj.put("a", "x");
		obj.put("n", 3);
		list.add(obj);
		AMFDataArray array = new AMFDataArray();
		array.add(new AMFDataItem(1));
		array.add(new AMFDataItem("two"));
		list.add(array);

		byte[] bytes = list.serialize();
		assertArrayEquals(new byte[] { 2, 0, 4, 'p', 'l', 'a', 'y', 0, 0x3F, (byte)0xF8, 0, 0, 0, 0, 0, 0, 1, 1, 5 }, Arrays.copyOf(bytes, 19));

		AMFDataList read = new AMFDataList(bytes);
		assertEquals(7, read.size());
		assertEquals("play", read.getString(0));
		assertEquals(1.5, read.getDouble(1), 0);
		assertTrue(read.getBoolean(2));
		assertEquals(AMFData.TYPE_NULL, read.getType(3));
		assertEquals(new Date(1234567890000L), read.getDate(4));
		AMFDataObj readObj = read.getObject(5);
		assertEquals("x", readObj.getString("a"));
		assertEquals(3, readObj.getInt("n"));
		assertEquals(Arrays.asList("a", "n"), readObj.getKeys());
		AMFDataArray readArray = (AMFDataArray)read.get(6);
		assertEquals(2, readArray.size());
		assertEquals("two", readArray.get(1).toString());
	}

	/**
	 * AMF3 as a client with objectEncoding 3 gets it: complex values behind
	 * the switch marker, strings written once then referenced, integers as
	 * U29, and the ByteArray and ECMA array kinds.
	 */
	@Test
	public void testAMF3RoundTrip()
	{
		AMFDataList list = new AMFDataList();
		list.add("onStatus");
		AMFDataObj obj = new AMFDataObj();
		obj.put("code", "repeated");
		obj.put("level", "repeated");
		obj.put("count", 7);
		obj.put("big", 536870912.0);
		obj.put("neg", -1);
		list.add(obj);
		list.add(new AMFDataByteArray(new byte[] { 1, 2, 3 }));
		AMFDataMixedArray mixed = new AMFDataMixedArray();
		mixed.put("0", "first");
		mixed.put("1", "second");
		mixed.put("key", true);
		list.add(mixed);

		AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
		ctx.setTargetEncoding(3);
		byte[] bytes = list.serialize(ctx, null);

		// the string stays AMF0, the object goes behind the AMF3 marker as an anonymous dynamic object
		assertArrayEquals(new byte[] { 0x11, 0x0A, 0x0B, 0x01 }, Arrays.copyOfRange(bytes, 11, 15));
		assertEquals(1, count(bytes, "repeated".getBytes()));

		AMFDataList read = new AMFDataList(bytes);
		assertEquals(4, read.size());
		assertEquals("onStatus", read.getString(0));
		AMFDataObj readObj = read.getObject(1);
		assertEquals("repeated", readObj.getString("code"));
		assertEquals("repeated", readObj.getString("level"));
		assertEquals(7, readObj.getInt("count"));
		assertEquals(536870912.0, ((AMFDataItem)readObj.get("big")).doubleValue(), 0);
		assertEquals(-1, readObj.getInt("neg"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[])read.get(2).getValue());
		AMFDataMixedArray readMixed = (AMFDataMixedArray)read.get(3);
		assertEquals("first", readMixed.getString("0"));
		assertEquals("second", readMixed.getString("1"));
		assertTrue(readMixed.getBoolean("key"));
	}

	/**
	 * The AMF3 switch marker holds for the one value behind it: the AMF0
	 * members that follow it are read as AMF0 again.
	 */
	@Test
	public void testAMF3SwitchHoldsForOneValue()
	{
		byte[] bytes = { 3, 0, 1, 'a', 0x11, 4, 5, 0, 1, 'b', 0, 0x40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9 };
		AMFDataObj obj = new AMFDataList(bytes).getObject(0);
		assertEquals(5, obj.getInt("a"));
		assertEquals(2.0, ((AMFDataItem)obj.get("b")).doubleValue(), 0);
	}

	/**
	 * The AMF3 integer takes 1 to 4 bytes by range; numbers out of the 29 bit
	 * range go as doubles.
	 */
	@Test
	public void testAMF3IntegerSizes()
	{
		double[] values = { 0x7F, 0x80, 0x3FFF, 0x4000, 0x1FFFFF, 0x200000, 0x0FFFFFFF, -1, -0x10000000, 0x10000000 };
		int[] sizes = { 2, 3, 3, 4, 4, 5, 5, 5, 5, 9 };
		for (int i = 0; i < values.length; i++)
		{
			byte[] bytes = new AMFDataItem(values[i]).serialize(3);
			assertEquals("size of " + values[i], sizes[i], bytes.length);
			AMFDataContextDeserialize ctx = AMFData.createContextDeserialize();
			ctx.setObjectEncoding(3);
			AMFDataItem read = (AMFDataItem)AMFData.deserializeInnerObject(ByteBuffer.wrap(bytes), ctx);
			assertEquals(values[i], read.doubleValue(), 0);
		}
	}
}
