/*
 * Stand-in for the outside library com.teacode (primitive collections): only the members this code calls.
 */
package com.teacode.collection.primitive;

import com.teacode.collection.primitive.process.IntObjectProcessor;
import com.teacode.collection.primitive.process.ObjectProcessor;

/** A hash map from int to objects. */
public interface IntObjectMap<V> {
	/** null when key is absent. */
	V get(int key);
	void put(int key, V value);
	boolean containsKey(int key);
	void removeKey(int key);
	/** A copy of the keys. */
	int[] keys();
	int size();
	boolean isEmpty();
	void clear();
	/** Walks the entries; false as soon as the processor returns false. */
	boolean forEachEntry(IntObjectProcessor<V> processor);
	boolean forEachValue(ObjectProcessor<V> processor);
}
