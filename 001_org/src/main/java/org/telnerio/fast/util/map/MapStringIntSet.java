/*
 * Maps string keys to int sets in a HashMap, creating a set sized 16 on the first put of a value
 * and returning a shared empty set for missing keys. Removing a key's last value drops the key.
 */
package org.telnerio.fast.util.map;

import com.teacode.collection.primitive.CCreator;
import com.teacode.collection.primitive.IntSet;

import java.util.HashMap;
import java.util.Set;

public class MapStringIntSet {
	private static final IntSet EMPTY_SET = CCreator.newIntSet(1);
	private final HashMap<String, IntSet> map;
	
	public MapStringIntSet() {
		this.map = new HashMap<String, IntSet>();
	}
	
	public MapStringIntSet(int size) {
		this.map = new HashMap<String, IntSet>(size);
	}
	
	/**
	 * Stores the given set itself, so later put(key, int) calls add into the caller's set.
	 */
	public final void put(String key, IntSet set) {
		map.put(key, set);
	}
	
	public final void put(String key, int value) {
		IntSet set = map.get(key);
		if (set == null) {
			set = CCreator.newIntSet(16);
			map.put(key, set);
		}
		set.add(value);
	}
	
	public final IntSet get(String key) {
		IntSet set = map.get(key);
		if (set == null) {
			return EMPTY_SET;
		}
		return set;
	}
	
	/**
	 * Returns the HashMap's live key view, so removing a key from it removes that entry.
	 */
	public final Set<String> keySet() {
		return map.keySet();
	}
	
	public final boolean containsKey(String key) {
		return map.containsKey(key);
	}
	
	public final void removeKey(String key) {
		map.remove(key);
	}
	
	public final void removeValues(String key, int value) {
		IntSet set = this.get(key);
		if (set == null) {
			return;
		}
		set.removeValue(value);
		if (set.isEmpty()) {
			map.remove(key);
		}
	}
}
