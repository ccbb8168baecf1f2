/*
 * Converts plain Java values into AMF data, element by element for an argument array and
 * recursively for maps and lists.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class AMFUtils
{
	public static AMFData[] convertParams(Object[] params)
	{
		// A null array gives null, while a null element inside the array becomes an empty AMF
		// item.
		if (params == null)
			return null;

		AMFData[] ret = new AMFData[params.length];
		for (int i = 0; i < params.length; i++)
			ret[i] = convertParam(params[i]);
		return ret;
	}

	private static AMFData convertParam(Object param)
	{
		if (param == null)
			return new AMFDataItem();
		// Values that are already AMF pass through as they are, so they are not wrapped a second
		// time.
		if (param instanceof AMFData)
			return (AMFData)param;
		if (param instanceof Boolean)
			return new AMFDataItem(((Boolean)param).booleanValue());
		// Integer, Short and Byte become int items and Long becomes a long item. Any other Number,
		// such as Float, Double or BigDecimal, falls through to a double item, so these checks
		// must stay in this order.
		if (param instanceof Integer || param instanceof Short || param instanceof Byte)
			return new AMFDataItem(((Number)param).intValue());
		if (param instanceof Long)
			return new AMFDataItem(((Long)param).longValue());
		if (param instanceof Number)
			return new AMFDataItem(((Number)param).doubleValue());
		if (param instanceof Date)
			return new AMFDataItem((Date)param);
		if (param instanceof Map)
		{
			AMFDataObj obj = new AMFDataObj();
			// Keys become text through String.valueOf, so a null key turns into "null". Each value
			// is converted recursively.
			for (Map.Entry<?, ?> entry : ((Map<?, ?>)param).entrySet())
				obj.put(String.valueOf(entry.getKey()), convertParam(entry.getValue()));
			return obj;
		}
		if (param instanceof List)
		{
			AMFDataArray array = new AMFDataArray();
			for (Object item : (List<?>)param)
				array.add(convertParam(item));
			return array;
		}
		// Any other type is sent as its toString text.
		return new AMFDataItem(param.toString());
	}
}
