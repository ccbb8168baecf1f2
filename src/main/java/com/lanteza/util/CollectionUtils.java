/*
 * Collection checks and TreeMap floor lookups that accept null. A null collection counts as empty,
 * and a null map gives null.
 */
package com.lanteza.util;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class CollectionUtils
{
	public static boolean isEmpty(Collection<?> collection)
	{
		return (collection == null || collection.isEmpty());
	}

	public static int size(Collection<?> collection)
	{
		return (collection == null) ? 0 : collection.size();
	}

	public static <K, V> K floorKey(TreeMap<K, V> map, K key)
	{
		return (map == null) ? null : map.floorKey(key);
	}

	public static <K, V> V floorValue(TreeMap<K, V> map, K key)
	{
		// Gives null both when the map is null and when no key is at or below the given one.
		Map.Entry<K, V> entry = (map == null) ? null : map.floorEntry(key);
		return (entry == null) ? null : entry.getValue();
	}
}
