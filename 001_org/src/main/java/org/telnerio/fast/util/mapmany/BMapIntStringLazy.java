/*
 * Maps each int key to an ordered list of strings and answers which keys hold a given string.
 * initReverse builds the reverse map on the first reverse query, and adds and removals then keep
 * it in step. compressStrings walks both maps and replaces each string with the one returned by
 * strcomp.string.
 */
package org.telnerio.fast.util.mapmany;

import com.teacode.collection.primitive.IntSet;
import com.teacode.util.StringCompressor;

import java.util.List;
import java.util.Set;

import org.telnerio.fast.util.map.MapIntStringList;
import org.telnerio.fast.util.map.MapStringIntSet;

/**
 * This class is used to map int keys to multiple string values. The string is the inverse domain.
 */
public class BMapIntStringLazy implements BMapInt {
	private final MapIntStringList direct;
	private MapStringIntSet reverse = null;

	public BMapIntStringLazy() {
		direct = new MapIntStringList();
	}

	public final void add(int key, String value) {
		direct.add(key, value);
		if (reverse != null) {
			reverse.put(value, key);
		}
	}

	public final void add(int key, int index, String value) {
		direct.add(key, index, value);
		if (reverse != null) {
			reverse.put(value, key);
		}
	}

	/**
	 * Uses reference comparison, so a string is written back only when the compressor returns a
	 * different object.
	 */
	public final synchronized void compressStrings(StringCompressor strcomp) {
		for (int key : this.direct.keys()) {
			List<String> list = direct.get(key);
			if (!list.isEmpty()) {
				final int size = list.size();
				for (int t = 0; t < size; ++t) {
					String str = list.get(t);
					String newStr = strcomp.string(str);
					if (newStr != str)
						list.set(t, newStr);
				}
			}
		}
		// A reverse key whose replacement is a different object is removed, and its key set is
		// reinserted under the new string; an empty set is not reinserted.
		if (this.reverse != null) {
			for (String s : this.reverse.keySet()) {
				String key = strcomp.string(s);
				if (key != s) {
					IntSet set = this.reverse.get(s);
					this.reverse.removeKey(s);
					if (!set.isEmpty()) {
						this.reverse.put(key, set);
					}
				}
			}
		}
	}

	public final boolean isEmpty() {
		return direct.isEmpty();
	}

	public final List<String> getDirect(int key) {
		return direct.get(key);
	}

	@Override
	public String getDirectAsString(int key, int index) {
		return getDirect(key).get(index);
	}

	@Override
	public int getDirectSize(int key) {
		return getDirect(key).size();
	}

	/**
	 * Synchronized like compressStrings, and builds only if reverse is still null.
	 */
	private synchronized void initReverse() {
		if (reverse == null) {
			int[] keys = this.direct.keys();
			reverse = new MapStringIntSet(keys.length);
			for (int key : keys) {
				for (String s : direct.get(key)) {
					this.reverse.put(s, key);
				}
			}
		}
	}

	public final IntSet getReverse(String value) {
		initReverse();
		return reverse.get(value);
	}

	public final int[] keys() {
		return direct.keys();
	}

	public final Set<String> reverseKeySet() {
		initReverse();
		return reverse.keySet();
	}

	final void removeDirectKey(final int key) {
		if (reverse != null) {
			for (String s : getDirect(key)) {
				this.reverse.removeValues(s, key);
			}
		}
		direct.removeKey(key);
	}

	@Override
	public final void removeDirect(int key, int index) {
		List<String> vList = direct.get(key);
		String value = vList.get(index);
		// Removes by position, not by value, since vList.remove gets an int.
		vList.remove(index);
		// An equal value left in the list keeps the reverse link.
		if (reverse != null && !vList.contains(value)) {
			this.reverse.removeValues(value, key);
		}
		// The emptied list means removeDirectKey finds no reverse links left and just drops the
		// key.
		if (vList.isEmpty()) {
			this.removeDirectKey(key);
		}
	}
}
