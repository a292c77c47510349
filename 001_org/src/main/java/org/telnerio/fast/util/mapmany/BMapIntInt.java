/*
 * Maps each int key to an ordered list of ints and keeps an eagerly filled reverse map from each
 * int value to the set of keys holding it. Every add and removal updates both maps, so the two
 * stay in step.
 */
package org.telnerio.fast.util.mapmany;

import com.teacode.collection.primitive.IntList;
import com.teacode.collection.primitive.IntSet;
import com.teacode.collection.primitive.process.IntProcessor;

import org.telnerio.fast.util.map.MapIntIntList;
import org.telnerio.fast.util.map.MapIntIntSet;

/**
 * This class is used to map int keys to multiple int values. The int is the inverse domain.
 */
public class BMapIntInt {
	private final MapIntIntList direct;
	private final MapIntIntSet reverse;

	public BMapIntInt() {
		direct = new MapIntIntList();
		reverse = new MapIntIntSet();
	}

	/**
	 * Only direct is presized; reverse starts at its default capacity.
	 */
	public BMapIntInt(int size) {
		direct = new MapIntIntList(size);
		reverse = new MapIntIntSet();
	}

	public final void add(int key, int value) {
		direct.add(key, value);
		reverse.put(value, key);
	}

	public final void add(int key, int index, int value) {
		direct.add(key, index, value);
		reverse.put(value, key);
	}

	public final boolean isEmpty() {
		return direct.isEmpty();
	}

	public final IntList getDirect(int key) {
		return direct.get(key);
	}

	public final IntSet getReverse(int value) {
		return reverse.get(value);
	}

	public final int[] keys() {
		return direct.keys();
	}

	public final int[] reverseKeySet() {
		return reverse.keys();
	}

	final void removeDirectKey(final int key) {
		getDirect(key).forEach(new IntProcessor() {
			@Override
			public boolean process(int value) {
				reverse.removeValues(value, key);
				return true;
			}
		});
		direct.removeKey(key);
	}

	/**
	 * val is removed from the list of each key in its reverse set, then the reverse entry itself
	 * is dropped.
	 */
	public final void removeReverseKey(final int val) {
		getReverse(val).forEach(new IntProcessor() {
			@Override
			public boolean process(int k) {
				direct.removeValues(k, val);
				return true;
			}
		});
		reverse.removeKey(val);
	}

	public final void removeDirect(int key, int index) {
		IntList vList = direct.get(key);
		int value = vList.get(index);
		vList.removeIndex(index);
		// An equal value left in the list keeps the reverse link.
		if (vList.indexOf(0, value) == -1) {
			reverse.removeValues(value, key);
		}
		// Example: removing index 1 from [4, 7] leaves [4] and keeps the key; removing the last
		// value drops the key.
		if (vList.isEmpty()) {
			removeDirectKey(key);
		}
	}

	public boolean containsDirectKey(int id) {
		return direct.containsKey(id);
	}
}
