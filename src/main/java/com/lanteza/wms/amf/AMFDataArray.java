/*
 * Holds an ordered list of AMF values and reads or writes it as an AMF0 strict array, or as an
 * AMF3 array with an empty associative part. Elements go through AMFData.deserializeInnerObject
 * and through each element's own serialize, so they share the caller's context and reference
 * tables.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * An AMF strict (dense) array.
 */
public class AMFDataArray extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		this.type = TYPE_ARRAY;
	}

	public AMFDataArray(ByteBuffer buff, AMFDataContextDeserialize ctx)
	{
		this.type = TYPE_ARRAY;
		deserialize(buff, ctx);
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData value)
	{
		items.add(value);
	}

	public AMFData get(int index)
	{
		// An index past the end gives null, while a negative index throws from the list.
		return (index < items.size()) ? items.get(index) : null;
	}

	@Override
	public Object getValue()
	{
		return items;
	}

	@Override
	public void deserialize(ByteBuffer buff, AMFDataContextDeserialize ctx)
	{
		try
		{
			int size;
			if (ctx.isAMF0())
			{
				// The array is registered before its elements, so an element that refers back to
				// this array resolves.
				ctx.addObject(this);
				size = buff.getInt();
			}
			else
			{
				// If AMFData already consumed the marker 9 header, the parked value is taken and
				// the flag cleared; otherwise the header is read here.
				int ref = ctx.isIntData() ? ctx.clearIntData() : AMF3Utils.deserializeInt(buff);
				// The element count is the header shifted right, so header 0x07 gives 3 elements.
				size = ref >> 1;
				ctx.addObject(this);
				// associative part: empty for a dense array
				while (AMF3Utils.deserializeString(buff, ctx).length() > 0)
					AMFData.deserializeInnerObject(buff, ctx);
			}
			// Null results from unreadable elements are kept in place, so indexes stay aligned.
			for (int i = 0; i < size; i++)
				items.add(AMFData.deserializeInnerObject(buff, ctx));
		}
		catch (Exception e)
		{
			// Failures are rethrown here rather than logged, and deserializeInnerObject turns them
			// into a logged null.
			throw new RuntimeException("AMFDataArray.deserialize: " + e.toString(), e);
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize ctx)
	{
		try
		{
			if (ctx.isAMF0())
			{
				out.write(TYPE_ARRAY);
				out.writeInt(items.size());
			}
			else
			{
				out.write(9);
				int objRef = ctx.getObjectReference(this);
				// A repeat of the same instance in this AMF3 run is written as a reference only,
				// with no elements.
				if (objRef >= 0)
				{
					AMF3Utils.serializeInt(out, objRef << 1);
					return;
				}
				// Header is the count shifted left with the inline bit, so 3 elements give 0x07;
				// the empty string then ends the associative part.
				AMF3Utils.serializeInt(out, (items.size() << 1) | 0x01);
				AMF3Utils.serializeZeroLengthString(out);
			}
			for (int i = 0; i < items.size(); i++)
			{
				AMFData item = items.get(i);
				// Null elements are written as AMF null.
				if (item == null)
					item = new AMFDataItem();
				item.serialize(out, ctx);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.serialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		return "{Array[]: " + items + "}";
	}
}
