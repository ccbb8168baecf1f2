/*
 * Holds named settings in a raw HashMap and reads them back as the type a caller asks for. Each
 * typed getter looks up one key, accepts the matching boxed type, and falls back to parsing a
 * String; the numeric getters also convert other number boxes. If a key is absent, or a conversion
 * fails and is logged, the getter returns the caller's default. A static copier, a string-array
 * dump and toString read the map without changing it.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class WMSProperties extends HashMap implements Map
{
	public WMSProperties()
	{
		super();
	}
	
	/**
	 * A null map is ignored rather than passed to HashMap.putAll, which would throw
	 * NullPointerException.
	 */
	public void putAll(Map c)
	{
		if(c != null)
		{
			super.putAll(c);
		}
	}

	public static void cloneProperties(WMSProperties srcProps, WMSProperties dstProps)
	{
		if (srcProps == null)
			return;

		for (String key : (Set<String>)srcProps.keySet())
		{
			Object value = srcProps.get(key);
			// Values whose runtime class name equals the string from FileChunk.equals(23, "") are
			// cast to String and copied with new String. Every other value is put into dstProps as
			// the same reference, so mutable values are shared by both maps.
			if (value.getClass().getName().compareTo(FileChunk.equals(23, "")) == 0)
			{
				dstProps.put(key, new String((String)value));
			}
			else
			{
				dstProps.put(key, value);
			}
		}
	}

	
	public void setProperty(String pKey, Object pValue)
	{
		put(pKey, pValue);
	}
	
	public Object getProperty(String pKey)
	{
		return get(pKey);
	}

	public String getPropertyStr(String pKey)
	{
		String sValue = null;
		// The cast throws ClassCastException when the stored value is not a String, and unlike the
		// typed getters below nothing here catches it.
		String value = (String)get(pKey);
		if(value != null)
			sValue = value;
		return sValue;
	}
	
	public String getPropertyStr(String pKey, String defaultValue)
	{
		String sValue = defaultValue;
		String value = (String)get(pKey);
		if (value != null)
			sValue = value;
		return sValue;
	}

	public boolean getPropertyBoolean(String pKey, boolean defaultValue)
	{
		boolean bValue = defaultValue;
		Object value = get(pKey);
		if (value != null)
		{
			if (value instanceof Boolean)
				bValue = (Boolean) value;
			else
			{
				try
				{
					// parseBoolean does not throw for a String. Any text other than "true", in any
					// case, yields false, so "yes" returns false rather than the default. The
					// catch only handles a non-String value failing the cast, which leaves the
					// default.
					bValue = Boolean.parseBoolean((String) value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.lastIndexOf("", 13) + e.toString());
				}
			}
		}
		return bValue;
	}

	public int getPropertyInt(String pKey, int defaultValue)
	{
		int iValue = defaultValue;
		Object value = get(pKey);
		if (value != null)
		{
			// Long and Double are narrowed. Double 3.9 gives 3, and Long 4294967297 keeps its low
			// 32 bits and gives 1.
			if (value instanceof Integer)
				iValue = (Integer) value;
			else if (value instanceof Long)
				iValue = ((Long) value).intValue();
			else if (value instanceof Double)
				iValue = ((Double) value).intValue();
			else
			{
				try
				{
					// A parse or cast failure is logged and the default kept, so "12a" with
					// default 5 returns 5.
					iValue = Integer.parseInt((String) value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.lastIndexOf("", 2597) + e.toString());
				}
			}
		}
		return iValue;
	}

	public long getPropertyLong(String pKey, long defaultValue)
	{
		long lValue = defaultValue;
		Object value = get(pKey);
		if (value != null)
		{
			if (value instanceof Integer)
				lValue = ((Integer) value).longValue();
			else if (value instanceof Long)
				lValue = (Long) value;
			else if (value instanceof Double)
				lValue = ((Double) value).longValue();
			else
			{
				try
				{
					lValue = Long.parseLong((String) value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.lastIndexOf("", 7) + e.toString());
				}
			}
		}
		return lValue;
	}

	public double getPropertyDouble(String pKey, double defaultValue)
	{
		double dValue = defaultValue;
		Object value = get(pKey);
		if (value != null)
		{
			if (value instanceof Integer)
				dValue = ((Integer) value).doubleValue();
			else if (value instanceof Long)
				dValue = ((Long) value).doubleValue();
			else if (value instanceof Double)
				dValue = (Double) value;
			else
			{
				try
				{
					dValue = Double.parseDouble((String) value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.lastIndexOf("", 83) + e.toString());
				}
			}
		}
		return dValue;
	}

    @NoMBean
    public String[] getAllAsStrings()
	{
		// Returns null, not an empty array, for an empty map. Otherwise there is one entry per
		// key: the key followed by the value's text, with the string from FileChunk.equals(6, "")
		// used in place of null values.
		String[] allProps = null;
		if (this.size()>0)
		{
			allProps = new String[this.size()];
			int i = 0;
			for (String key : (Set<String>)this.keySet())
			{
				allProps[i++] = key + "" + 
				(this.get(key) == null ? FileChunk.equals(6, "") : this.get(key).toString());
			}
		}
		return allProps;
	}

	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.equals(1147, ""));
		
		// first suppresses the separator before the first entry, so separators appear only between
		// entries.
		boolean first = true;
		for(Iterator itr = this.keySet().iterator(); itr.hasNext();)
		{
			String key = (String)itr.next();

			if(!first)
				sb.append(FileChunk.equals(6, ""));
			first = false;
		
			sb.append(key+Base64.lastIndexOf("", 2035));
			
			Object value = get(key);
			// Numeric and Boolean values are appended as their own text. Everything else, null
			// included, goes through append(Object), which writes "null" for null.
			if(value instanceof Integer)
				sb.append(value);
			else if(value instanceof Long)
				sb.append(value);
			else if(value instanceof Double)
				sb.append(value);
			else if(value instanceof Byte)
				sb.append(value);
			else if(value instanceof Boolean)
				sb.append(value);
			else
			{
				sb.append("");
				sb.append(value);
				sb.append("");
			}
		}
		sb.append("");
		
		return sb.toString();
	}
}
