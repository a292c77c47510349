package org.telnerio.box.query;

import java.util.List;

/**
 * Libretto query text with its ? parameters, numbered from 0.
 */
public class Query {

	public Query(String text) {
		// TODO Libretto issue
	}

	public void setString(int index, String value) {
		throw new UnsupportedOperationException("TODO");
	}

	public void setObject(int index, int id) {
		throw new UnsupportedOperationException("TODO");
	}

	public void setObject(int index, String fullName) {
		throw new UnsupportedOperationException("TODO");
	}

	public void setObj(int index, String name) {
		throw new UnsupportedOperationException("TODO");
	}

	public void setStrings(int index, List<String> values) {
		throw new UnsupportedOperationException("TODO");
	}

	public void setObjects(int index, List<Integer> ids) {
		throw new UnsupportedOperationException("TODO");
	}
}
