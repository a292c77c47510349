/*
 * Stand-in for the outside library com.teacode (primitive collections): only the members this code calls.
 */
package com.teacode.collection.primitive;

import java.util.Arrays;

import com.teacode.collection.primitive.process.LongProcessor;

/** LongList on a growing array. */
class ArrayLongList implements LongList {
	private long[] data;
	private int size;

	ArrayLongList(int capacity) {data = new long[Math.max(capacity, 1)];}

	public void add(long value) {insert(size, value);}
	public void insert(int index, long value) {
		if (index < 0 || index > size) throw new IndexOutOfBoundsException(String.valueOf(index));
		if (size == data.length) data = Arrays.copyOf(data, size * 2);
		System.arraycopy(data, index, data, index + 1, size - index);
		data[index] = value;
		size++;
	}
	public long get(int index) {
		if (index >= size) throw new IndexOutOfBoundsException(String.valueOf(index));
		return data[index];
	}
	public void removeIndex(int index) {
		if (index < 0 || index >= size) throw new IndexOutOfBoundsException(String.valueOf(index));
		System.arraycopy(data, index + 1, data, index, --size - index);
	}
	public int indexOf(int from, long value) {
		for (int i = from; i < size; i++)
			if (data[i] == value) return i;
		return -1;
	}
	public int size() {return size;}
	public boolean isEmpty() {return size == 0;}
	public long[] toArray() {return Arrays.copyOf(data, size);}
	public boolean forEach(LongProcessor processor) {
		for (int i = 0; i < size; i++)
			if (!processor.process(data[i])) return false;
		return true;
	}
}
