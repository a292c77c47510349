/*
 * Stand-in for the outside library com.teacode (primitive collections): only the members this code calls.
 */
package com.teacode.collection.primitive;

/** Makes the collections; capacity is the expected size. */
public final class CCreator {
	private CCreator() {}
	public static IntList newIntList(int capacity) {return new ArrayIntList(capacity);}
	public static LongList newLongList(int capacity) {return new ArrayLongList(capacity);}
	public static BooleanList newBooleanList(int capacity) {return new ArrayBooleanList(capacity);}
	public static IntSet newIntSet(int capacity) {return new HashIntSet(capacity);}
	public static IntIntMap newIntIntMap(int capacity) {return new HashIntIntMap(capacity);}
	public static IntByteMap newIntByteMap(int capacity) {return new HashIntByteMap(capacity);}
	public static <V> IntObjectMap<V> newIntObjectMap(int capacity) {return new HashIntObjectMap<V>(capacity);}
	public static <V> LongObjectMap<V> newLongObjectMap(int capacity) {return new HashLongObjectMap<V>(capacity);}
	public static <K> ObjectIntMap<K> newObjectIntMap(int capacity) {return new HashObjectIntMap<K>(capacity);}
}
