/*
 * Maps int keys to boolean lists, creating a list sized 16 on the first add. Missing keys read as
 * a shared empty list, and removeValues drops a key once its list is empty.
 */
package org.telnerio.fast.util.map;

import com.teacode.collection.primitive.BooleanList;
import com.teacode.collection.primitive.CCreator;
import com.teacode.collection.primitive.IntObjectMap;

public class MapIntBooleanList {
	private final IntObjectMap<BooleanList> map;
	/**
	 * One static instance is returned for every missing key in every map, so callers should only
	 * read what get returns.
	 */
	private static final BooleanList EMPTY_LIST = CCreator.newBooleanList(1);
	
	public MapIntBooleanList() {
		this.map = CCreator.newIntObjectMap(16);
	}
	
	public MapIntBooleanList(int size) {
		this.map = CCreator.newIntObjectMap(size);
	}
	
	public final int add(int key, boolean value) {
		BooleanList list = map.get(key);
		if (list == null) {
			list = CCreator.newBooleanList(16);
			map.put(key, list);
		}
		list.add(value);
		// Returns the new value's position, such as 2 for the third value added under a key.
		return list.size() - 1;
	}
	
	public final int add(int key, int index, boolean value) {
		if (index == -1) {
			return add(key, value);
		}
		BooleanList list = map.get(key);
		if (list == null) {
			list = CCreator.newBooleanList(16);
			map.put(key, list);
		}
		list.insert(index, value);
		return index;
	}
	
	public final BooleanList get(int key) {
		BooleanList list = map.get(key);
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
	
	public final void removeValues(int key, boolean value) {
		BooleanList list = this.get(key);
		int index = 0;
		while (true) {
			// Searching resumes at the removed index because the next element has shifted into it.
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
