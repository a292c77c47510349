/*
 * Stand-in for the outside library com.teacode (primitive collections): only the members this code calls.
 */
package com.teacode.collection.primitive;

/** IntByteMap on IntHash. */
class HashIntByteMap extends IntHash implements IntByteMap {
	private byte[] values;

	HashIntByteMap(int capacity) {super(capacity);}

	void newValues(int n) {values = new byte[n];}
	Object values() {return values;}
	void move(Object src, int from, int to) {values[to] = ((byte[]) src)[from];}

	public Byte get(int key) {
		final int i = find(key);
		return i < 0 ? null : values[i];
	}
	public void put(int key, byte value) {
		final int i = slot(key);
		values[i] = value;
	}
	public void removeKey(int key) {remove(key);}
}
