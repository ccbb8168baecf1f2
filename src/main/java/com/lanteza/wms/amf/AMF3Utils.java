/*
 * Encodes and decodes AMF3 29-bit variable-length integers and reads AMF3 strings. After the
 * integer header, a string is either inline UTF-8 bytes or a reference into the deserialize
 * context's string table. The header's low bit chooses between the two, and the remaining bits
 * give the byte length or the table index.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AMF3 variable length integers (U29) and strings.
 */
public class AMF3Utils
{
	public static void serializeInt(DataOutputStream out, int value) throws IOException
	{
		// Only 29 bits fit, so higher bits, including a negative int's sign bits, are dropped: -1
		// is written as 0x1FFFFFFF.
		value &= 0x1FFFFFFF;
		if (value < 0x80)
			out.write(value);
		else if (value < 0x4000)
		{
			// For example, 300 (0x12C) is written as 0x82 (2 with the continuation bit) followed
			// by 0x2C.
			out.write(((value >> 7) & 0x7F) | 0x80);
			out.write(value & 0x7F);
		}
		else if (value < 0x200000)
		{
			out.write(((value >> 14) & 0x7F) | 0x80);
			out.write(((value >> 7) & 0x7F) | 0x80);
			out.write(value & 0x7F);
		}
		else
		{
			// Four-byte form: the first three bytes carry 7 bits each plus the continuation bit,
			// and the last byte carries a full 8 bits.
			out.write(((value >> 22) & 0x7F) | 0x80);
			out.write(((value >> 15) & 0x7F) | 0x80);
			out.write(((value >> 8) & 0x7F) | 0x80);
			out.write(value & 0xFF);
		}
	}

	public static int deserializeInt(ByteBuffer buff)
	{
		int value = 0;
		// Up to three bytes with the high bit set add 7 bits each, and a byte with it clear ends
		// the value: 0x82 0x2C decodes to (2 << 7) | 0x2C = 300.
		for (int i = 0; i < 3; i++)
		{
			int b = buff.get() & 0xFF;
			if ((b & 0x80) == 0)
				return (value << 7) | b;
			value = (value << 7) | (b & 0x7F);
		}
		// A fourth byte, when reached, contributes all 8 of its bits.
		return (value << 8) | (buff.get() & 0xFF);
	}

	public static void serializeZeroLengthString(DataOutputStream out) throws IOException
	{
		out.write(0x01);
	}

	public static String deserializeString(ByteBuffer buff, AMFDataContextDeserialize ctx) throws IOException
	{
		int ref = deserializeInt(buff);
		// A header whose low bit is 0 is a reference, and the bits above it index the strings read
		// earlier.
		if ((ref & 0x01) == 0)
			return ctx.getString(ref >> 1);
		String value = readUTF8(buff, ref >> 1);
		// Empty strings are never added to the table, so reference indexes count only non-empty
		// strings.
		if (value.length() > 0)
			ctx.addString(value);
		return value;
	}

	static String readUTF8(ByteBuffer buff, int len) throws IOException
	{
		byte[] b = new byte[len];
		buff.get(b);
		return new String(b, "UTF-8");
	}
}
