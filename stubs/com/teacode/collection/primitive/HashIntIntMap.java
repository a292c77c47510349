/*
 * Stand-in for the outside library com.teacode (primitive collections): only the members this code calls.
 */
package com.teacode.collection.primitive;

/** IntIntMap on IntHash. */
class HashIntIntMap extends IntHash implements IntIntMap {
	private int[] values;

	HashIntIntMap(int capacity) {super(capacity);}

	void newValues(int n) {values = new int[n];}
	Object values() {return values;}
	void move(Object src, int from, int to) {values[to] = ((int[]) src)[from];}

	public Integer get(int key) {
		final int i = find(key);
		return i < 0 ? null : values[i];
	}
	public void put(int key, int value) {
		final int i = slot(key);
		values[i] = value;
	}
	public boolean containsKey(int key) {return find(key) >= 0;}
	public void removeKey(int key) {remove(key);}
	public int[] keys() {return keyArray();}
}
