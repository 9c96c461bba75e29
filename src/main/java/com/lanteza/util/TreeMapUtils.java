package com.lanteza.util;

import java.util.TreeMap;

public class TreeMapUtils
{
	// the least key greater than or equal to key, or null
	public static <K, V> K ceilingKey(TreeMap<K, V> map, K key)
	{
		return map.ceilingKey(key);
	}

	// a copy of the entries from fromKey to toKey that stays when the map changes
	public static <K, V> TreeMap<K, V> subMapCopy(TreeMap<K, V> map, K fromKey, boolean fromInclusive, K toKey, boolean toInclusive)
	{
		// A fromKey above toKey makes TreeMap throw IllegalArgumentException.
		return new TreeMap<K, V>(map.subMap(fromKey, fromInclusive, toKey, toInclusive));
	}
}
