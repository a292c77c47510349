/*
 * Builds a class idempotently: ontclass looks it up by name or creates it, and chained calls add
 * superclass links or new properties whose domain is this class. Links and names that already
 * exist are skipped.
 */
package org.telnerio.box.helper;

import org.telnerio.box.BoxWorker;
import org.telnerio.box.Entity;

/**
 * Gets or makes a class with its superclasses, properties and annotations:
 * <code>WHelper.ontclass(w, name).subclassof(sup).tprop(p, type, 1)</code>. Existing entities are
 * left as they are.
 */
public class WHelper {

	public static final String MAXCARD = "http://telnerio.org/#maxcard";

	private final BoxWorker worker;
	private final int cl;

	private WHelper(BoxWorker worker, int cl) {
		this.worker = worker;
		this.cl = cl;
	}

	public static WHelper ontclass(BoxWorker worker, String name) {
		Integer cl = worker.id(name);
		return new WHelper(worker, cl != null ? cl : worker.write().newClass(name));
	}

	public WHelper subclassof(String name) {
		int sup = worker.resolve(name, Entity.ONTCLASS);
		// Only direct superclasses are checked, so an indirect superclass still gets its own
		// direct link.
		if (!RHelper.contains(worker.classesDirect(cl), sup))
			worker.write().addSubclass(sup, cl);
		return this;
	}

	public WHelper tprop(String name, String type) {
		return tprop(name, type, null);
	}

	public WHelper tprop(String name, String type, Integer maxcard) {
		// An entity of any kind with this name skips creation, and its domain, range and maxcard
		// are left unchanged.
		if (worker.id(name) == null) {
			int p = worker.write().newTProperty(name);
			property(p, type == null ? null : worker.resolve(type, Entity.TYPE), maxcard);
		}
		return this;
	}

	public WHelper oprop(String name, String range, Integer maxcard) {
		if (worker.id(name) == null) {
			int p = worker.write().newOProperty(name);
			property(p, range == null ? null : worker.resolve(range, Entity.ONTCLASS), maxcard);
		}
		return this;
	}

	private void property(int p, Integer range, Integer maxcard) {
		worker.write().setDomain(p, cl);
		if (range != null) worker.write().setRange(p, range);
		// Stored as decimal text under MAXCARD, so 1 becomes "1".
		if (maxcard != null) worker.write().annotate(p, MAXCARD, String.valueOf(maxcard));
	}

	public WHelper anno(String name, String value) {
		worker.write().annotate(cl, name, value);
		return this;
	}
}
