/*
 * Stand-in for the outside library com.teacode (primitive collections): only the members this code calls.
 */
package com.teacode.collection.primitive;

import com.teacode.collection.primitive.process.IntProcessor;

/** A growable list of ints. */
public interface IntList {
	void add(int value);
	void addAll(int[] values);
	/** Inserts at index, shifting the later elements right. */
	void insert(int index, int value);
	int get(int index);
	void removeIndex(int index);
	/** The first index at or after from holding value, or -1. */
	int indexOf(int from, int value);
	int size();
	boolean isEmpty();
	void clear();
	/** A copy of the elements. */
	int[] toArray();
	/** Walks in order; false as soon as the processor returns false. */
	boolean forEach(IntProcessor processor);
}
