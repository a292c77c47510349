package org.telnerio.box.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.telnerio.box.BoxWorker;
import org.telnerio.box.BoxWriter;
import org.telnerio.box.Entity;

/**
 * Maps are objects of class map#Map in ontology http://telnerio.org/map. Key k is t-property
 * map#tprop-k with domain map#tcl-k, or o-property map#oprop-k with domain map#ocl-k; a map
 * object that has the key belongs to that domain class. All is made when first needed.
 */
public class MapHelper {

	public static final String MAP = "http://telnerio.org/map";
	public static final String MAP_CLASS = MAP + "#Map";
	private static final String TCL = MAP + "#tcl-", OCL = MAP + "#ocl-";
	private static final String TPROP = MAP + "#tprop-", OPROP = MAP + "#oprop-";

	public static void initIfNeed(BoxWorker worker) {
		if (worker.entity(MAP) != Entity.ONTOLOGY) worker.write().newOntology(MAP);
		if (worker.id(MAP_CLASS) == null) worker.write().newClass(MAP_CLASS);
	}

	/** A new map in the map ontology. */
	public static int create(BoxWorker worker) {
		initIfNeed(worker);
		return create(worker, worker.id(MAP));
	}

	/** A new map in the given ontology. */
	public static int create(BoxWorker worker, int ontology) {
		initIfNeed(worker);
		BoxWriter writer = worker.write();
		int map = writer.newObject(writer.newName(ontology));
		writer.addObjectClass(map, worker.id(MAP_CLASS));
		return map;
	}

	/** An instance of map#Map, or an object that holds a key (e.g. a light-weight one). */
	public static boolean isMap(BoxWorker worker, int object) {
		if (worker.entity(object) != Entity.ONTOBJECT) return false;
		Integer mapClass = worker.id(MAP_CLASS);
		if (mapClass != null && RHelper.isInstanceOf(worker, object, mapClass)) return true;
		for (int cl : worker.classesDirect(object)) {
			String n = worker.name(cl);
			if (n.startsWith(TCL) || n.startsWith(OCL)) return true;
		}
		return false;
	}

	/** The t-property of the key; it and its class are made, and the map joins the class. */
	public static int tkey(BoxWorker worker, int map, String key) {
		return key(worker, map, TCL + key, TPROP + key, false);
	}

	public static int okey(BoxWorker worker, int map, String key) {
		return key(worker, map, OCL + key, OPROP + key, true);
	}

	private static int key(BoxWorker worker, int map, String clName, String propName, boolean object) {
		initIfNeed(worker);
		BoxWriter writer = worker.write();
		Integer cl = worker.id(clName);
		if (cl == null) cl = writer.newClass(clName);
		Integer prop = worker.id(propName);
		if (prop == null) {
			prop = object ? writer.newOProperty(propName) : writer.newTProperty(propName);
			writer.setDomain(prop, cl);
		}
		if (!RHelper.contains(worker.classesDirect(map), cl))
			writer.addObjectClass(map, cl);
		return prop;
	}

	public static boolean isTkey(BoxWorker worker, int map, String key) {
		Integer cl = worker.id(TCL + key);
		return cl != null && RHelper.isInstanceOf(worker, map, cl);
	}

	public static boolean isOkey(BoxWorker worker, int map, String key) {
		Integer cl = worker.id(OCL + key);
		return cl != null && RHelper.isInstanceOf(worker, map, cl);
	}

	/** The key of a key property, or null for any other property. */
	public static String name(BoxWorker worker, int prop) {
		String n = worker.name(prop);
		if (n != null && (n.startsWith(TPROP) || n.startsWith(OPROP))) return n.substring(TPROP.length());
		return null;
	}

	public static String[] getTKeys(BoxWorker worker, int map) {
		return keys(worker, map, TCL);
	}

	public static String[] getOKeys(BoxWorker worker, int map) {
		return keys(worker, map, OCL);
	}

	private static String[] keys(BoxWorker worker, int map, String prefix) {
		List<String> ret = new ArrayList<String>();
		for (int cl : worker.classesDirect(map)) {
			String n = worker.name(cl);
			if (n.startsWith(prefix)) ret.add(n.substring(prefix.length()));
		}
		return ret.toArray(new String[ret.size()]);
	}

	/** Drops the key's values and the map's membership of the key class. */
	public static void removeKey(BoxWorker worker, int map, String key) {
		removeKey(worker, map, TCL + key, TPROP + key);
		removeKey(worker, map, OCL + key, OPROP + key);
	}

	private static void removeKey(BoxWorker worker, int map, String clName, String propName) {
		Integer cl = worker.id(clName);
		if (cl == null || !RHelper.contains(worker.classesDirect(map), cl)) return;
		worker.write().removeValues(map, worker.id(propName));
		worker.write().removeObjectClass(map, cl);
	}

	/** Key to value of each t-key: one value as a String, several as a List of them. */
	public static Map<String, Object> toTMaps2(BoxWorker worker, int map) {
		Map<String, Object> ret = new HashMap<String, Object>();
		for (String key : getTKeys(worker, map)) {
			String[] values = worker.strings(map, worker.id(TPROP + key));
			ret.put(key, values.length == 1 ? values[0] : Arrays.asList(values));
		}
		return ret;
	}
}
