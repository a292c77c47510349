/*
 * Stand-in for the outside library com.teacode (primitive collections): only the members this code calls.
 */
package com.teacode.collection.primitive;

import com.teacode.collection.primitive.process.IntProcessor;

/** IntSet on IntHash. */
class HashIntSet extends IntHash implements IntSet {
	HashIntSet(int capacity) {super(capacity);}

	void newValues(int n) {}
	Object values() {return null;}
	void move(Object src, int from, int to) {}

	public void add(int value) {slot(value);}
	public void addAll(int[] values) {
		for (int v : values) slot(v);
	}
	public boolean contains(int value) {return find(value) >= 0;}
	public void removeValue(int value) {remove(value);}
	public void retainAll(int[] values) {
		final HashIntSet keep = new HashIntSet(values.length);
		keep.addAll(values);
		for (int v : keyArray())
			if (!keep.contains(v)) remove(v);
	}
	public int getAny() {
		for (int i = 0; i < keys.length; i++)
			if (used[i]) return keys[i];
		throw new java.util.NoSuchElementException();
	}
	public void clear() {clearAll();}
	public int[] toArray() {return keyArray();}
	public boolean forEach(IntProcessor processor) {
		for (int i = 0; i < keys.length; i++)
			if (used[i] && !processor.process(keys[i])) return false;
		return true;
	}
}
