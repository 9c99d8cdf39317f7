/*
 * Pairs a HashMap for lookups with an ArrayList that holds each key once and alone fixes the
 * order. Every change must touch both, as put, remove and clear do. Lookups are hash-based, while
 * remove searches the list and so is linear in the size. sortByValue only reorders the list and
 * leaves the map as it is.
 */
package com.vallenor.structure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.ListIterator;

/**
 * A map that keeps its keys in order: insertion order until sortByValue re-orders them. keyAt,
 * valueAt and keys() all follow that order.
 */
public class SortableHashMap<K, V> {

	/**
	 * Orders the values of a map for sortByValue.
	 */
	public static abstract class ValueComparator<V> implements Comparator<V> {
	}

	private HashMap<K, V> map = new HashMap<K, V>();
	private ArrayList<K> keys = new ArrayList<K>();

	public SortableHashMap() {
	}

	/**
	 * Shallow copy in the same order. A null map gives an empty copy.
	 */
	public SortableHashMap(SortableHashMap<K, V> other) {
		if (other != null) {
			map.putAll(other.map);
			keys.addAll(other.keys);
		}
	}

	public V get(Object key) {
		return map.get(key);
	}

	/**
	 * A key already present keeps its place and gets the new value.
	 */
	public V put(K key, V value) {
		// For example, put a, put b, then put a again keeps the order a, b. The returned value is
		// the one replaced, or null.
		if (!map.containsKey(key)) {
			keys.add(key);
		}
		return map.put(key, value);
	}

	public V remove(Object key) {
		// Removal from the list finds the key by equals, as the map does.
		keys.remove(key);
		return map.remove(key);
	}

	/**
	 * Removes the key that the iterator returns next.
	 */
	public V removeObject(ListIterator<K> it) {
		// The iterator only advances; the removal goes through this map, not through the iterator.
		return remove(it.next());
	}

	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	public int size() {
		return keys.size();
	}

	public void clear() {
		map.clear();
		keys.clear();
	}

	public K keyAt(int index) {
		return keys.get(index);
	}

	public V valueAt(int index) {
		// index must be below size(); otherwise the list throws IndexOutOfBoundsException.
		return map.get(keys.get(index));
	}

	/**
	 * A copy of the keys in order.
	 */
	public ArrayList<K> keys() {
		return new ArrayList<K>(keys);
	}

	/**
	 * A copy of the entries in order.
	 */
	public HashMap<K, V> values() {
		// A LinkedHashMap behind the HashMap type, so iterating the result keeps the order.
		LinkedHashMap<K, V> values = new LinkedHashMap<K, V>();
		for (K key : keys) {
			values.put(key, map.get(key));
		}
		return values;
	}

	public void sortByValue(final ValueComparator<V> comparator) {
		// Collections.sort is stable, so keys with equal values keep their current relative order.
		Collections.sort(keys, new Comparator<K>() {
			@Override
			public int compare(K key1, K key2) {
				return comparator.compare(map.get(key1), map.get(key2));
			}
		});
	}
}
