/*
 * Carries the state of one write: the current encoding, a target encoding set with it at
 * construction, and AMF3 tables that map objects and strings already written to their indexes.
 * Serializers ask getObjectReference before writing a complex value and use writeString for each
 * AMF3 string, so repeats become short references.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * State of one serialization: the current and target object encodings and
 * the AMF3 reference tables.
 */
public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;
	/**
	 * Keyed by identity, so two equal but distinct objects are each written in full, and only the
	 * same instance becomes a reference.
	 */
	private Map<AMFData,Integer> objects = new IdentityHashMap<AMFData,Integer>();
	/**
	 * Strings are keyed by value, so equal strings share one index.
	 */
	private Map<String,Integer> strings = new HashMap<String,Integer>();

	public AMFDataContextSerialize(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		this.targetEncoding = objectEncoding;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		// Entering AMF3 from AMF0 restarts both tables, so indexes start at 0 in each switched
		// run.
		if (this.objectEncoding == 0 && objectEncoding > 0)
		{
			objects.clear();
			strings.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	/**
	 * Index of an object already written in this AMF3 run, or -1 after
	 * adding it to the table.
	 */
	public int getObjectReference(AMFData obj)
	{
		// The first call for an object records the current table size as its index and returns -1,
		// so the caller writes it inline. Later calls return that index: the first object gets 0
		// and the second 1, and a repeat of the first returns 0.
		Integer index = objects.get(obj);
		if (index != null)
			return index.intValue();
		objects.put(obj, new Integer(objects.size()));
		return -1;
	}

	public void writeString(DataOutputStream out, String value) throws IOException
	{
		// Empty strings never enter the table.
		if (value.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(out);
			return;
		}
		Integer index = strings.get(value);
		if (index != null)
		{
			// A reference is the index shifted left with the low bit 0, so index 2 is written as
			// 4.
			AMF3Utils.serializeInt(out, index.intValue() << 1);
			return;
		}
		strings.put(value, new Integer(strings.size()));
		byte[] b = value.getBytes("UTF-8");
		// The header holds the UTF-8 byte length, not the character count, so "é" gives 2 bytes
		// and header 5.
		AMF3Utils.serializeInt(out, (b.length << 1) | 0x01);
		out.write(b);
	}
}
