/*
 * Carries the state of one read: the current encoding, separate object reference tables for AMF0
 * and AMF3, the AMF3 string and traits tables, and a one-slot hand-off of an already read header.
 * Readers add each object as they begin it and look up references by index in the table that
 * matches the current encoding.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one deserialization: the current object encoding and the
 * reference tables of AMF0 and AMF3.
 */
public class AMFDataContextDeserialize
{
	private int objectEncoding = 0;
	/**
	 * AMF0 and AMF3 references are counted separately, and each call uses the table that matches
	 * objectEncoding at that moment.
	 */
	private List<AMFData> objects0 = new ArrayList<AMFData>();
	private List<AMFData> objects3 = new ArrayList<AMFData>();
	private List<String> strings = new ArrayList<String>();
	/**
	 * Each traits entry is {class name, Boolean dynamic flag, String[] sealed names}, as built by
	 * AMFDataObj.
	 */
	private List<Object[]> traits = new ArrayList<Object[]>();
	/**
	 * Set by setIntData and consumed once by clearIntData.
	 */
	private boolean intData = false;
	private int intValue = 0;

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		// Only a move from AMF0 into AMF3 clears the AMF3 tables. The AMF0 table is kept, so AMF0
		// references after the switch still count from the same list.
		if (this.objectEncoding == 0 && objectEncoding > 0)
		{
			objects3.clear();
			strings.clear();
			traits.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public void addObject(AMFData obj)
	{
		(isAMF0() ? objects0 : objects3).add(obj);
	}

	public AMFData getObject(int index)
	{
		List<AMFData> objects = isAMF0() ? objects0 : objects3;
		// An out-of-range index gives null here, while getString and getTraits throw.
		return index < objects.size() ? objects.get(index) : null;
	}

	public void addString(String value)
	{
		strings.add(value);
	}

	public String getString(int index)
	{
		return strings.get(index);
	}

	public void addTraits(Object[] value)
	{
		traits.add(value);
	}

	public Object[] getTraits(int index)
	{
		return traits.get(index);
	}

	public boolean isIntData()
	{
		return intData;
	}

	public void setIntData(int value)
	{
		intData = true;
		intValue = value;
	}

	/**
	 * Returns the parked value and drops the flag, so a header is used only once.
	 */
	public int clearIntData()
	{
		intData = false;
		return intValue;
	}
}
