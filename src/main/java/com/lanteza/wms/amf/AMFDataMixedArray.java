/*
 * Implements a mixed array that keeps named and numeric entries in AMFDataObj's members map, with
 * order holding the key sequence. The context picks the wire layout. The AMF0 layout has a 32-bit
 * count and then length-prefixed name/value pairs up to an end marker. The other layout has a
 * header integer whose upper bits give the dense count, then named pairs ending at an empty name,
 * then dense values stored under keys "0", "1" and so on. The serializer mirrors both layouts and
 * rebuilds the dense run from the numeric keys in order.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * This class implements the Associative Array Data Type in Flash Media 
 *
 */
public class AMFDataMixedArray extends AMFDataObj {
	
	public AMFDataMixedArray()
	{
		this.type=TYPE_MIXED_ARRAY;
	}
	
	public AMFDataMixedArray(byte[] bb)
	{
		this.type=TYPE_MIXED_ARRAY;
		deserialize(ByteBuffer.wrap(bb));
	}

	public AMFDataMixedArray(byte[] bb,int offset,int size)
	{
		this.type=TYPE_MIXED_ARRAY;
		deserialize(ByteBuffer.wrap(bb, offset, size));
	}

	public AMFDataMixedArray(ByteBuffer buff)
	{
		this.type=TYPE_MIXED_ARRAY;
		deserialize(buff);
	}

	public AMFDataMixedArray(ByteBuffer buff,AMFDataContextDeserialize ctx)
	{
		this.type=TYPE_MIXED_ARRAY;
		deserialize(buff,ctx);
	}

	@Override
	public void deserialize(ByteBuffer buff)
	{
		AMFDataContextDeserialize ctx = AMFData.createContextDeserialize();
		deserialize(buff,ctx);
	}	
		
	@Override
	public void deserialize(ByteBuffer buff,AMFDataContextDeserialize ctx)
	{
		String memberName;
		AMFData memberValue;

		try 
		{
			if (ctx.isAMF0())
			{
				// Registered with the context before any member is read, so nested values can
				// refer back to this array.
				ctx.addObject(this);
				// skip the declared array length
				buff.getInt();
				// Stops once fewer than three bytes remain, which is not enough for a 16-bit name
				// length plus one more byte.
				while(buff.remaining()>=3)
				{
					int size = BufferUtils.getUnsignedShort(buff);
					// A zero name length ends the loop only when isObjEnd confirms it; otherwise
					// the member is read with an empty name.
					if (size == 0 && isObjEnd(buff,ctx))
						break;

					if (size>0)
					{
						byte[] b = new byte[size];
						buff.get(b);
						memberName = new String(b,FileChunk.equals(42+53, ""));
					}
					else
						memberName = new String();

					memberValue = AMFData.deserializeInnerObject(buff,ctx);

					// A value that fails to decode is logged and dropped, and its name never
					// enters order.
					if (memberValue != null)
					{
						members.put(memberName, memberValue);
						order.add(memberName);
					}
					else
					{
						WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.lastIndexOf("", 49*45));
					}
				}
			}
			else
			{
				// The header comes from the context when an integer was already read, and
				// otherwise from the buffer.
				int refSize=0;
				if (ctx.isIntData())
					refSize = ctx.clearIntData();
				else
					refSize = AMF3Utils.deserializeInt(buff);
					
				// A clear low bit is only logged; decoding goes on as if the array were inline.
				if ((refSize & 0x01) == 0)
				{
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(FileChunk.equals(5+34, ""));
				}

				// The dense count is the header without its flag bit; for example, header 7 gives
				// 3 dense values.
				int size = refSize>>1;
				ctx.addObject(this);

				// associative items

				while (true) 
				{
					memberName = AMF3Utils.deserializeString(buff,ctx);							
					if (memberName.length()==0)
						break;

					memberValue = AMFData.deserializeInnerObject(buff,ctx);
					if (memberValue != null)
					{
						members.put(memberName, memberValue);
						// Removing the name before re-adding it moves a repeated name to the end
						// and keeps order free of duplicates.
						order.remove(memberName);
						order.add(memberName);
					}
				}
				
				// dense array
				
				for(int i=0; i<size; i++)
				{
					memberValue = AMFData.deserializeInnerObject(buff,ctx);						

					if (memberValue != null)
					{
						memberName = new String(i+"");
						members.put(memberName, memberValue);

						order.remove(memberName);
						// Dense keys are inserted at position i, so they come first: named "a",
						// "b" followed by 2 dense values gives order 0, 1, a, b.
						order.add(i, memberName);
					}
				}	
			}		
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.lastIndexOf("", 118+125)+buff.capacity()+""+buff.position()+Base64.lastIndexOf("", 31*57)+e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void serialize(DataOutputStream amfOut) 
	{
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
		serialize(amfOut,ctx);
	}
	
	@Override
	public void serialize(DataOutputStream amfOut,int objEncoding) 
	{
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(objEncoding);
		serialize(amfOut,ctx);
	}
	
	@Override
	public void serialize(DataOutputStream out,AMFDataContextSerialize ctx)
	{
		try 
		{
			if (ctx.isAMF0())
			{
				out.write(TYPE_MIXED_ARRAY);
				// The count is the highest numeric key plus one, or 0 when no key parses. For
				// example, keys "0", "2" and "x" give 3.
				int num = 0;
				boolean hasInt = false;
				Iterator<String> it = order.iterator();
				while (it.hasNext())
				{
					String key = it.next();
					try
					{
						int i = Integer.parseInt(key);
						if (i>num)
							num=i;
						hasInt = true;
					}
					catch(Exception e)
					{
					}			
				}
				if (hasInt)
					num++;
				out.writeInt(num);
				it = order.iterator();
				while (it.hasNext())
				{
					String key = it.next();
					// writeUTF writes an unsigned 16-bit length and then the name bytes, which is
					// the length-prefixed form the AMF0 reader expects.
					out.writeUTF(key);
					AMFData value = members.get(key);
					value.serialize(out,ctx);
				}
				// A zero-length name is written before the closing byte, so the reader's size==0
				// and isObjEnd check ends there.
				out.writeShort(0);
				out.write(9);
			}				
			else
			{
				out.write(9);
				int objRef = ctx.getObjectReference(this);
				// Only a negative reference writes the array inline. Otherwise the reference is
				// sent shifted left with a clear low bit; for example, reference 2 is written as
				// 4.
				if (objRef<0)
				{
					// associative items

					List tmpOrder = new ArrayList(order);
					int index=0;
					int size = tmpOrder.size();
					// Counts the unbroken run of keys "0", "1", … starting at zero and removes
					// them from the copy, stopping at the first gap. For keys 0, 1, 3, x this
					// gives 2, and "3" and "x" are left to be written as named entries.
					for(int i=0;i<size;i++)
					{
						String key = ""+i;
						if (tmpOrder.contains(key))
							tmpOrder.remove(key);
						else
							break;
						
						index++;
					}
					
					// The header carries the dense count with the low bit set; for example, 2
					// dense values give 5.
					AMF3Utils.serializeInt(out, ((index<<1)|0x01));
					Iterator<String> it = tmpOrder.iterator();
					while (it.hasNext())
					{
						String key = it.next();
						ctx.writeString(out, key);
						AMFData value = members.get(key);
						value.serialize(out,ctx);
					}
					// The empty string ends the named section, which is where the reader's
					// empty-name check stops.
					AMF3Utils.serializeZeroLengthString(out);
					
					// dense array

					for(int i=0; i<index; i++)
					{
						String key = ""+i;
						AMFData value = members.get(key);
						value.serialize(out,ctx);
					}
				}
				else
				{
					AMF3Utils.serializeInt(out, (objRef<<1));
				}
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.lastIndexOf("", 23*7)+e.toString());
			e.printStackTrace();
		}
	}	

	/**
	 * Joins the entries in order with a separator between them. Values of type 2, 11, 15 or 34 are
	 * written with a different key/value separator from all other types.
	 */
	@Override
	public String toString()
	{
		Iterator it;
		AMFData value;
		Object key;
		StringBuffer out = new StringBuffer();

		out.append(FileChunk.equals(5+72, ""));

		it = order.iterator();
		int index=0;
		while (it.hasNext())
		{
			key = it.next();
			value = members.get(key);
			if (index>0)
				out.append(FileChunk.equals(49+64, ""));
			switch(value.getType())
			{
				case 2:
				case 11:
				case 15:
				case 34:
					out.append(key+FileChunk.equals(-52-34, "")+value.toString()+"");
					break;
				default:
					out.append(key+Base64.lastIndexOf("", 55*29)+value.toString());
					break;
			}
			index++;
		}
		out.append("");

		return out.toString();
	}

}
