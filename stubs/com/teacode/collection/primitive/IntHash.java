/*
 * Stand-in for the outside library com.teacode (primitive collections): only the members this code calls.
 */
package com.teacode.collection.primitive;

import java.util.Arrays;

/**
 * Open addressing with linear probing on int keys; removal shifts the following entries back, so
 * there are no tombstones. Subclasses keep their values in an array parallel to the keys.
 */
abstract class IntHash {
	int[] keys;
	boolean[] used;
	int size;

	IntHash(int capacity) {
		int n = 8;
		while (n * 3 < capacity * 4) n <<= 1;
		alloc(n);
	}
	private void alloc(int n) {
		keys = new int[n];
		used = new boolean[n];
		newValues(n);
	}
	/** Allocates a value array of n slots. */
	abstract void newValues(int n);
	/** The value array. */
	abstract Object values();
	/** Sets value slot to from the slot from of the value array src. */
	abstract void move(Object src, int from, int to);

	private static int home(int key, int mask) {
		final int h = key * 0x9E3779B9;
		return (h ^ (h >>> 16)) & mask;
	}
	/** The slot of key, or -1. */
	final int find(int key) {
		final int mask = keys.length - 1;
		for (int i = home(key, mask); used[i]; i = (i + 1) & mask)
			if (keys[i] == key) return i;
		return -1;
	}
	/** The slot of key, taken for it when absent. */
	final int slot(int key) {
		if ((size + 1) * 4 > keys.length * 3) grow();
		final int mask = keys.length - 1;
		int i = home(key, mask);
		for (; used[i]; i = (i + 1) & mask)
			if (keys[i] == key) return i;
		used[i] = true;
		keys[i] = key;
		size++;
		return i;
	}
	private void grow() {
		final int[] oldKeys = keys;
		final boolean[] oldUsed = used;
		final Object oldValues = values();
		alloc(keys.length * 2);
		size = 0;
		for (int i = 0; i < oldKeys.length; i++)
			if (oldUsed[i]) move(oldValues, i, slot(oldKeys[i]));
	}
	/** Removes key; the slot left free, or -1 when key was absent. */
	final int remove(int key) {
		int i = find(key);
		if (i < 0) return -1;
		final int mask = keys.length - 1;
		final Object values = values();
		for (int j = (i + 1) & mask; used[j]; j = (j + 1) & mask) {
			// The entry at j may fill the hole at i unless its home lies after i (cyclically).
			if (((j - home(keys[j], mask)) & mask) >= ((j - i) & mask)) {
				keys[i] = keys[j];
				move(values, j, i);
				i = j;
			}
		}
		used[i] = false;
		size--;
		return i;
	}
	final int[] keyArray() {
		final int[] ret = new int[size];
		int n = 0;
		for (int i = 0; i < keys.length; i++)
			if (used[i]) ret[n++] = keys[i];
		return ret;
	}
	void clearAll() {
		Arrays.fill(used, false);
		size = 0;
	}
	public final int size() {return size;}
	public final boolean isEmpty() {return size == 0;}
}
