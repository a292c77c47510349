package org.telnerio.libretto;

import java.util.HashMap;
import java.util.Map;

/**
 * A result value with the field values ("as $name") set when it was found. The map is copied,
 * because the interpreter clears its own on every query.
 */
public class FieldContainer extends ObjectContainer {

	private final Map<String, Object> fields;

	public FieldContainer(Object value, Map<String, Object> fields) {
		super(value);
		this.fields = new HashMap<String, Object>(fields);
	}

	public Map<String, Object> getFields() {
		return fields;
	}
}
