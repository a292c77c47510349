/*
 * Stand-in for the outside library com.teacode (primitive collections): only the members this code calls.
 */
package com.teacode.collection.primitive;

import com.teacode.collection.primitive.process.ObjectProcessor;

/**
 * ObjectIntMap with open addressing and linear probing (a null key marks a free slot); removal
 * shifts the following entries back, as in IntHash.
 */
class HashObjectIntMap<K> implements ObjectIntMap<K> {
	private Object[] keys;
	private int[] values;
	private int size;

	HashObjectIntMap(int capacity) {
		int n = 8;
		while (n * 3 < capacity * 4) n <<= 1;
		keys = new Object[n];
		values = new int[n];
	}

	private static int home(Object key, int mask) {
		final int h = key.hashCode() * 0x9E3779B9;
		return (h ^ (h >>> 16)) & mask;
	}
	private int find(Object key) {
		final int mask = keys.length - 1;
		for (int i = home(key, mask); keys[i] != null; i = (i + 1) & mask)
			if (keys[i].equals(key)) return i;
		return -1;
	}
	public Integer get(K key) {
		final int i = find(key);
		return i < 0 ? null : values[i];
	}
	public boolean containsKey(K key) {return find(key) >= 0;}
	public void put(K key, int value) {
		if ((size + 1) * 4 > keys.length * 3) {
			final Object[] oldKeys = keys;
			final int[] oldValues = values;
			keys = new Object[oldKeys.length * 2];
			values = new int[oldKeys.length * 2];
			size = 0;
			for (int i = 0; i < oldKeys.length; i++)
				if (oldKeys[i] != null) insert(oldKeys[i], oldValues[i]);
		}
		insert(key, value);
	}
	private void insert(Object key, int value) {
		final int mask = keys.length - 1;
		int i = home(key, mask);
		for (; keys[i] != null; i = (i + 1) & mask)
			if (keys[i].equals(key)) break;
		if (keys[i] == null) size++;
		keys[i] = key;
		values[i] = value;
	}
	public void removeKey(K key) {
		int i = find(key);
		if (i < 0) return;
		final int mask = keys.length - 1;
		for (int j = (i + 1) & mask; keys[j] != null; j = (j + 1) & mask) {
			if (((j - home(keys[j], mask)) & mask) >= ((j - i) & mask)) {
				keys[i] = keys[j];
				values[i] = values[j];
				i = j;
			}
		}
		keys[i] = null;
		size--;
	}
	@SuppressWarnings("unchecked")
	public boolean forEachKey(ObjectProcessor<K> processor) {
		for (int i = 0; i < keys.length; i++)
			if (keys[i] != null && !processor.process((K) keys[i])) return false;
		return true;
	}
}
