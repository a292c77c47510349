/*
 * Stand-in for the outside library com.teacode (primitive collections): only the members this code calls.
 */
package com.teacode.collection.primitive;

import com.teacode.collection.primitive.process.BooleanProcessor;

/** A growable list of booleans; see IntList. */
public interface BooleanList {
	void add(boolean value);
	void insert(int index, boolean value);
	boolean get(int index);
	void removeIndex(int index);
	int indexOf(int from, boolean value);
	int size();
	boolean isEmpty();
	boolean forEach(BooleanProcessor processor);
}
