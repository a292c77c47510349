/*
 * Stand-in for the outside library com.teacode (primitive collections): only the members this code calls.
 */
package com.teacode.collection.primitive.process;

/** Called for each element; false stops the walk. */
public interface IntProcessor {
	boolean process(int value);
}
