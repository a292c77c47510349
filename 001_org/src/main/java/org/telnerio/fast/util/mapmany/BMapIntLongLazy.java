/*
 * Maps each int key to an ordered list of longs and answers which keys hold a given long. The
 * reverse map, from long to key set, is null until getReverse or reverseKeySet first calls
 * initReverse, which builds it from every current list. From then on add, removeDirect and
 * removeDirectKey update it alongside the direct map.
 */
package org.telnerio.fast.util.mapmany;

import com.teacode.collection.primitive.IntSet;
import com.teacode.collection.primitive.LongList;
import com.teacode.collection.primitive.process.LongProcessor;

import java.util.logging.Logger;

import org.telnerio.fast.util.map.MapIntLongList;
import org.telnerio.fast.util.map.MapLongIntSet;

/**
 * This class is used to map int keys to multiple long values. The long is the inverse domain.
 * The reverse is lazy initialized.
 */
public class BMapIntLongLazy implements BMapInt {
	private static final Logger logger = Logger.getLogger(BMapIntLongLazy.class.getName());

	private final MapIntLongList direct;
	/**
	 * While null, writes skip it; the next reverse query builds it from direct, so nothing is
	 * lost.
	 */
	private MapLongIntSet reverse = null;

	public BMapIntLongLazy() {
		direct = new MapIntLongList();
	}

	public BMapIntLongLazy(int size) {
		direct = new MapIntLongList(size);
	}

	public final void add(int key, long value) {
		direct.add(key, value);
		if (reverse != null) {
			reverse.put(value, key);
		}
	}

	public final void add(int key, int index, long value) {
		direct.add(key, index, value);
		if (reverse != null) {
			reverse.put(value, key);
		}
	}

	public final boolean isEmpty() {
		return direct.isEmpty();
	}

	public final LongList getDirect(int key) {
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
	 * Synchronized with an inner null check, so the build happens once even if reverse queries
	 * race.
	 */
	private synchronized void initReverse() {
		if (reverse == null) {
			int[] keys = this.direct.keys();
			reverse = new MapLongIntSet(keys.length);
			for (int key : keys) {
				direct.get(key).forEach(new LongProcessor() {

					@Override
					public boolean process(long item) {
						reverse.put(item, key);
						return true;
					}
				});
			}
		}
	}

	public final IntSet getReverse(long value) {
		initReverse();
		return reverse.get(value);
	}

	public final int[] keys() {
		return direct.keys();
	}

	/**
	 * Returns the distinct long values currently held, building the reverse map first if needed.
	 */
	public final long[] reverseKeySet() {
		initReverse();
		return reverse.keys();
	}

	final void removeDirectKey(final int key) {
		if (reverse != null) {
			getDirect(key).forEach(new LongProcessor() {
				@Override
				public boolean process(long value) {
					reverse.removeValues(value, key);
					return true;
				}
			});
		}
		direct.removeKey(key);
	}

	public final void removeDirect(int key, int index) {
		LongList vList = direct.get(key);
		// The value is read before removal because it is needed to fix reverse links afterwards.
		long value = vList.get(index);
		vList.removeIndex(index);
		// An equal value left in the list keeps the reverse link.
		if (reverse != null && vList.indexOf(0, value) == -1) {
			reverse.removeValues(value, key);
		}
		// An empty list makes the key go entirely.
		if (vList.isEmpty()) {
			removeDirectKey(key);
		}
	}

}
