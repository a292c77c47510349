/*
 * Stand-in for the outside library com.teacode (primitive collections): only the members this code calls.
 */
package com.teacode.collection.primitive;

/** A hash map from int to int. */
public interface IntIntMap {
	/** null when key is absent. */
	Integer get(int key);
	void put(int key, int value);
	boolean containsKey(int key);
	void removeKey(int key);
	/** A copy of the keys. */
	int[] keys();
}
