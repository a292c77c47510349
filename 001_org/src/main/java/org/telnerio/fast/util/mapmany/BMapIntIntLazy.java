/*
 * Maps each int key to an ordered list of ints and answers which keys hold a given int. Direct
 * lists are filled on every add. The reverse map from value to key set stays null until getReverse
 * or reverseKeySet first asks for it, when initReverse builds it from all current lists. After
 * that, adds and removals keep both maps in step; before it, they touch only the direct map.
 */
package org.telnerio.fast.util.mapmany;

import com.teacode.collection.primitive.IntList;
import com.teacode.collection.primitive.IntSet;
import com.teacode.collection.primitive.process.IntProcessor;

import java.util.logging.Logger;

import org.telnerio.fast.util.map.MapIntIntList;
import org.telnerio.fast.util.map.MapIntIntSet;

/**
 * This class is used to map int keys to multiple int values. The int is the inverse domain.
 * The reverse is lazy initialized.
 */
public class BMapIntIntLazy implements BMapInt {
	private static final Logger logger = Logger.getLogger(BMapIntIntLazy.class.getName());

	private final MapIntIntList direct;
	/**
	 * Null means not built yet; a null check guards every reverse update.
	 */
	private MapIntIntSet reverse = null;

	public BMapIntIntLazy() {
		direct = new MapIntIntList();
	}

	public BMapIntIntLazy(int size) {
		direct = new MapIntIntList(size);
	}

	public final void add(int key, int value) {
		direct.add(key, value);
		if (reverse != null) {
			reverse.put(value, key);
		}
	}

	public final void add(int key, int index, int value) {
		direct.add(key, index, value);
		if (reverse != null) {
			reverse.put(value, key);
		}
	}

	public final boolean isEmpty() {
		return direct.isEmpty();
	}

	public final IntList getDirect(int key) {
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

	private synchronized void initReverse() {
		if (reverse == null) {
			int[] keys = this.direct.keys();
			// The capacity hint is the number of keys, not of values.
			reverse = new MapIntIntSet(keys.length);
			for (int key : keys) {
				direct.get(key).forEach(new IntProcessor() {

					@Override
					public boolean process(int item) {
						reverse.put(item, key);
						return true;
					}
				});
			}
		}
	}

	public final IntSet getReverse(int value) {
		initReverse();
		return reverse.get(value);
	}

	public final int[] keys() {
		return direct.keys();
	}

	public final int[] reverseKeySet() {
		initReverse();
		return reverse.keys();
	}

	/**
	 * Clears reverse links before removing the key, since they are found by walking its list.
	 */
	final void removeDirectKey(final int key) {
		if (reverse != null) {
			getDirect(key).forEach(new IntProcessor() {
				@Override
				public boolean process(int value) {
					reverse.removeValues(value, key);
					return true;
				}
			});
		}
		direct.removeKey(key);
	}

	public final void removeDirect(int key, int index) {
		IntList vList = direct.get(key);
		int value = vList.get(index);
		vList.removeIndex(index);
		// An equal value left in the list keeps the reverse link.
		if (reverse != null && vList.indexOf(0, value) == -1) {
			reverse.removeValues(value, key);
		}
		// An emptied list is never kept: the key goes from direct too.
		if (vList.isEmpty()) {
			removeDirectKey(key);
		}
	}

}
