/*
 * Stand-in for the outside library com.teacode (primitive collections): only the members this code calls.
 */
package com.teacode.collection.primitive;

import java.util.Arrays;

import com.teacode.collection.primitive.process.IntObjectProcessor;
import com.teacode.collection.primitive.process.ObjectProcessor;

/** IntObjectMap on IntHash. */
class HashIntObjectMap<V> extends IntHash implements IntObjectMap<V> {
	private Object[] values;

	HashIntObjectMap(int capacity) {super(capacity);}

	void newValues(int n) {values = new Object[n];}
	Object values() {return values;}
	void move(Object src, int from, int to) {values[to] = ((Object[]) src)[from];}

	@SuppressWarnings("unchecked")
	public V get(int key) {
		final int i = find(key);
		return i < 0 ? null : (V) values[i];
	}
	public void put(int key, V value) {
		final int i = slot(key);
		values[i] = value;
	}
	public boolean containsKey(int key) {return find(key) >= 0;}
	public void removeKey(int key) {
		final int i = remove(key);
		if (i >= 0) values[i] = null;
	}
	public int[] keys() {return keyArray();}
	public void clear() {
		clearAll();
		Arrays.fill(values, null);
	}
	@SuppressWarnings("unchecked")
	public boolean forEachEntry(IntObjectProcessor<V> processor) {
		for (int i = 0; i < keys.length; i++)
			if (used[i] && !processor.process(keys[i], (V) values[i])) return false;
		return true;
	}
	@SuppressWarnings("unchecked")
	public boolean forEachValue(ObjectProcessor<V> processor) {
		for (int i = 0; i < keys.length; i++)
			if (used[i] && !processor.process((V) values[i])) return false;
		return true;
	}
}
