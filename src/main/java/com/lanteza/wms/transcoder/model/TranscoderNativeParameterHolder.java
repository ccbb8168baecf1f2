/*
 * Extends a raw setting value with descriptive text and converts between text and typed values.
 * ToParamValue parses a string into a new value that copies this setting's index, type and array
 * length, while dataTypeToString and valueToString render the type and the value back as text.
 * Booleans are stored as longs, 1 and 0.
 */
package com.lanteza.wms.transcoder.model;

/**
 * The description of one native codec setting (name, group, type), and the value the native library reports for it.
 */
public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;

	/**
	 * @return the setting's value parsed from its text by this setting's type, or null if the text doesn't parse
	 */
	public TranscoderNativeParameterValue toParamValue(String value)
	{
		TranscoderNativeParameterValue paramValue = new TranscoderNativeParameterValue();
		paramValue.settingIndex = settingIndex;
		paramValue.dataType = dataType;
		paramValue.dataArrLength = dataArrLength;

		try
		{
			// Null is treated as empty text. Empty text is kept as is for a string setting, but
			// fails to parse as a number, so numeric settings then return null.
			String str = value == null ? "" : value.trim();
			// Array settings are split on commas. String-typed settings are never split, even when
			// they have an array length.
			if (dataArrLength > 0 && dataType != DATATYPE_STRING)
			{
				// Elements missing from the text stay 0, and extra elements are ignored. For
				// example, a long setting of length 3 given "4,5" becomes [4, 5, 0].
				String[] parts = str.split(",");
				if (dataType == DATATYPE_DOUBLE)
					paramValue.doubleArrValue = new double[dataArrLength];
				else
					paramValue.longArrValue = new long[dataArrLength];
				for (int i = 0; i < parts.length && i < dataArrLength; i++)
				{
					if (dataType == DATATYPE_DOUBLE)
						paramValue.doubleArrValue[i] = Double.parseDouble(parts[i].trim());
					else
						paramValue.longArrValue[i] = parseLong(parts[i].trim());
				}
				return paramValue;
			}

			// DATATYPE_UNKNOWN matches no case, so the value comes back with only its index, type
			// and length set.
			switch (dataType)
			{
				case DATATYPE_LONG:
				case DATATYPE_BOOLEAN:
					paramValue.longValue = parseLong(str);
					break;
				case DATATYPE_DOUBLE:
					paramValue.doubleValue = Double.parseDouble(str);
					break;
				case DATATYPE_STRING:
					paramValue.stringValue = str;
					break;
			}
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		return paramValue;
	}

	/**
	 * Accepts true and false in any letter case as 1 and 0, so boolean and numeric settings share
	 * one parser; for example, "TRUE" gives 1.
	 */
	private static long parseLong(String str)
	{
		if (str.equalsIgnoreCase("true"))
			return 1;
		if (str.equalsIgnoreCase("false"))
			return 0;
		return Long.parseLong(str);
	}

	public String dataTypeToString()
	{
		String ret = "unknown";
		switch (dataType)
		{
			case DATATYPE_LONG:
				ret = "long";
				break;
			case DATATYPE_DOUBLE:
				ret = "double";
				break;
			case DATATYPE_STRING:
				ret = "string";
				break;
			case DATATYPE_BOOLEAN:
				ret = "boolean";
				break;
		}
		// For example, a long setting of length 4 shows as long[4].
		if (dataArrLength > 0)
			ret += "[" + dataArrLength + "]";
		return ret;
	}

	public String valueToString()
	{
		// Arrays are checked before the scalar type, so a value that has an array set prints that
		// array.
		if (longArrValue != null)
			return java.util.Arrays.toString(longArrValue);
		if (doubleArrValue != null)
			return java.util.Arrays.toString(doubleArrValue);
		switch (dataType)
		{
			case DATATYPE_DOUBLE:
				return Double.toString(doubleValue);
			case DATATYPE_STRING:
				return stringValue;
			// Prints true for any non-zero long, not only 1.
			case DATATYPE_BOOLEAN:
				return Boolean.toString(longValue != 0);
			// Long and unknown types both print the long value.
			default:
				return Long.toString(longValue);
		}
	}

	public String getVariableName()
	{
		return variableName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public String getDescription()
	{
		return description;
	}
}
