/*
 * Stand-in for the outside library com.teacode (primitive collections): only the members this code calls.
 */
package com.teacode.collection.primitive;

import java.util.Arrays;

import com.teacode.collection.primitive.process.IntProcessor;

/** IntList on a growing array. */
class ArrayIntList implements IntList {
	private int[] data;
	private int size;

	ArrayIntList(int capacity) {data = new int[Math.max(capacity, 1)];}

	public void add(int value) {insert(size, value);}
	public void addAll(int[] values) {
		if (size + values.length > data.length) data = Arrays.copyOf(data, Math.max(size + values.length, data.length * 2));
		System.arraycopy(values, 0, data, size, values.length);
		size += values.length;
	}
	public void insert(int index, int value) {
		if (index < 0 || index > size) throw new IndexOutOfBoundsException(String.valueOf(index));
		if (size == data.length) data = Arrays.copyOf(data, size * 2);
		System.arraycopy(data, index, data, index + 1, size - index);
		data[index] = value;
		size++;
	}
	public int get(int index) {
		if (index >= size) throw new IndexOutOfBoundsException(String.valueOf(index));
		return data[index];
	}
	public void removeIndex(int index) {
		if (index < 0 || index >= size) throw new IndexOutOfBoundsException(String.valueOf(index));
		System.arraycopy(data, index + 1, data, index, --size - index);
	}
	public int indexOf(int from, int value) {
		for (int i = from; i < size; i++)
			if (data[i] == value) return i;
		return -1;
	}
	public int size() {return size;}
	public boolean isEmpty() {return size == 0;}
	public void clear() {size = 0;}
	public int[] toArray() {return Arrays.copyOf(data, size);}
	public boolean forEach(IntProcessor processor) {
		for (int i = 0; i < size; i++)
			if (!processor.process(data[i])) return false;
		return true;
	}
}
