/*
 * Holds an ordered list of AMFData values tagged TYPE_ARRAY, with no keys. The byte-array and
 * buffer constructors fill it by decoding consecutive inner values until the buffer is used up.
 * The add and set overloads wrap strings, numbers, dates and booleans in AMFDataItem, and the
 * typed getters cast back to AMFDataItem and convert. Serializing writes an optional raw prefix
 * and then each element in turn, with no count or header. Before an element it may write a
 * per-element encoding switch marker, decided from the serialize context.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataList extends AMFData
{
	/**
	 * Raw, untyped list of AMFData elements; getValue hands out this same list rather than a copy,
	 * so changes made through it show up here.
	 */
	private List items = new ArrayList();

	public AMFDataList()
	{
		this.type=TYPE_ARRAY;
	}

	public AMFDataList(byte[] bb)
	{
		this.type=TYPE_ARRAY;
		deserialize(ByteBuffer.wrap(bb));
	}

	public AMFDataList(byte[] bb,int offset,int size)
	{
		this.type=TYPE_ARRAY;
		deserialize(ByteBuffer.wrap(bb, offset, size));
	}

	public AMFDataList(ByteBuffer buff)
	{
		this.type=TYPE_ARRAY;
		deserialize(buff);
	}
	
	public AMFDataList(ByteBuffer buff,AMFDataContextDeserialize ctx)
	{
		this.type=TYPE_ARRAY;
		deserialize(buff,ctx);
	}
	
	/**
	 * An index at or past the end returns null instead of throwing; a negative index is passed
	 * straight to the list.
	 */
	public AMFData remove(int index)
	{
		if (index<items.size())
		{
			return (AMFData)items.remove(index);
		}
		return null;
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData value)
	{
		items.add(value);
	}

	public void add(String value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(double value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(int value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(long value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(Date value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(boolean value)
	{
		items.add(new AMFDataItem(value));
	}

	/**
	 * Inserts and shifts later elements right; the index must lie in 0..size() or the list throws.
	 */
	public void add(int index,AMFData value)
	{
		items.add(index, value);
	}
	
	public void add(int index,String value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index,double value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index,int value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index,long value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index,Date value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index,boolean value)
	{
		items.add(index, new AMFDataItem(value));
	}
	
	/**
	 * Replaces an existing element; unlike get, an out-of-range index is not checked and the list
	 * throws.
	 */
	public void set(int index,AMFData value)
	{
		items.set(index, value);
	}
	
	public void set(int index,String value)
	{
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index,double value)
	{
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index,int value)
	{
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index,long value)
	{
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index,Date value)
	{
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index,boolean value)
	{
		items.set(index, new AMFDataItem(value));
	}

	/**
	 * Returns -1 when the index is past the end or the slot holds null. A negative index throws
	 * inside the try, is logged, and also ends in -1.
	 */
	public int getType(int index)
	{
		try 
		{
			if (index>=items.size())
				return -1;
			
			AMFData item = (AMFData)items.get(index);
			if (item == null)
				return -1;
			return item.getType();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.lastIndexOf("", 42+114)+e.toString());
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Same guard as getType: past-the-end yields null, and other failures are logged and also
	 * yield null.
	 */
	public AMFData get(int index)
	{
		try {
			if (index>=items.size())
				return null;

			return (AMFData)items.get(index);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.lastIndexOf("", -10 - -58)+e.toString());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The cast sits outside get's try block, so an element that is not an AMFDataItem (such as a
	 * nested list or object) throws ClassCastException here. A missing element gives null.
	 */
	public String getString(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.toString();
		return null;
	}

	/**
	 * This and the other numeric getters return 0 when get finds no element, so a stored 0 and a
	 * missing index look the same.
	 */
	public int getInt(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.intValue();
		return 0;
	}

	public long getLong(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.longValue();
		return 0;
	}

	public double getDouble(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.doubleValue();
		return 0;
	}

	public float getFloat(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.floatValue();
		return 0;
	}
	
	public short getShort(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.shortValue();
		return 0;
	}

	public byte getByte(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.byteValue();
		return 0;
	}
	
	public boolean getBoolean(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.booleanValue();
		return false;
	}

	/**
	 * Returns the value only when the element's type is TYPE_DATE; any other existing item gives
	 * null rather than a conversion.
	 */
	public Date getDate(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
		{
			if (item.getType() == TYPE_DATE)
				return (Date)item.getValue();
		}
		return null;
	}

	public AMFDataObj getObject(int index)
	{
		Object obj = get(index);
		return (AMFDataObj)obj;
	}	
	
	/**
	 * A fresh context is created, so object references are resolved only among the values in this
	 * one buffer.
	 */
	@Override
	public void deserialize(ByteBuffer buff)
	{
		AMFDataContextDeserialize ctx = AMFData.createContextDeserialize();
		deserialize(buff,ctx);
	}
	
	@Override
	public void deserialize(ByteBuffer buff,AMFDataContextDeserialize ctx)
	{
		try
		{
			// Reads every remaining byte as a sequence of values. A null result is logged and
			// skipped, so the list can end up shorter than the number of encoded values.
			while (buff.hasRemaining())
			{
				AMFData item = AMFData.deserializeInnerObject(buff,ctx);
				if (item != null)
					items.add(item);
				else
					WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.lastIndexOf("", 759/251));
					
				// Resets to encoding 0 after each element, so a switch read for one element does
				// not carry over to the next; serialize writes its switch per element for the same
				// reason.
				ctx.setObjectEncoding(0);
			}
		} catch(Exception e) {
			// On any failure the loop stops and the elements read so far are kept. The log records
			// the buffer position and limit, and debug mode also dumps the whole backing array.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.lastIndexOf("", 1479/233)+buff.position()+""+buff.limit()+FileChunk.equals(19*27, "")+e.toString());
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
            {
            	WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.lastIndexOf("", 723/166)+DebugUtils.formatBytes(buff.array())+Base64.lastIndexOf("", 313/55));
            	e.printStackTrace();
            }
		}
	}
	
	@Override
	public void serialize(DataOutputStream out)
	{
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
		serialize(out,ctx,null);
	}

	@Override
	public void serialize(DataOutputStream out,int objectEncoding)
	{
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(objectEncoding);
		serialize(out,ctx,null);
	}
	
	@Override
	public void serialize(DataOutputStream out,AMFDataContextSerialize ctx)
	{
		serialize(out, ctx,null);
		
	}
	
	/**
	 * exportBuffer, when given, is written verbatim ahead of the elements.
	 */
	public void serialize(DataOutputStream out,AMFDataContextSerialize ctx,byte[] exportBuffer)
	{
		try
		{
			if (exportBuffer != null)
				out.write(exportBuffer);
			
			// The target is read once. For each element whose current encoding is below the target
			// and that triggerAMF3Switch accepts, a TYPE_AMF3_SWITCH byte is written, the encoding
			// is raised to the target for that element only, and then it is reset to 0.
			int targetEncoding = ctx.getTargetEncoding();
			Iterator it = items.iterator();
			while (it.hasNext())
			{
				AMFData item = (AMFData)it.next();
				// switch to AMF3 encoding for this item when required
				if (ctx.getObjectEncoding()<targetEncoding && triggerAMF3Switch(item))
				{
					out.write(TYPE_AMF3_SWITCH);
					ctx.setObjectEncoding(targetEncoding);
				}
				item.serialize(out,ctx);
				ctx.setObjectEncoding(0);
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.equals(88-3, "")+e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public byte[] serialize()
	{
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
		return serialize(ctx);
	}

	@Override
	public byte[] serialize(int objectEncoding)
	{
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(objectEncoding);
		return serialize(ctx);
	}

	@Override
	public byte[] serialize(AMFDataContextSerialize ctx)
	{
		return serialize(ctx,null);
	}

	/**
	 * Serializes into an in-memory stream and returns its bytes; on a write failure this is
	 * whatever was written before it.
	 */
	public byte[] serialize(AMFDataContextSerialize ctx,byte[] exportBuffer)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		serialize(new DataOutputStream(out),ctx,exportBuffer);
		return out.toByteArray();
	}

	@Override
	public Object getValue()
	{
		return items;
	}

	/**
	 * Produces one line per element, prefixed by its position. Elements of TYPE_OBJECT use a
	 * different separator from all others.
	 */
	@Override
	public String toString()
	{
		Iterator it = items.iterator();
		StringBuffer out = new StringBuffer();
		out.append(Base64.lastIndexOf("", 38+32));
		int index=0;
		while(it.hasNext())
		{
			AMFData item = (AMFData)it.next();
			if (item.getType() == TYPE_OBJECT)
				out.append(""+index+FileChunk.equals(13*33, "")+item.toString()+"\n");
			else
				out.append(""+index+FileChunk.equals(7*9, "")+item.toString()+"\n");
			index++;
		}
		return out.toString();
	}
	
}
