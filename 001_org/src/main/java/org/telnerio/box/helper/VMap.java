package org.telnerio.box.helper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.telnerio.box.BoxWorker;
import org.telnerio.box.Entity;

/**
 * Live view of one object: its properties and their values. The keys are the full names of the
 * properties, map keys (MapHelper) their short key; get takes both. Every call reads the worker.
 */
public class VMap {

	private final BoxWorker worker;

	private final int object;

	public VMap(BoxWorker worker, int object) {
		this.worker = worker;
		this.object = object;
	}

	/** Key to property id. */
	private Map<String, Integer> props() {
		Map<String, Integer> ret = new LinkedHashMap<String, Integer>();
		for (int[] props : new int[][] { worker.tprops(object), worker.oprops(object) }) {
			for (int p : props) {
				String key = MapHelper.name(worker, p);
				ret.put(key != null ? key : worker.name(p), p);
			}
		}
		return ret;
	}

	private Integer prop(String key) {
		Map<String, Integer> props = props();
		Integer p = props.get(key);
		if (p == null) {
			Integer id = worker.id(key);
			if (id != null && props.containsValue(id)) {
				p = id;
			}
		}
		return p;
	}

	public int size() {
		return props().size();
	}

	public boolean isEmpty() {
		return props().isEmpty();
	}

	public boolean containsKey(String key) {
		return prop(key) != null;
	}

	public Set<String> keySet() {
		return props().keySet();
	}

	/** The values of the property, or null if the object has no such property. */
	public Values get(String key) {
		Integer p = prop(key);
		if (p == null) {
			return null;
		}
		if (worker.entity(p) == Entity.TPROPERTY) {
			return new Values(worker, Arrays.asList(worker.strings(object, p)));
		}
		int[] ids = worker.objects(object, p);
		Integer[] objects = new Integer[ids.length];
		for (int i = 0; i < ids.length; i++) {
			objects[i] = ids[i];
		}
		return new Values(worker, Arrays.asList(objects));
	}

	public String mString(String key) {
		Values v = get(key);
		return v == null ? null : v.string();
	}

	public VMap mMap(String key) {
		Values v = get(key);
		return v == null ? null : v.map();
	}

	public int id() {
		return object;
	}

	public String name() {
		return worker.name(object);
	}
}
