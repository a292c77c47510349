/*
 * Stand-in for the outside library com.teacode (primitive collections): only the members this code calls.
 */
package com.teacode.collection.primitive.process;

/** Called for each entry; false stops the walk. */
public interface IntObjectProcessor<V> {
	boolean process(int key, V value);
}
