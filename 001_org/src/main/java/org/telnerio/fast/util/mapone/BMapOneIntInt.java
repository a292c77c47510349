/*
 * Keeps a mapping from int keys to one int value each, plus a reverse index from each value to the
 * set of keys mapped to it. Each of put, removeDirectKey and removeReverseKey updates both sides
 * so they stay consistent. A null value is stored as the reserved -1; getDirect turns -1 back into
 * null, and put rejects -1 passed as a real value.
 */
package org.telnerio.fast.util.mapone;

import com.teacode.collection.primitive.CCreator;
import com.teacode.collection.primitive.IntIntMap;
import com.teacode.collection.primitive.IntSet;
import com.teacode.collection.primitive.process.IntProcessor;

import org.telnerio.fast.util.map.MapIntIntSet;

public class BMapOneIntInt {
	private static final int NULL_VALUE = -1;
	private final IntIntMap direct;
	private final MapIntIntSet reverse = new MapIntIntSet();
	public BMapOneIntInt() {direct = CCreator.newIntIntMap(16);}
	public BMapOneIntInt(int size) {direct = CCreator.newIntIntMap(size);}
	/**
	 * @param to if null - value will be set to -1
	 */
	public final void put(int from, Integer to) {
		if (to == null) to = NULL_VALUE;
		else if (to == NULL_VALUE) throw new IllegalArgumentException("value == "+NULL_VALUE+" (reserved value)");
		// Unlinks the key from its old value's key set first; otherwise put(1, 7) then put(1, 2)
		// would leave 1 listed under 7.
		if (direct.containsKey(from))
			reverse.removeValues(direct.get(from), from);
		direct.put(from, to);
		reverse.put(to, from);
	}
	/**
	 * @return Integer or null if value is -1
	 */
	public final Integer getDirect(int from) {
		// Null covers both an absent key and a key stored with a null value; containsDirectKey
		// tells them apart.
		if (!direct.containsKey(from)) return null;
		final int ret = direct.get(from);
		if (ret == NULL_VALUE) return null;
		return ret;
	}
	/**
	 * @param to if null - <code>to = -1</code>
	 * @return the set of 'from's
	 */
	public final IntSet getReverse(Integer to) {
		return reverse.get(to == null ? NULL_VALUE : to);
	}
	public final boolean containsDirectKey(int from) {
		return direct.containsKey(from);
	}
	public final int[] directKeySet() {
		return direct.keys();
	}
	public final void removeDirectKey(int from) {
		if (direct.containsKey(from)) {
			final int v = direct.get(from);
			reverse.removeValues(v, from);
			direct.removeKey(from);
		}
	}
	public final void removeReverseKey(final Integer to) {
		final int v = to == null ? NULL_VALUE : to;
		// Drops every key under this value from the direct map before removing the reverse entry
		// itself.
		reverse.get(v).forEach(new IntProcessor() {
			@Override public boolean process(int i) {
				direct.removeKey(i);
				return true;
			}
		});
		reverse.removeKey(v);
	}
}
