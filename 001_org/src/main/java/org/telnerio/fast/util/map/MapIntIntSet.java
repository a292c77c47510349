/*
 * Maps int keys to int sets, creating a set sized 16 on the first put and returning a shared empty
 * set for keys without one. A key is dropped once removeValues empties its set.
 */
package org.telnerio.fast.util.map;

import com.teacode.collection.primitive.CCreator;
import com.teacode.collection.primitive.IntObjectMap;
import com.teacode.collection.primitive.IntSet;

public class MapIntIntSet {
	private static final IntSet EMPTY_SET = CCreator.newIntSet(1);
	private final IntObjectMap<IntSet> map;
	
	public MapIntIntSet() {
		this.map = CCreator.newIntObjectMap(16);
	}
	
	public MapIntIntSet(int size) {
		this.map = CCreator.newIntObjectMap(size);
	}
	
	public final void put(int key, int value) {
		IntSet set = map.get(key);
		if (set == null) {
			set = CCreator.newIntSet(16);
			map.put(key, set);
		}
		set.add(value);
	}
	
	public final IntSet get(int key) {
		IntSet set = map.get(key);
		if (set == null) {
			return EMPTY_SET;
		}
		return set;
	}
	
	public final int[] keys() {
		return map.keys();
	}
	
	public final void removeKey(int key) {
		map.removeKey(key);
	}
	
	public final void removeValues(int key, int value) {
		// Reads the map directly rather than through get, so a missing key returns here and the
		// shared empty set is left alone.
		IntSet set = map.get(key);
		if (set == null) {
			return;
		}
		set.removeValue(value);
		if (set.isEmpty()) {
			map.removeKey(key);
		}
	}
}
