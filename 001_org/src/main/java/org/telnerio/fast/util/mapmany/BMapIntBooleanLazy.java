/*
 * Maps each int key to an ordered list of booleans and answers which keys hold a given boolean.
 * The direct map is filled on every add. The reverse map, from boolean to key set, stays null
 * until getReverse or reverseKeySet first needs it. Then initReverse builds it from all current
 * lists, and later adds and removals update it alongside the direct map.
 */
package org.telnerio.fast.util.mapmany;

import com.teacode.collection.primitive.BooleanList;
import com.teacode.collection.primitive.IntSet;
import com.teacode.collection.primitive.process.BooleanProcessor;

import java.util.Set;
import java.util.logging.Logger;

import org.telnerio.fast.util.map.MapBooleanIntSet;
import org.telnerio.fast.util.map.MapIntBooleanList;

/**
 * This class is used to map int keys to multiple boolean values. The boolean is the inverse domain.
 * The reverse is lazy initialized.
 */
public class BMapIntBooleanLazy implements BMapInt {
	private static final Logger logger = Logger.getLogger(BMapIntBooleanLazy.class.getName());

	private final MapIntBooleanList direct;
	/**
	 * Null until the first reverse query; while null, add and remove touch only direct.
	 */
	private MapBooleanIntSet reverse = null;

	public BMapIntBooleanLazy() {
		direct = new MapIntBooleanList();
	}

	public BMapIntBooleanLazy(int size) {
		direct = new MapIntBooleanList(size);
	}

	public final void add(int key, boolean value) {
		direct.add(key, value);
		if (reverse != null) {
			reverse.put(value, key);
		}
	}

	/**
	 * The reverse link is recorded the same way whatever position index gives.
	 */
	public final void add(int key, int index, boolean value) {
		direct.add(key, index, value);
		if (reverse != null) {
			reverse.put(value, key);
		}
	}

	public final boolean isEmpty() {
		return direct.isEmpty();
	}

	public final BooleanList getDirect(int key) {
		return direct.get(key);
	}

	@Override
	public String getDirectAsString(int key, int index) {
		return String.valueOf(getDirect(key).get(index));
	}

	@Override
	public int getDirectSize(int key) {
		return getDirect(key).size();
	}

	/**
	 * Runs once: the null check under the lock makes later or racing callers reuse the map already
	 * built.
	 */
	private synchronized void initReverse() {
		if (reverse == null) {
			int[] keys = this.direct.keys();
			reverse = new MapBooleanIntSet(keys.length);
			for (int key : keys) {
				direct.get(key).forEach(new BooleanProcessor() {

					@Override
					public boolean process(boolean item) {
						reverse.put(item, key);
						return true;
					}
				});
			}
		}
	}

	public final IntSet getReverse(boolean value) {
		initReverse();
		return reverse.get(value);
	}

	public final int[] keys() {
		return direct.keys();
	}

	public final Set<Boolean> reverseKeySet() {
		initReverse();
		return reverse.keySet();
	}

	/**
	 * Reverse links are removed first because they are read from the key's list, which
	 * direct.removeKey discards.
	 */
	final void removeDirectKey(final int key) {
		if (reverse != null) {
			getDirect(key).forEach(new BooleanProcessor() {
				@Override
				public boolean process(boolean value) {
					reverse.removeValues(value, key);
					return true;
				}
			});
		}
		direct.removeKey(key);
	}

	public final void removeDirect(int key, int index) {
		BooleanList vList = direct.get(key);
		boolean value = vList.get(index);
		vList.removeIndex(index);
		// An equal value left in the list keeps the reverse link.
		if (reverse != null && vList.indexOf(0, value) == -1) {
			reverse.removeValues(value, key);
		}
		// The list is already empty here, so removeDirectKey finds no reverse links and only drops
		// the key from direct.
		if (vList.isEmpty()) {
			removeDirectKey(key);
		}
	}

}
