/*
 * Holds one scalar AMF value as a boxed Java object with its marker type, and writes it in AMF0 or
 * AMF3 form according to the context. Numbers are stored as Double whichever constructor is used.
 * XML and undefined come from factory methods that reuse the string and null constructors and then
 * change the type. The numeric and boolean accessors convert from whatever the value holds, so a
 * string "12" gives intValue 12.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * A plain AMF value: number, boolean, string, date, xml, null or undefined.
 */
public class AMFDataItem extends AMFData
{
	private Object value = null;

	public AMFDataItem()
	{
		this.type = TYPE_NULL;
	}

	public AMFDataItem(String value)
	{
		// A null string becomes AMF null rather than an empty string.
		this.type = (value == null) ? TYPE_NULL : TYPE_STRING;
		this.value = value;
	}

	public AMFDataItem(double value)
	{
		this.type = TYPE_NUMBER;
		this.value = new Double(value);
	}

	public AMFDataItem(int value)
	{
		// Ints and longs are widened to double, so longs beyond 2^53 lose precision.
		this((double)value);
	}

	public AMFDataItem(long value)
	{
		this((double)value);
	}

	public AMFDataItem(boolean value)
	{
		this.type = TYPE_BOOLEAN;
		this.value = Boolean.valueOf(value);
	}

	public AMFDataItem(Date value)
	{
		this.type = (value == null) ? TYPE_NULL : TYPE_DATE;
		this.value = value;
	}

	public static AMFDataItem createXML(String value)
	{
		// The item is built as a string item and then retagged, so its value is a String.
		AMFDataItem item = new AMFDataItem(value);
		item.type = TYPE_XML;
		return item;
	}

	public static AMFDataItem createUndefined()
	{
		AMFDataItem item = new AMFDataItem();
		item.type = TYPE_UNDEFINED;
		return item;
	}

	@Override
	public Object getValue()
	{
		return value;
	}

	@Override
	public void deserialize(ByteBuffer buff, AMFDataContextDeserialize ctx)
	{
		// A full marked value is read, and a non-item result such as an object, an array or null
		// leaves this item unchanged.
		AMFData data = AMFData.deserializeInnerObject(buff, ctx);
		if (data instanceof AMFDataItem)
		{
			this.type = data.type;
			this.value = ((AMFDataItem)data).value;
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize ctx)
	{
		try
		{
			if (ctx.isAMF0())
				serializeAMF0(out);
			else
				serializeAMF3(out, ctx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.serialize: " + e.toString());
		}
	}

	private void serializeAMF0(DataOutputStream out) throws Exception
	{
		switch (type)
		{
			case TYPE_NUMBER:
				out.write(TYPE_NUMBER);
				out.writeDouble(doubleValue());
				break;
			case TYPE_BOOLEAN:
				out.write(TYPE_BOOLEAN);
				out.write(booleanValue() ? 1 : 0);
				break;
			case TYPE_STRING:
			{
				byte[] b = ((String)value).getBytes("UTF-8");
				// The length is counted in UTF-8 bytes, and over 65535 bytes it needs the
				// long-string marker with a 32-bit length.
				if (b.length > 0xFFFF)
				{
					out.write(TYPE_LONG_STRING);
					out.writeInt(b.length);
				}
				else
				{
					out.write(TYPE_STRING);
					out.writeShort(b.length);
				}
				out.write(b);
				break;
			}
			case TYPE_XML:
			{
				byte[] b = ((String)value).getBytes("UTF-8");
				out.write(TYPE_XML);
				out.writeInt(b.length);
				out.write(b);
				break;
			}
			case TYPE_DATE:
				out.write(TYPE_DATE);
				// Milliseconds since the epoch are written as a double, followed by a zero 16-bit
				// field.
				out.writeDouble(((Date)value).getTime());
				out.writeShort(0);
				break;
			case TYPE_UNDEFINED:
				out.write(TYPE_UNDEFINED);
				break;
			// Null and any other type are written as AMF null.
			default:
				out.write(TYPE_NULL);
				break;
		}
	}

	private void serializeAMF3(DataOutputStream out, AMFDataContextSerialize ctx) throws Exception
	{
		switch (type)
		{
			case TYPE_NUMBER:
			{
				double d = doubleValue();
				// Only whole numbers in [-2^28, 2^28) go out as integers, and negative zero stays
				// a double so its sign survives. For example, 5.0 becomes marker 4 with byte 0x05,
				// while 2.5 and 2^28 become marker 5 with 8 bytes.
				if (d == Math.rint(d) && d >= -0x10000000 && d < 0x10000000 && !(d == 0 && 1 / d < 0))
				{
					out.write(4);
					AMF3Utils.serializeInt(out, (int)d);
				}
				else
				{
					out.write(5);
					out.writeDouble(d);
				}
				break;
			}
			case TYPE_BOOLEAN:
				// AMF3 booleans have no payload, because the marker itself is false (2) or true
				// (3).
				out.write(booleanValue() ? 3 : 2);
				break;
			case TYPE_STRING:
				out.write(6);
				ctx.writeString(out, (String)value);
				break;
			case TYPE_XML:
			{
				out.write(11);
				// XML items and dates take part in object references, keyed by this item's
				// identity.
				int ref = ctx.getObjectReference(this);
				if (ref >= 0)
					AMF3Utils.serializeInt(out, ref << 1);
				else
				{
					byte[] b = ((String)value).getBytes("UTF-8");
					AMF3Utils.serializeInt(out, (b.length << 1) | 0x01);
					out.write(b);
				}
				break;
			}
			case TYPE_DATE:
			{
				out.write(8);
				int ref = ctx.getObjectReference(this);
				if (ref >= 0)
					AMF3Utils.serializeInt(out, ref << 1);
				else
				{
					// Dates have no length, so the inline header is just 1.
					AMF3Utils.serializeInt(out, 0x01);
					out.writeDouble(((Date)value).getTime());
				}
				break;
			}
			case TYPE_UNDEFINED:
				out.write(0);
				break;
			default:
				out.write(1);
				break;
		}
	}

	/**
	 * Numbers convert directly, booleans become 1 or 0, dates become epoch milliseconds and
	 * strings are parsed after trimming. Unparseable strings and null give 0.
	 */
	private double numberValue()
	{
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1 : 0;
		if (value instanceof Date)
			return ((Date)value).getTime();
		if (value instanceof String)
		{
			try
			{
				return Double.parseDouble(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return 0;
	}

	public double doubleValue()
	{
		return numberValue();
	}

	public float floatValue()
	{
		return (float)numberValue();
	}

	public long longValue()
	{
		// The cast from double truncates toward zero and clamps at the limits of long or int.
		return (long)numberValue();
	}

	public int intValue()
	{
		return (int)numberValue();
	}

	public short shortValue()
	{
		// The cast to short (and to byte below) first narrows to int and then drops high bits, so
		// 70000.0 gives 4464.
		return (short)numberValue();
	}

	public byte byteValue()
	{
		return (byte)numberValue();
	}

	public boolean booleanValue()
	{
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		// Only "true" in any case counts for strings, so "1" or "yes" give false.
		if (value instanceof String)
			return ((String)value).equalsIgnoreCase("true");
		// For numbers, dates and null, any non-zero value is true.
		return numberValue() != 0;
	}

	@Override
	public String toString()
	{
		// A null value prints as "undefined" or "null" according to the type.
		if (value == null)
			return (type == TYPE_UNDEFINED) ? "undefined" : "null";
		if (type == TYPE_NUMBER)
		{
			double d = doubleValue();
			// Whole numbers under 10^15 print without a decimal part, so 3.0 prints "3".
			if (d == Math.rint(d) && Math.abs(d) < 1e15)
				return Long.toString((long)d);
		}
		return value.toString();
	}
}
