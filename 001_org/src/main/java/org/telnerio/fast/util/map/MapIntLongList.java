/*
 * Maps int keys to lists of longs, creating a list sized 16 on the first add. Keys with no list
 * get one static empty list, shared by all instances.
 */
package org.telnerio.fast.util.map;

import com.teacode.collection.primitive.CCreator;
import com.teacode.collection.primitive.IntObjectMap;
import com.teacode.collection.primitive.LongList;

public class MapIntLongList {
	private final IntObjectMap<LongList> map;
	private static final LongList EMPTY_LIST = CCreator.newLongList(1);
	
	public MapIntLongList() {
		this.map = CCreator.newIntObjectMap(16);
	}
	
	public MapIntLongList(int size) {
		this.map = CCreator.newIntObjectMap(size);
	}
	
	public final int add(int key, long value) {
		LongList list = map.get(key);
		if (list == null) {
			list = CCreator.newLongList(16);
			map.put(key, list);
		}
		list.add(value);
		// The result is the position of the value just added, such as 0 for the first value under
		// a key.
		return list.size() - 1;
	}
	
	public final int add(int key, int index, long value) {
		if (index == -1) {
			return add(key, value);
		}
		LongList list = map.get(key);
		if (list == null) {
			list = CCreator.newLongList(16);
			map.put(key, list);
		}
		list.insert(index, value);
		return index;
	}
	
	public final LongList get(int key) {
		LongList list = map.get(key);
		if (list == null) {
			return EMPTY_LIST;
		}
		return list;
	}
	
	public final int[] keys() {
		return map.keys();
	}
	
	public final void removeKey(int key) {
		map.removeKey(key);
	}
	
	/**
	 * The int value is widened to long for the search. Every occurrence is removed, and a key
	 * whose list ends up empty is removed too.
	 */
	public final void removeValues(int key, int value) {
		LongList list = this.get(key);
		int index = 0;
		while (true) {
			index = list.indexOf(index, value);
			if (index == -1) {
				break;
			}
			list.removeIndex(index);
		}
		if (list.isEmpty()) {
			map.removeKey(key);
		}
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}
}
