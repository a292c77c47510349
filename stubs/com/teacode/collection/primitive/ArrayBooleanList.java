/*
 * Stand-in for the outside library com.teacode (primitive collections): only the members this code calls.
 */
package com.teacode.collection.primitive;

import java.util.Arrays;

import com.teacode.collection.primitive.process.BooleanProcessor;

/** BooleanList on a growing array. */
class ArrayBooleanList implements BooleanList {
	private boolean[] data;
	private int size;

	ArrayBooleanList(int capacity) {data = new boolean[Math.max(capacity, 1)];}

	public void add(boolean value) {insert(size, value);}
	public void insert(int index, boolean value) {
		if (index < 0 || index > size) throw new IndexOutOfBoundsException(String.valueOf(index));
		if (size == data.length) data = Arrays.copyOf(data, size * 2);
		System.arraycopy(data, index, data, index + 1, size - index);
		data[index] = value;
		size++;
	}
	public boolean get(int index) {
		if (index >= size) throw new IndexOutOfBoundsException(String.valueOf(index));
		return data[index];
	}
	public void removeIndex(int index) {
		if (index < 0 || index >= size) throw new IndexOutOfBoundsException(String.valueOf(index));
		System.arraycopy(data, index + 1, data, index, --size - index);
	}
	public int indexOf(int from, boolean value) {
		for (int i = from; i < size; i++)
			if (data[i] == value) return i;
		return -1;
	}
	public int size() {return size;}
	public boolean isEmpty() {return size == 0;}
	public boolean forEach(BooleanProcessor processor) {
		for (int i = 0; i < size; i++)
			if (!processor.process(data[i])) return false;
		return true;
	}
}
