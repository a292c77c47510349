package org.telnerio.box.helper;

import java.util.Set;

import org.telnerio.box.BoxWorker;

/**
 * Live view of one object: its properties and their values.
 */
public class VMap {

	public VMap(BoxWorker worker, int object) {
		// TODO Libretto issue
	}

	public int size() {
		throw new UnsupportedOperationException("TODO");
	}

	public boolean isEmpty() {
		throw new UnsupportedOperationException("TODO");
	}

	public boolean containsKey(String key) {
		throw new UnsupportedOperationException("TODO");
	}

	public Set<String> keySet() {
		throw new UnsupportedOperationException("TODO");
	}

	public Values get(String key) {
		throw new UnsupportedOperationException("TODO");
	}

	public String mString(String key) {
		throw new UnsupportedOperationException("TODO");
	}

	public VMap mMap(String key) {
		throw new UnsupportedOperationException("TODO");
	}

	public int id() {
		throw new UnsupportedOperationException("TODO");
	}

	public String name() {
		throw new UnsupportedOperationException("TODO");
	}
}
