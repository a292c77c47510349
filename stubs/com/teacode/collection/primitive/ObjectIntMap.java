/*
 * Stand-in for the outside library com.teacode (primitive collections): only the members this code calls.
 */
package com.teacode.collection.primitive;

import com.teacode.collection.primitive.process.ObjectProcessor;

/** A hash map from (non-null) objects to int. */
public interface ObjectIntMap<K> {
	/** null when key is absent. */
	Integer get(K key);
	void put(K key, int value);
	boolean containsKey(K key);
	void removeKey(K key);
	/** Walks the keys; false as soon as the processor returns false. */
	boolean forEachKey(ObjectProcessor<K> processor);
}
