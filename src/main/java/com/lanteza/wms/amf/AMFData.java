/*
 * Defines the common base of AMF values and the reader that turns bytes into them. Each subclass
 * writes itself to a DataOutputStream and reads itself from a NIO ByteBuffer. It passes a context
 * that holds the current encoding and the reference tables. The convenience overloads create a
 * fresh context, AMF0 unless an encoding is given. deserializeInnerObject reads one marker byte
 * and dispatches to the AMF0 or AMF3 cases. Container classes call it back for each member, so
 * nested values share one context.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Base of the AMF values. The type of a value is its AMF0 marker; AMF3 values
 * are read into the same kinds.
 */
public abstract class AMFData
{
	/**
	 * Marker byte values of AMF0; no reader case takes TYPE_BYTEARRAY as a marker, since it only
	 * tags byte-array values.
	 */
	public static final int TYPE_NUMBER = 0;
	public static final int TYPE_BOOLEAN = 1;
	public static final int TYPE_STRING = 2;
	public static final int TYPE_OBJECT = 3;
	public static final int TYPE_NULL = 5;
	public static final int TYPE_UNDEFINED = 6;
	public static final int TYPE_MIXED_ARRAY = 8;
	public static final int TYPE_OBJECT_END = 9;
	public static final int TYPE_ARRAY = 10;
	public static final int TYPE_DATE = 11;
	public static final int TYPE_LONG_STRING = 12;
	public static final int TYPE_XML = 15;
	public static final int TYPE_TYPED_OBJECT = 16;
	public static final int TYPE_AMF3_SWITCH = 17;
	public static final int TYPE_BYTEARRAY = 35;

	/**
	 * The same markers under a second set of names, with equal values.
	 */
	public static final int DATA_TYPE_NUMBER = TYPE_NUMBER;
	public static final int DATA_TYPE_BOOLEAN = TYPE_BOOLEAN;
	public static final int DATA_TYPE_STRING = TYPE_STRING;
	public static final int DATA_TYPE_OBJECT = TYPE_OBJECT;
	public static final int DATA_TYPE_NULL = TYPE_NULL;
	public static final int DATA_TYPE_UNDEFINED = TYPE_UNDEFINED;
	public static final int DATA_TYPE_MIXED_ARRAY = TYPE_MIXED_ARRAY;
	public static final int DATA_TYPE_ARRAY = TYPE_ARRAY;
	public static final int DATA_TYPE_DATE = TYPE_DATE;
	public static final int DATA_TYPE_XML = TYPE_XML;
	public static final int DATA_TYPE_BYTEARRAY = TYPE_BYTEARRAY;

	/**
	 * Starts as null, and each subclass constructor sets its own kind.
	 */
	protected int type = TYPE_NULL;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public abstract void serialize(DataOutputStream out, AMFDataContextSerialize ctx);

	public abstract void deserialize(ByteBuffer buff, AMFDataContextDeserialize ctx);

	/**
	 * Each call gets a fresh context, so references cannot reach values read by earlier calls.
	 */
	public void deserialize(ByteBuffer buff)
	{
		deserialize(buff, createContextDeserialize());
	}

	public void serialize(DataOutputStream out)
	{
		serialize(out, createContextSerialize(0));
	}

	/**
	 * An objectEncoding of 0 writes AMF0, and any positive value writes AMF3 from the start.
	 */
	public void serialize(DataOutputStream out, int objectEncoding)
	{
		serialize(out, createContextSerialize(objectEncoding));
	}

	public byte[] serialize()
	{
		return serialize(createContextSerialize(0));
	}

	public byte[] serialize(int objectEncoding)
	{
		return serialize(createContextSerialize(objectEncoding));
	}

	/**
	 * AMFDataItem, AMFDataArray, AMFDataObj and AMFDataByteArray log write failures instead of
	 * throwing, so the returned bytes can be cut short.
	 */
	public byte[] serialize(AMFDataContextSerialize ctx)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		serialize(new DataOutputStream(out), ctx);
		return out.toByteArray();
	}

	public static AMFDataContextSerialize createContextSerialize(int objectEncoding)
	{
		return new AMFDataContextSerialize(objectEncoding);
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	/**
	 * Whether a value needs the AMF3 marker when AMF3 is the target encoding:
	 * the complex kinds do, the plain values stay AMF0.
	 */
	public static boolean triggerAMF3Switch(AMFData data)
	{
		// Strings, numbers, booleans, dates, null and undefined fall through to false.
		switch (data.getType())
		{
			case TYPE_OBJECT:
			case TYPE_MIXED_ARRAY:
			case TYPE_ARRAY:
			case TYPE_XML:
			case TYPE_BYTEARRAY:
				return true;
		}
		return false;
	}

	/**
	 * Reads one value, its marker first, in the context's current encoding.
	 */
	public static AMFData deserializeInnerObject(ByteBuffer buff, AMFDataContextDeserialize ctx)
	{
		try
		{
			// The marker is read unsigned and interpreted in AMF3 numbering when the context is
			// already in AMF3 mode, as happens inside a value that follows switch marker 17.
			int marker = buff.get() & 0xFF;
			if (!ctx.isAMF0())
				return deserializeAMF3(marker, buff, ctx);

			switch (marker)
			{
				case TYPE_NUMBER:
					return new AMFDataItem(buff.getDouble());
				case TYPE_BOOLEAN:
					return new AMFDataItem(buff.get() != 0);
				case TYPE_STRING:
					// Short strings carry an unsigned 16-bit byte length, while long strings and
					// XML carry a 32-bit one.
					return new AMFDataItem(AMF3Utils.readUTF8(buff, buff.getShort() & 0xFFFF));
				case TYPE_LONG_STRING:
					return new AMFDataItem(AMF3Utils.readUTF8(buff, buff.getInt()));
				case TYPE_XML:
					return AMFDataItem.createXML(AMF3Utils.readUTF8(buff, buff.getInt()));
				case TYPE_NULL:
					return new AMFDataItem();
				case TYPE_UNDEFINED:
					return AMFDataItem.createUndefined();
				// Marker 7 is a reference: an unsigned 16-bit index into the AMF0 objects added so
				// far, and an index past the table gives null.
				case 7:
					return ctx.getObject(buff.getShort() & 0xFFFF);
				case TYPE_DATE:
				{
					double millis = buff.getDouble();
					// The two bytes after the millisecond count are read and discarded.
					buff.getShort();
					return new AMFDataItem(new Date((long)millis));
				}
				case TYPE_TYPED_OBJECT:
					// The class name is read and dropped, and the body is then read like a plain
					// object, so the result keeps no class name.
					AMF3Utils.readUTF8(buff, buff.getShort() & 0xFFFF);
					return new AMFDataObj(buff, ctx);
				case TYPE_OBJECT:
					return new AMFDataObj(buff, ctx);
				case TYPE_MIXED_ARRAY:
					return new AMFDataMixedArray(buff, ctx);
				case TYPE_ARRAY:
					return new AMFDataArray(buff, ctx);
				case TYPE_AMF3_SWITCH:
				{
					// The switch covers just the one value that follows. Entering AMF3 clears the
					// AMF3 tables, and the nested call catches its own failures, so the reset to
					// AMF0 below still runs.
					ctx.setObjectEncoding(3);
					AMFData value = deserializeInnerObject(buff, ctx);
					ctx.setObjectEncoding(0);
					return value;
				}
			}
			// Reached only for markers with no case, and falls through to return null.
			WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserializeInnerObject: unknown AMF0 type: " + marker);
		}
		catch (Exception e)
		{
			// Buffer underflow or any exception from a nested reader, including the one
			// AMFDataArray rethrows, ends here as a logged null.
			WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserializeInnerObject: " + e.toString());
		}
		return null;
	}

	/**
	 * AMF3 numbering differs from AMF0's: here 2 and 3 are false and true, not string and object.
	 */
	private static AMFData deserializeAMF3(int marker, ByteBuffer buff, AMFDataContextDeserialize ctx) throws Exception
	{
		switch (marker)
		{
			case 0:
				return AMFDataItem.createUndefined();
			case 1:
				return new AMFDataItem();
			case 2:
				return new AMFDataItem(false);
			case 3:
				return new AMFDataItem(true);
			case 4:
			{
				int value = AMF3Utils.deserializeInt(buff);
				// Bit 28 is the sign of a 29-bit two's-complement value, so 0x1FFFFFFF becomes
				// 0x1FFFFFFF - 0x20000000 = -1.
				if ((value & 0x10000000) != 0)
					value -= 0x20000000;
				return new AMFDataItem(value);
			}
			case 5:
				return new AMFDataItem(buff.getDouble());
			case 6:
				return new AMFDataItem(AMF3Utils.deserializeString(buff, ctx));
			case 7:
			case 11:
			case 8:
			case 12:
			{
				// For markers 7, 8, 11 and 12, a header with low bit 0 is a reference into the
				// AMF3 object table. Otherwise the bits above it give the byte length, which dates
				// ignore. Markers 7 and 11 both become XML items.
				int ref = AMF3Utils.deserializeInt(buff);
				if ((ref & 0x01) == 0)
					return ctx.getObject(ref >> 1);
				AMFData value;
				if (marker == 8)
				{
					value = new AMFDataItem(new Date((long)buff.getDouble()));
				}
				else if (marker == 12)
				{
					byte[] b = new byte[ref >> 1];
					buff.get(b);
					value = new AMFDataByteArray(b);
				}
				else
					value = AMFDataItem.createXML(AMF3Utils.readUTF8(buff, ref >> 1));
				// Each inline value joins the object table, so later references in the same AMF3
				// run can point to it.
				ctx.addObject(value);
				return value;
			}
			case 9:
			{
				int ref = AMF3Utils.deserializeInt(buff);
				if ((ref & 0x01) == 0)
					return ctx.getObject(ref >> 1);
				// The header is already consumed here, so it is parked in the context for
				// AMFDataArray to take instead of reading it again.
				ctx.setIntData(ref);
				// an empty first key means a dense array only
				if (buff.get(buff.position()) == 0x01)
					return new AMFDataArray(buff, ctx);
				// A non-empty associative part means a mixed array.
				return new AMFDataMixedArray(buff, ctx);
			}
			case 10:
				// The object reads its own header, including the reference and traits bits.
				return new AMFDataObj(buff, ctx);
		}
		WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserializeInnerObject: unknown AMF3 type: " + marker);
		return null;
	}

	public String toString()
	{
		// String.valueOf turns a null value into the text "null".
		return String.valueOf(getValue());
	}
}
