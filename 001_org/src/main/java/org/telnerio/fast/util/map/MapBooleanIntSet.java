/*
 * Keeps one int set for each boolean key, with both sets created up front. A key counts as present
 * only while its set is non-empty, so keySet and containsKey test for emptiness.
 */
package org.telnerio.fast.util.map;

import com.teacode.collection.primitive.CCreator;
import com.teacode.collection.primitive.IntSet;

import java.util.HashSet;
import java.util.Set;

public class MapBooleanIntSet {
	private final IntSet falseSet;
	private final IntSet trueSet;
	
	public MapBooleanIntSet() {
		this.falseSet = CCreator.newIntSet(16);
		this.trueSet = CCreator.newIntSet(16);
	}
	
	public MapBooleanIntSet(int size) {
		this.falseSet = CCreator.newIntSet(size);
		this.trueSet = CCreator.newIntSet(size);
	}
	
	public final void put(boolean key, int value) {
		if (key) {
			trueSet.add(value);
		} else {
			falseSet.add(value);
		}
	}
	
	/**
	 * Always returns the live set, empty or not, so changes made through it show up in this map.
	 */
	public final IntSet get(boolean key) {
		return key ? trueSet : falseSet;
	}
	
	public final Set<Boolean> keySet() {
		Set<Boolean> ret = new HashSet<Boolean>(2);
		if (!falseSet.isEmpty()) {
			ret.add(false);
		}
		if (!trueSet.isEmpty()) {
			ret.add(true);
		}
		return ret;
	}
	
	public final boolean containsKey(boolean key) {
		if (key) {
			return !trueSet.isEmpty();
		} else {
			return !falseSet.isEmpty();
		}
	}
	
	/**
	 * Clears the set in place rather than dropping it, so a set fetched earlier through get stays
	 * attached and is now empty.
	 */
	public final void removeKey(boolean key) {
		if (key) {
			trueSet.clear();
		} else {
			falseSet.clear();
		}
	}
	
	public final void removeValues(boolean key, int value) {
		IntSet set = this.get(key);
		set.removeValue(value);
	}
}
