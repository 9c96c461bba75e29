package com.lanteza.util;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class CollectionUtils
{
	/**
	 * null counts as empty; size gives 0 for null.
	 */
	public static boolean isEmpty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map)
	{
		return map == null || map.isEmpty();
	}

	public static int size(Collection<?> collection)
	{
		return collection == null ? 0 : collection.size();
	}

	// the greatest key less than or equal to key, or null
	public static <K, V> K floorKey(TreeMap<K, V> map, K key)
	{
		// A null map also gives null.
		return map == null ? null : map.floorKey(key);
	}

	// the value of the greatest key less than or equal to key, or null
	public static <K, V> V floorValue(TreeMap<K, V> map, K key)
	{
		// A null map also gives null.
		Map.Entry<K, V> entry = map == null ? null : map.floorEntry(key);
		return entry == null ? null : entry.getValue();
	}
}
