/*
 * Stand-in for the outside library com.teacode (primitive collections): only the members this code calls.
 */
package com.teacode.collection.primitive;

import java.util.HashMap;

/** LongObjectMap on a HashMap. */
class HashLongObjectMap<V> implements LongObjectMap<V> {
	private final HashMap<Long, V> map;

	HashLongObjectMap(int capacity) {map = new HashMap<Long, V>(capacity);}

	public V get(long key) {return map.get(key);}
	public void put(long key, V value) {map.put(key, value);}
	public void removeKey(long key) {map.remove(key);}
	public long[] keys() {
		final long[] ret = new long[map.size()];
		int n = 0;
		for (long k : map.keySet()) ret[n++] = k;
		return ret;
	}
}
