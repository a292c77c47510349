package org.telnerio.box.helper;

import java.util.ArrayList;
import java.util.List;

import org.telnerio.box.BoxWorker;

/**
 * Values of a query result or of an object's property: object ids and strings. Objects read as
 * strings give their full names.
 */
public class Values {

	private final BoxWorker worker;

	private final List<?> values;

	/**
	 * @param values Integer object ids and Strings
	 */
	public Values(BoxWorker worker, List<?> values) {
		this.worker = worker;
		this.values = values;
	}

	public int size() {
		return values.size();
	}

	/** Is the first value an object? */
	public boolean isObject() {
		return !values.isEmpty() && values.get(0) instanceof Integer;
	}

	/** The first value's id, or null if it is no object. */
	public Integer object() {
		return isObject() ? (Integer) values.get(0) : null;
	}

	public List<Integer> objects() {
		List<Integer> ret = new ArrayList<Integer>();
		for (Object o : values) {
			if (o instanceof Integer) {
				ret.add((Integer) o);
			}
		}
		return ret;
	}

	/** The first value as a string, or null if there is none. */
	public String string() {
		return values.isEmpty() ? null : string(values.get(0));
	}

	public List<String> strings() {
		List<String> ret = new ArrayList<String>(values.size());
		for (Object o : values) {
			ret.add(string(o));
		}
		return ret;
	}

	/** The first value's map view, or null if it is no object. */
	public VMap map() {
		return isObject() ? new VMap(worker, object()) : null;
	}

	private String string(Object o) {
		return o instanceof Integer ? worker.name((Integer) o) : (String) o;
	}
}
