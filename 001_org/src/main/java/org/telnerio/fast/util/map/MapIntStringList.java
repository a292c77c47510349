/*
 * Maps int keys to ArrayLists of strings, created on the first add. A missing key reads as
 * Collections.emptyList(), and removeValues drops any key whose list it empties.
 */
package org.telnerio.fast.util.map;

import com.teacode.collection.primitive.CCreator;
import com.teacode.collection.primitive.IntObjectMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapIntStringList {
	private final IntObjectMap<List<String>> map;
	
	public MapIntStringList() {
		this.map = CCreator.newIntObjectMap(16);
	}
	
	public final int add(int key, String value) {
		List<String> list = map.get(key);
		if (list == null) {
			list = new ArrayList<String>();
			map.put(key, list);
		}
		list.add(value);
		return list.size() - 1;
	}
	
	/**
	 * -1 appends; any other index goes to ArrayList.add(index, value), which throws
	 * IndexOutOfBoundsException when the index is negative or past the list size.
	 */
	public final int add(int key, int index, String value) {
		if (index == -1) {
			return add(key, value);
		}
		List<String> list = map.get(key);
		if (list == null) {
			list = new ArrayList<String>();
			map.put(key, list);
		}
		list.add(index, value);
		return index;
	}
	
	public final List<String> get(int key) {
		List<String> list = map.get(key);
		if (list == null) {
			return Collections.emptyList();
		}
		return list;
	}
	
	public final int[] keys() {
		return map.keys();
	}
	
	public final void removeKey(int key) {
		map.removeKey(key);
	}
	
	public final void removeValues(int key, String value) {
		List<String> list = this.get(key);
		while (true) {
			// indexOf compares with equals, so null values can be removed too; each pass scans
			// from the start.
			int index = list.indexOf(value);
			if (index == -1) {
				break;
			}
			list.remove(index);
		}
		if (list.isEmpty()) {
			map.removeKey(key);
		}
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}
}
