/*
 * Read-only shortcuts over a BoxWorker: type checks against an entity's class list, and
 * first-value getters that return null when the property holds nothing.
 */
package org.telnerio.box.helper;

import org.telnerio.box.BoxWorker;
import org.telnerio.box.Entity;

/**
 * Reading shortcuts.
 */
public class RHelper {

	/** The object belongs to the class directly or through a subclass. */
	public static boolean isInstanceOf(BoxWorker worker, int object, int cl) {
		// The entity check short-circuits, so a class or property id gives false without its class
		// list being read.
		return worker.entity(object) == Entity.ONTOBJECT && contains(worker.classes(object), cl);
	}

	/** Strict: a class is no subclass of itself. */
	public static boolean isSubclassOf(BoxWorker worker, int sub, int sup) {
		return worker.entity(sub) == Entity.ONTCLASS && contains(worker.classes(sub), sup);
	}

	/**
	 * Linear scan in which an empty array gives false; TempHelper and WHelper also use it.
	 */
	static boolean contains(int[] ids, int id) {
		for (int i : ids)
			if (i == id) return true;
		return false;
	}

	/** First value, or null. */
	public static String stringValue(BoxWorker worker, int object, int prop) {
		String[] values = worker.strings(object, prop);
		return values.length == 0 ? null : values[0];
	}

	public static String stringValue(BoxWorker worker, int object, String prop) {
		return stringValue(worker, object, worker.resolve(prop));
	}

	public static Long longValue(BoxWorker worker, int object, int prop) {
		String v = stringValue(worker, object, prop);
		// Only the first value is parsed, and text that is no decimal long makes Long.valueOf
		// throw NumberFormatException.
		return v == null ? null : Long.valueOf(v);
	}

	public static Integer objectValue(BoxWorker worker, int object, String prop) {
		int[] values = worker.objects(object, worker.resolve(prop));
		return values.length == 0 ? null : values[0];
	}
}
