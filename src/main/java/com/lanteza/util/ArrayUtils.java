/*
 * Array length and emptiness checks that treat a null array as length 0.
 */
package com.lanteza.util;

public class ArrayUtils
{
	public static int length(byte[] array)
	{
		return (array == null) ? 0 : array.length;
	}

	public static boolean isEmpty(byte[] array)
	{
		return length(array) == 0;
	}

	public static boolean isEmpty(Object[] array)
	{
		return (array == null || array.length == 0);
	}
}
