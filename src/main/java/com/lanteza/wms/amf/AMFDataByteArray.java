/*
 * Wraps a byte array as an AMF3 ByteArray value. Writing always uses AMF3: from an AMF0 context it
 * emits the switch marker and moves the context to AMF3 for this one value. Reading delegates to
 * AMFData.deserializeInnerObject and takes the bytes only when the result is a byte array.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/**
 * An AMF3 ByteArray. In an AMF0 run it is written behind the AMF3 marker.
 */
public class AMFDataByteArray extends AMFData
{
	private byte[] value = new byte[0];

	public AMFDataByteArray(byte[] value)
	{
		this.type = TYPE_BYTEARRAY;
		// The given array is held as is, and the empty default is only a starting value.
		this.value = value;
	}

	@Override
	public Object getValue()
	{
		return value;
	}

	@Override
	public void deserialize(ByteBuffer buff, AMFDataContextDeserialize ctx)
	{
		// A whole marked value is read, and if it is not a byte array the current bytes stay
		// unchanged.
		AMFData data = AMFData.deserializeInnerObject(buff, ctx);
		if (data instanceof AMFDataByteArray)
			this.value = ((AMFDataByteArray)data).value;
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize ctx)
	{
		try
		{
			boolean amf0 = ctx.isAMF0();
			if (amf0)
			{
				out.write(TYPE_AMF3_SWITCH);
				// Entering AMF3 clears the context's AMF3 tables, so references here reach only
				// values inside this switched value.
				ctx.setObjectEncoding(3);
			}
			out.write(12);
			int objRef = ctx.getObjectReference(this);
			if (objRef >= 0)
				AMF3Utils.serializeInt(out, objRef << 1);
			else
			{
				// For example, 4 bytes give a length header of (4 << 1) | 1 = 9, followed by the
				// raw bytes.
				AMF3Utils.serializeInt(out, (value.length << 1) | 0x01);
				out.write(value);
			}
			// The context returns to AMF0 for the values that follow.
			if (amf0)
				ctx.setObjectEncoding(0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("AMFDataByteArray.serialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		return "{ByteArray[]: " + value.length + "}";
	}
}
