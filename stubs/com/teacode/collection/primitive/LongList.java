/*
 * Stand-in for the outside library com.teacode (primitive collections): only the members this code calls.
 */
package com.teacode.collection.primitive;

import com.teacode.collection.primitive.process.LongProcessor;

/** A growable list of longs; see IntList. */
public interface LongList {
	void add(long value);
	void insert(int index, long value);
	long get(int index);
	void removeIndex(int index);
	int indexOf(int from, long value);
	int size();
	boolean isEmpty();
	long[] toArray();
	boolean forEach(LongProcessor processor);
}
