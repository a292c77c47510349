/*
 * Maps int keys to int lists, creating a list sized 16 on the first add. Keys without a list read
 * as a static empty list shared by all instances. Emptying a list through removeValues removes its
 * key, so containsKey then returns false.
 */
package org.telnerio.fast.util.map;

import com.teacode.collection.primitive.CCreator;
import com.teacode.collection.primitive.IntList;
import com.teacode.collection.primitive.IntObjectMap;

public class MapIntIntList {
	private final IntObjectMap<IntList> map;
	private static final IntList EMPTY_LIST = CCreator.newIntList(1);
	
	public MapIntIntList() {
		this.map = CCreator.newIntObjectMap(16);
	}
	
	public MapIntIntList(int size) {
		this.map = CCreator.newIntObjectMap(size);
	}
	
	public final int add(int key, int value) {
		IntList list = map.get(key);
		if (list == null) {
			list = CCreator.newIntList(16);
			map.put(key, list);
		}
		list.add(value);
		return list.size() - 1;
	}
	
	/**
	 * With index -1 this appends and returns the appended position; otherwise the value is
	 * inserted at index, and index is returned as given.
	 */
	public final int add(int key, int index, int value) {
		if (index == -1) {
			return add(key, value);
		}
		IntList list = map.get(key);
		if (list == null) {
			list = CCreator.newIntList(16);
			map.put(key, list);
		}
		list.insert(index, value);
		return index;
	}
	
	public final IntList get(int key) {
		IntList list = map.get(key);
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
	
	public final void removeValues(int key, int value) {
		IntList list = this.get(key);
		int index = 0;
		while (true) {
			// The next search starts at the removed index, since later elements shift down one
			// place into it.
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

	public boolean containsKey(int id) {
		return map.containsKey(id);
	}
}
