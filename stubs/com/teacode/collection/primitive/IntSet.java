/*
 * Stand-in for the outside library com.teacode (primitive collections): only the members this code calls.
 */
package com.teacode.collection.primitive;

import com.teacode.collection.primitive.process.IntProcessor;

/** A hash set of ints. */
public interface IntSet {
	void add(int value);
	void addAll(int[] values);
	boolean contains(int value);
	/** Does nothing when value is absent. */
	void removeValue(int value);
	/** Keeps only the members found in values. */
	void retainAll(int[] values);
	/** Some member. */
	int getAny();
	int size();
	boolean isEmpty();
	void clear();
	/** A copy of the members, in no order. */
	int[] toArray();
	boolean forEach(IntProcessor processor);
}
