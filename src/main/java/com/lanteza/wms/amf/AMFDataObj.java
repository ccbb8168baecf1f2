/*
 * Stores named AMF members in a hash map, plus a key list that fixes their order. It reads and
 * writes them as an AMF0 object or as an AMF3 anonymous dynamic object. Member values are read
 * through AMFData.deserializeInnerObject and written by their own serialize, all with the caller's
 * context. Typed getters return null, 0 or false when a member is missing or is not a scalar item.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An AMF object: named members kept in the order they were set.
 */
public class AMFDataObj extends AMFData
{
	protected Map<String,AMFData> members = new HashMap<String,AMFData>();
	/**
	 * Holds each key of members once, because put adds a key only on first insert and a replaced
	 * value keeps its position.
	 */
	protected List<String> order = new ArrayList<String>();

	public AMFDataObj()
	{
		this.type = TYPE_OBJECT;
	}

	public AMFDataObj(ByteBuffer buff, AMFDataContextDeserialize ctx)
	{
		this.type = TYPE_OBJECT;
		deserialize(buff, ctx);
	}

	public int size()
	{
		return order.size();
	}

	public List<String> getKeys()
	{
		// Returns a copy, so callers cannot change the order.
		return new ArrayList<String>(order);
	}

	public String getKey(int index)
	{
		// An index past the end gives null, while a negative index throws from the list.
		return (index < order.size()) ? order.get(index) : null;
	}

	public boolean containsKey(String name)
	{
		return members.containsKey(name);
	}

	public AMFData get(String name)
	{
		return members.get(name);
	}

	public AMFData get(int index)
	{
		String key = getKey(index);
		return (key == null) ? null : members.get(key);
	}

	public void put(String name, AMFData value)
	{
		if (!members.containsKey(name))
			order.add(name);
		members.put(name, value);
	}

	public void put(String name, String value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, double value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, int value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, long value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, boolean value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, Date value)
	{
		put(name, new AMFDataItem(value));
	}

	private AMFDataItem getItem(String name)
	{
		AMFData data = members.get(name);
		return (data instanceof AMFDataItem) ? (AMFDataItem)data : null;
	}

	public String getString(String name)
	{
		AMFDataItem item = getItem(name);
		// An AMF null or undefined item gives null, not the text "null". Numbers print through
		// AMFDataItem.toString, so 3.0 gives "3".
		return (item == null || item.getValue() == null) ? null : item.toString();
	}

	public int getInt(String name)
	{
		AMFDataItem item = getItem(name);
		// Missing or non-item members give 0, and strings are parsed, so "42" gives 42.
		return (item == null) ? 0 : item.intValue();
	}

	public long getLong(String name)
	{
		AMFDataItem item = getItem(name);
		return (item == null) ? 0 : item.longValue();
	}

	public boolean getBoolean(String name)
	{
		AMFDataItem item = getItem(name);
		return (item == null) ? false : item.booleanValue();
	}

	public AMFDataObj getObject(String name)
	{
		AMFData data = members.get(name);
		return (data instanceof AMFDataObj) ? (AMFDataObj)data : null;
	}

	@Override
	public Object getValue()
	{
		return members;
	}

	/**
	 * After an empty member name: consumes the object end marker when it
	 * follows.
	 */
	protected boolean isObjEnd(ByteBuffer buff, AMFDataContextDeserialize ctx)
	{
		// Peeks without moving the position and consumes only a 9 right after the empty name. An
		// empty name not followed by 9 is read on as a member named "".
		if (buff.hasRemaining() && buff.get(buff.position()) == TYPE_OBJECT_END)
		{
			buff.get();
			return true;
		}
		return false;
	}

	@Override
	public void deserialize(ByteBuffer buff, AMFDataContextDeserialize ctx)
	{
		try
		{
			if (ctx.isAMF0())
			{
				// The object is registered before its members, so a member that refers back to it
				// resolves.
				ctx.addObject(this);
				// The loop needs at least a 2-byte name length and one more byte, and fewer bytes
				// end the object without an end marker.
				while (buff.remaining() >= 3)
				{
					int size = buff.getShort() & 0xFFFF;
					if (size == 0 && isObjEnd(buff, ctx))
						break;
					String memberName = AMF3Utils.readUTF8(buff, size);
					AMFData memberValue = AMFData.deserializeInnerObject(buff, ctx);
					// Members whose value failed to read are skipped.
					if (memberValue != null)
						put(memberName, memberValue);
				}
				return;
			}

			int ref = AMF3Utils.deserializeInt(buff);
			if ((ref & 0x01) == 0)
			{
				// a reference to an object read before: take its members
				AMFData prev = ctx.getObject(ref >> 1);
				if (prev instanceof AMFDataObj)
				{
					// The map and key list are shared, not copied, so a later put on either object
					// shows in both. A reference to a non-object leaves this object empty.
					members = ((AMFDataObj)prev).members;
					order = ((AMFDataObj)prev).order;
				}
				return;
			}

			Object[] traits;
			// With bit 1 clear, the traits are a reference, and ref >> 2 indexes the traits read
			// earlier.
			if ((ref & 0x02) == 0)
				traits = ctx.getTraits(ref >> 2);
			else
			{
				// With inline traits, bit 3 marks a dynamic object and ref >> 4 is the sealed
				// member count. For example, header 0x0B (1011b) is inline and dynamic with 0
				// sealed names.
				boolean dynamic = (ref & 0x08) != 0;
				int count = ref >> 4;
				String className = AMF3Utils.deserializeString(buff, ctx);
				String[] names = new String[count];
				for (int i = 0; i < count; i++)
					names[i] = AMF3Utils.deserializeString(buff, ctx);
				traits = new Object[] { className, Boolean.valueOf(dynamic), names };
				ctx.addTraits(traits);
			}
			// The object is registered after its traits but before any member values, so nested
			// references to it resolve.
			ctx.addObject(this);

			String[] names = (String[])traits[2];
			// Sealed member values come first, with no names, in the order of the traits names.
			for (int i = 0; i < names.length; i++)
			{
				AMFData memberValue = AMFData.deserializeInnerObject(buff, ctx);
				if (memberValue != null)
					put(names[i], memberValue);
			}
			// Dynamic members follow as name and value pairs until an empty name.
			if (((Boolean)traits[1]).booleanValue())
			{
				while (true)
				{
					String memberName = AMF3Utils.deserializeString(buff, ctx);
					if (memberName.length() == 0)
						break;
					AMFData memberValue = AMFData.deserializeInnerObject(buff, ctx);
					if (memberValue != null)
						put(memberName, memberValue);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: " + e.toString());
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize ctx)
	{
		try
		{
			if (ctx.isAMF0())
			{
				out.write(TYPE_OBJECT);
				for (Iterator<String> it = order.iterator(); it.hasNext();)
				{
					String key = it.next();
					byte[] b = key.getBytes("UTF-8");
					out.writeShort(b.length);
					out.write(b);
					// Values are written with the same context, so shared instances and repeated
					// strings become references in AMF3.
					members.get(key).serialize(out, ctx);
				}
				// An empty name plus end marker 9 closes the object.
				out.writeShort(0);
				out.write(TYPE_OBJECT_END);
				return;
			}

			out.write(10);
			// A repeat of the same instance in this AMF3 run is written as a reference only.
			int objRef = ctx.getObjectReference(this);
			if (objRef >= 0)
			{
				AMF3Utils.serializeInt(out, objRef << 1);
				return;
			}
			// inline traits of an anonymous dynamic object with no sealed members
			AMF3Utils.serializeInt(out, 0x0B);
			// The empty class name makes the object anonymous.
			AMF3Utils.serializeZeroLengthString(out);
			for (Iterator<String> it = order.iterator(); it.hasNext();)
			{
				String key = it.next();
				// Member names go through the string table too.
				ctx.writeString(out, key);
				members.get(key).serialize(out, ctx);
			}
			// An empty name ends the dynamic members.
			AMF3Utils.serializeZeroLengthString(out);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.serialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer("{Obj[]: ");
		int index = 0;
		for (Iterator<String> it = order.iterator(); it.hasNext();)
		{
			String key = it.next();
			if (index++ > 0)
				out.append(", ");
			// The concatenation calls each member's toString, so nested objects print recursively.
			out.append(key + ": " + members.get(key));
		}
		out.append("}");
		return out.toString();
	}
}
