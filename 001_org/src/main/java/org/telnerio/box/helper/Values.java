package org.telnerio.box.helper;

import java.util.List;

/**
 * Values of a query result or of an object's property.
 */
public class Values {

	public int size() {
		throw new UnsupportedOperationException("TODO");
	}

	public boolean isObject() {
		throw new UnsupportedOperationException("TODO");
	}

	public Integer object() {
		throw new UnsupportedOperationException("TODO");
	}

	public List<Integer> objects() {
		throw new UnsupportedOperationException("TODO");
	}

	public String string() {
		throw new UnsupportedOperationException("TODO");
	}

	public List<String> strings() {
		throw new UnsupportedOperationException("TODO");
	}

	public VMap map() {
		throw new UnsupportedOperationException("TODO");
	}
}
