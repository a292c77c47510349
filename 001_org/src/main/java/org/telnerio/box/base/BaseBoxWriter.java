/*
 * Implements BoxWriter over a BaseBoxWorker, which serves every read the writer needs, and
 * abstract per-kind primitives from the engine. The new... calls forward to create... unchanged;
 * the short adds pass index -1 to their full forms, and int, long, binary and Reader values all
 * become addString text. removeValues and delete are built from single-value and single-entity
 * primitives, walking the worker's current lists.
 */
package org.telnerio.box.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.concurrent.atomic.AtomicLong;

import org.telnerio.box.BoxWriter;
import org.telnerio.box.Entity;
import org.telnerio.box.helper.BinaryHelper;
import org.telnerio.box.helper.MapHelper;
import org.telnerio.box.helper.XMLHelper;

/**
 * Writer logic over the engine's primitives: dispatch on the kind of the entity, defaults and the
 * cascades of delete.
 */
public abstract class BaseBoxWriter implements BoxWriter {

	/** Ontology of the light-weight objects; hidden from ontologies(). */
	public static final String LW_ONTOLOGY = "|";

	/** Suffixes of generated names; starting from the clock keeps them apart from older runs. */
	private static final AtomicLong names = new AtomicLong(System.currentTimeMillis());

	/**
	 * Every read this writer makes goes through this worker.
	 */
	private final BaseBoxWorker base;

	public BaseBoxWriter(BaseBoxWorker base) {
		this.base = base;
	}

	/**
	 * Engine primitives; apart from annotateForEntity, each is called only after kind() has
	 * confirmed the entity exists and is of that kind.
	 */
	protected abstract void domainForTProperty(int prop, Integer domain);
	protected abstract void domainForOProperty(int prop, Integer domain);
	protected abstract void rangeForTProperty(int prop, Integer range);
	protected abstract void rangeForOProperty(int prop, Integer range);
	protected abstract void removeValueForTProperty(int object, int prop, int index);
	protected abstract void removeValueForOProperty(int object, int prop, int index);
	protected abstract void deleteForType(int id);
	protected abstract void deleteForClass(int id);
	protected abstract void deleteForObject(int id);
	protected abstract void deleteForOntology(int id);
	protected abstract void deleteForOProperty(int id);
	protected abstract void deleteForTProperty(int id);
	protected abstract void renameOntology(int id, String newName);
	protected abstract void renameNamedEntity(int id, String newName);
	protected abstract void annotateForEntity(int id, String name, String value);

	@Override
	public int newOntology(String uri) {
		return createOntology(uri);
	}

	@Override
	public int newClass(String name) {
		return createClass(name);
	}

	@Override
	public int newObject(String name) {
		return createObject(name);
	}

	@Override
	public int newTProperty(String name) {
		return createTProperty(name);
	}

	@Override
	public int newOProperty(String name) {
		return createOProperty(name);
	}

	@Override
	public int newType(String name) {
		return createType(name);
	}

	@Override
	public String newName(int ontology) {
		String uri = base.name(ontology);
		while (true) {
			String name = uri + "#n" + Long.toString(names.incrementAndGet(), 36);
			if (base.id(name) == null) return name;
		}
	}

	@Override
	public int newLWObject() {
		// The light-weight ontology is created on first use; its objects get generated names like
		// any other.
		Integer ont = base.id(LW_ONTOLOGY);
		if (ont == null) ont = createOntology(LW_ONTOLOGY);
		return createObject(newName(ont));
	}

	@Override
	public void require(String uri) {
		// An existing ontology of that URI stops here; only the XML and map URIs are built, and
		// any other unknown URI is left as is.
		if (base.entity(uri) == Entity.ONTOLOGY) return;
		if (uri.equals(XMLHelper.XML_URI)) {
			XMLHelper.create(base);
		} else if (uri.equals(MapHelper.MAP)) {
			MapHelper.initIfNeed(base);
		}
	}

	@Override
	public void setDomain(int prop, Integer cl) {
		Entity e = base.kind(prop);
		switch (e) {
		case TPROPERTY: domainForTProperty(prop, cl); break;
		case OPROPERTY: domainForOProperty(prop, cl); break;
		default: throw BaseBoxWorker.unsupported("setDomain", e);
		}
	}

	@Override
	public void setRange(int prop, Integer range) {
		Entity e = base.kind(prop);
		switch (e) {
		case TPROPERTY: rangeForTProperty(prop, range); break;
		case OPROPERTY: rangeForOProperty(prop, range); break;
		default: throw BaseBoxWorker.unsupported("setRange", e);
		}
	}

	@Override
	public void addObject(int object, int oprop, int value) {
		addObject(object, oprop, -1, value);
	}

	@Override
	public void addString(int object, int prop, String value) {
		addString(object, prop, -1, value);
	}

	@Override
	public void addString(int object, int prop, int index, Reader value) throws IOException {
		// Reads the whole Reader into memory and stores it as one string; the Reader is not closed
		// here.
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[8192];
		for (int n; (n = value.read(buf)) != -1;)
			sb.append(buf, 0, n);
		addString(object, prop, index, sb.toString());
	}

	/** Binary values are stored as Base64 text. */
	@Override
	public void addBinary(int object, int prop, int index, InputStream value) throws IOException {
		addString(object, prop, index, BinaryHelper.toBase64(value.readAllBytes()));
	}

	@Override
	public void addInt(int object, int prop, int value) {
		// Appended as decimal text: 42 becomes "42".
		addString(object, prop, String.valueOf(value));
	}

	@Override
	public void addLong(int object, int prop, long value) {
		addString(object, prop, String.valueOf(value));
	}

	@Override
	public void removeValue(int object, int prop, int index) {
		Entity e = base.kind(prop);
		switch (e) {
		case TPROPERTY: removeValueForTProperty(object, prop, index); break;
		case OPROPERTY: removeValueForOProperty(object, prop, index); break;
		default: throw BaseBoxWorker.unsupported("removeValue", e);
		}
	}

	@Override
	public void removeValues(int object, int prop) {
		Entity e = base.kind(prop);
		// Counts object values for an o-property and strings otherwise, then removes from the last
		// index down so each removal leaves the lower indexes in place: n = 3 removes 2, 1, 0.
		int n = e == Entity.OPROPERTY ? base.objects(object, prop).length : base.strings(object, prop).length;
		while (n > 0)
			removeValue(object, prop, --n);
	}

	@Override
	public void removeValues(int object) {
		// T-property values are cleared first, then o-property values; tprops and oprops list
		// every property that applies to the object.
		for (int prop : base.tprops(object))
			removeValues(object, prop);
		for (int prop : base.oprops(object))
			removeValues(object, prop);
	}

	/**
	 * Deletes the entity. A class loses its objects and subclasses first; an ontology loses all
	 * its content first (values, objects, properties, classes, types).
	 */
	@Override
	public void delete(int id) {
		switch (base.kind(id)) {
		case ONTOLOGY:
			// The ontology's objects are listed once, and each has its values cleared before any
			// is deleted, so no object is deleted while another of the ontology still holds it as
			// a value.
			int[] objects = base.objects(id);
			for (int object : objects)
				removeValues(object);
			for (int object : objects)
				if (base.entity(object) != null) delete(object);
			// Properties, classes and types follow in that order, and the ontology record goes
			// last.
			for (int prop : base.tprops(id))
				delete(prop);
			for (int prop : base.oprops(id))
				delete(prop);
			for (int cl : base.classes(id))
				delete(cl);
			for (int type : base.types(id))
				delete(type);
			deleteForOntology(id);
			break;
		case ONTCLASS:
			// Only links are cut: direct instances lose this class and direct subclasses lose it
			// as superclass, but both survive. With A > B > C, deleting B leaves C and B's objects
			// in place.
			for (int object : base.objectsDirect(id))
				removeObjectClass(object, id);
			for (int sub : base.subclassesDirect(id))
				removeSubclass(id, sub);
			deleteForClass(id);
			break;
		case ONTOBJECT:
			deleteForObject(id);
			break;
		case TPROPERTY:
			deleteForTProperty(id);
			break;
		case OPROPERTY:
			deleteForOProperty(id);
			break;
		case TYPE:
			deleteForType(id);
			break;
		}
	}

	/** Does nothing when the name is unchanged. */
	@Override
	public void rename(int id, String newName) {
		// Compares against the full name from the worker. An unknown id passes this test, since
		// name gives null, and then fails in kind() with NotFoundException.
		if (newName.equals(base.name(id))) return;
		if (base.kind(id) == Entity.ONTOLOGY) renameOntology(id, newName);
		else renameNamedEntity(id, newName);
	}

	@Override
	public void annotate(int id, String name, String value) {
		annotateForEntity(id, name, value);
	}
}
