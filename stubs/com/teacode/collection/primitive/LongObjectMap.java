/*
 * Stand-in for the outside library com.teacode (primitive collections): only the members this code calls.
 */
package com.teacode.collection.primitive;

/** A hash map from long to objects. */
public interface LongObjectMap<V> {
	/** null when key is absent. */
	V get(long key);
	void put(long key, V value);
	void removeKey(long key);
	/** A copy of the keys. */
	long[] keys();
}
