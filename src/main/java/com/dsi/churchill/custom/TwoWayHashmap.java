package com.dsi.churchill.custom;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A map that also finds the key of a value (dropdowns show values and return keys).
 * Entries are kept in key order, so the key-0 "--- Select ---" entry comes first.
 */
public class TwoWayHashmap<K, V>
{
	private TreeMap<K, V> m_mapForward = new TreeMap<K, V>();
	private HashMap<V, K> m_mapBackward = new HashMap<V, K>();

	public void put(K key, V value)
	{
		m_mapForward.put(key, value);
		m_mapBackward.put(value, key);
	}

	public void putAll(TwoWayHashmap<K, V> map)
	{
		for (Map.Entry<K, V> entry : map.m_mapForward.entrySet())
			put(entry.getKey(), entry.getValue());
	}

	public K getKey(V value)
	{
		return m_mapBackward.get(value);
	}

	public Collection<V> values()
	{
		return m_mapForward.values();
	}

	/**
	 * A copy that can be changed without touching the original
	 */
	public static <K, V> TwoWayHashmap<K, V> deepCopyOriginal(TwoWayHashmap<K, V> map)
	{
		TwoWayHashmap<K, V> mapCopy = new TwoWayHashmap<K, V>();
		mapCopy.putAll(map);
		return mapCopy;
	}
}
