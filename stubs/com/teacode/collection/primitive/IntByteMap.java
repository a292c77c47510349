/*
 * Stand-in for the outside library com.teacode (primitive collections): only the members this code calls.
 */
package com.teacode.collection.primitive;

/** A hash map from int to byte. */
public interface IntByteMap {
	/** null when key is absent. */
	Byte get(int key);
	void put(int key, byte value);
	void removeKey(int key);
}
