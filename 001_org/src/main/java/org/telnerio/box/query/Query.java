package org.telnerio.box.query;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Libretto query text with its ? parameters, numbered from 0. The values are bound when a
 * QContext runs the query on a worker.
 */
public class Query {

	/** How a parameter value becomes a Libretto value. */
	enum Kind {
		STRING, ID, FULL_NAME, LOCAL_NAME, STRINGS, IDS
	}

	static final class Param {
		final Kind kind;
		final Object value;

		Param(Kind kind, Object value) {
			this.kind = kind;
			this.value = value;
		}
	}

	private final String text;

	private final Map<Integer, Param> params = new HashMap<Integer, Param>();

	public Query(String text) {
		this.text = text;
	}

	String getText() {
		return text;
	}

	Map<Integer, Param> getParams() {
		return params;
	}

	public void setString(int index, String value) {
		params.put(index, new Param(Kind.STRING, value));
	}

	public void setObject(int index, int id) {
		params.put(index, new Param(Kind.ID, id));
	}

	/** The object of this full name. */
	public void setObject(int index, String fullName) {
		params.put(index, new Param(Kind.FULL_NAME, fullName));
	}

	/** The object of this name in the default ontology of the context. */
	public void setObj(int index, String name) {
		params.put(index, new Param(Kind.LOCAL_NAME, name));
	}

	public void setStrings(int index, List<String> values) {
		params.put(index, new Param(Kind.STRINGS, values));
	}

	public void setObjects(int index, List<Integer> ids) {
		params.put(index, new Param(Kind.IDS, ids));
	}
}
