/*
 * Maps long keys to int sets, creating a set sized 16 on the first put and returning one static
 * empty set for keys that have none. removeValues drops a key when its set becomes empty.
 */
package org.telnerio.fast.util.map;

import com.teacode.collection.primitive.CCreator;
import com.teacode.collection.primitive.IntSet;
import com.teacode.collection.primitive.LongObjectMap;

public class MapLongIntSet {
	private static final IntSet EMPTY_SET = CCreator.newIntSet(1);
	private final LongObjectMap<IntSet> map;
	
	public MapLongIntSet() {
		this.map = CCreator.newLongObjectMap(16);
	}
	
	public MapLongIntSet(int size) {
		this.map = CCreator.newLongObjectMap(size);
	}
	
	public final void put(long key, int value) {
		IntSet set = map.get(key);
		if (set == null) {
			set = CCreator.newIntSet(16);
			map.put(key, set);
		}
		set.add(value);
	}
	
	public final IntSet get(long key) {
		IntSet set = map.get(key);
		if (set == null) {
			return EMPTY_SET;
		}
		return set;
	}
	
	public final long[] keys() {
		return map.keys();
	}
	
	public final void removeKey(int key) {
		map.removeKey(key);
	}
	
	public final void removeValues(long key, int value) {
		// Reads the map directly, so removing from a missing key returns at once and the shared
		// empty set is left alone.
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
