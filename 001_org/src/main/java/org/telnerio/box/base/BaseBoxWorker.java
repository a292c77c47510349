/*
 * Implements most of BoxWorker on top of the engine's name, id and entity lookups and the abstract
 * per-kind primitives below. Calls that dispatch on kind first run kind(), so an unknown id gives
 * NotFoundException and a kind the call does not serve gives IllegalArgumentException; the value,
 * owner and annotation calls skip this and hand raw ids to the engine. Cross-ontology searches
 * walk every ontology, the hidden light-weight one included, and merge ids so each appears once,
 * in first-found order. Every query call passes this worker to a QContext and adapts the Values it
 * returns.
 */
package org.telnerio.box.base;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.telnerio.box.BoxWorker;
import org.telnerio.box.Entity;
import org.telnerio.box.exception.NotFoundException;
import org.telnerio.box.helper.BinaryHelper;
import org.telnerio.box.helper.NameHelper;
import org.telnerio.box.helper.SplittedName;
import org.telnerio.box.helper.VMap;
import org.telnerio.box.helper.Values;
import org.telnerio.box.query.QContext;
import org.telnerio.box.query.Query;

/**
 * Worker logic over a few primitives: the public calls dispatch on the kind of the entity to the
 * protected xFor... methods of the engine.
 */
public abstract class BaseBoxWorker implements BoxWorker {

	/**
	 * Shared empty results an engine can return without allocating; being shared, they must never
	 * be written into.
	 */
	public static final int[] EMPTY_INT = new int[0];
	public static final long[] EMPTY_LONG = new long[0];
	public static final String[] EMPTY_STRING = new String[0];

	protected final BaseBox box;
	/**
	 * Per-worker store behind getAttribute and setAttribute; another worker of the same box has
	 * its own map, and unknown names read as null.
	 */
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	public BaseBoxWorker(BaseBox box) {
		this.box = box;
	}

	/**
	 * Engine primitives. Most are reached only through a dispatcher below that has already checked
	 * the entity's kind; the value, owner and annotation ones receive whatever ids the caller
	 * passed.
	 */
	protected abstract int[] objectsForOntology(int id);
	protected abstract int[] objectsForClass(int id);
	protected abstract int[] objectsDirectForClass(int id);
	protected abstract int[] classesForClass(int id);
	protected abstract int[] classesForObject(int id);
	protected abstract int[] classesForOntology(int id);
	protected abstract int[] classesDirectForClass(int id);
	protected abstract int[] classesDirectForObject(int id);
	protected abstract int[] classesDirectForOntology(int id);
	protected abstract int[] subclassesForClass(int id);
	protected abstract int[] subclassesDirectForClass(int id);
	protected abstract int[] typesForOntology(int id);
	protected abstract int[] tpropsForClass(int id);
	protected abstract int[] tpropsForObject(int id);
	protected abstract int[] tpropsForOntology(int id);
	protected abstract int[] tpropsDirectForClass(int id);
	protected abstract int[] opropsForClass(int id);
	protected abstract int[] opropsForObject(int id);
	protected abstract int[] opropsForOntology(int id);
	protected abstract int[] opropsDirectForClass(int id);
	protected abstract String[] stringsForTProperty(int id);
	protected abstract int[] intsForTProperty(int id);
	protected abstract long[] longsForTProperty(int id);
	protected abstract String[] stringsForObject(int id, int prop);
	protected abstract int[] intsForObject(int id, int prop);
	protected abstract long[] longsForObject(int id, int prop);
	protected abstract int[] ovaluesForObject(int id, int prop);
	protected abstract int[] ownersForOProperty(int prop, int value);
	protected abstract int[] ownersForTProperty(int prop, String value);
	protected abstract Integer rangeForTProperty(int id);
	protected abstract Integer rangeForOProperty(int id);
	protected abstract Integer domainForTProperty(int id);
	protected abstract Integer domainForOProperty(int id);
	protected abstract String annoForEntity(int id, String name);
	protected abstract String[] annamesForEntity(int id);

	/** Kind of an existing entity; NotFoundException for an unknown id. */
	protected final Entity kind(int id) {
		Entity e = entity(id);
		if (e == null) throw new NotFoundException("entity", String.valueOf(id));
		return e;
	}

	/**
	 * Returned rather than thrown so callers can write throw unsupported(...) in a switch default
	 * and the compiler sees that branch end.
	 */
	protected static IllegalArgumentException unsupported(String call, Entity e) {
		return new IllegalArgumentException(call + " is not supported for " + e);
	}

	@Override
	public Entity entity(String name) {
		// Unlike resolve, an unknown name gives null here instead of an exception.
		Integer id = id(name);
		return id == null ? null : entity(id);
	}

	@Override
	public int resolve(String name) {
		Integer id = id(name);
		if (id == null) throw new NotFoundException("entity", name);
		return id;
	}

	@Override
	public int resolve(String name, Entity entity) {
		Integer id = id(name);
		// A name that exists with another kind fails the same way; resolving a class's name as
		// ONTOBJECT throws NotFoundException naming ONTOBJECT.
		if (id == null || entity(id) != entity) throw new NotFoundException(String.valueOf(entity), name);
		return id;
	}

	@Override
	public String name(int ontology, String local) {
		return name(ontology) + '#' + local;
	}

	@Override
	public String local(int id) {
		// Checked first so an unknown id throws NotFoundException instead of reaching splitName
		// with a null name; when splitName returns null, the whole name is the result.
		kind(id);
		String name = name(id);
		SplittedName n = NameHelper.splitName(name);
		return n == null ? name : n.local();
	}

	@Override
	public int ontology(int id) {
		// Any other entity finds its ontology by resolving the ontology part of its full name, so
		// that ontology must still exist or NotFoundException follows.
		if (kind(id) == Entity.ONTOLOGY) return id;
		return resolve(NameHelper.splitName(name(id)).ontology());
	}

	@Override
	public int[] objects(int id) {
		Entity e = kind(id);
		switch (e) {
		case ONTOLOGY: return objectsForOntology(id);
		case ONTCLASS: return objectsForClass(id);
		case ONTOBJECT: {
			// Values of every o-property of the object, merged: values [5, 7] of p and [7, 9] of q
			// give [5, 7, 9].
			Set<Integer> ret = new LinkedHashSet<Integer>();
			for (int prop : opropsForObject(id))
				for (int value : ovaluesForObject(id, prop))
					ret.add(value);
			return toInts(ret);
		}
		default: throw unsupported("objects", e);
		}
	}

	@Override
	public int[] objectsDirect(int id) {
		Entity e = kind(id);
		switch (e) {
		// An ontology has no direct and indirect objects here; both calls return the same
		// primitive's result.
		case ONTOLOGY: return objectsForOntology(id);
		case ONTCLASS: return objectsDirectForClass(id);
		default: throw unsupported("objectsDirect", e);
		}
	}

	@Override
	public int[] classes(int id) {
		Entity e = kind(id);
		switch (e) {
		case ONTOLOGY: return classesForOntology(id);
		case ONTCLASS: return classesForClass(id);
		case ONTOBJECT: return classesForObject(id);
		default: throw unsupported("classes", e);
		}
	}

	@Override
	public int[] classesDirect(int id) {
		Entity e = kind(id);
		switch (e) {
		case ONTOLOGY: return classesDirectForOntology(id);
		case ONTCLASS: return classesDirectForClass(id);
		case ONTOBJECT: return classesDirectForObject(id);
		default: throw unsupported("classesDirect", e);
		}
	}

	@Override
	public int[] subclasses(int id) {
		Entity e = kind(id);
		if (e != Entity.ONTCLASS) throw unsupported("subclasses", e);
		return subclassesForClass(id);
	}

	@Override
	public int[] subclassesDirect(int id) {
		Entity e = kind(id);
		if (e != Entity.ONTCLASS) throw unsupported("subclassesDirect", e);
		return subclassesDirectForClass(id);
	}

	@Override
	public int[] types(int id) {
		Entity e = kind(id);
		if (e != Entity.ONTOLOGY) throw unsupported("types", e);
		return typesForOntology(id);
	}

	@Override
	public int[] tprops(int id) {
		Entity e = kind(id);
		switch (e) {
		case ONTOLOGY: return tpropsForOntology(id);
		case ONTCLASS: return tpropsForClass(id);
		case ONTOBJECT: return tpropsForObject(id);
		default: throw unsupported("tprops", e);
		}
	}

	@Override
	public int[] tpropsDirect(int id) {
		Entity e = kind(id);
		if (e != Entity.ONTCLASS) throw unsupported("tpropsDirect", e);
		return tpropsDirectForClass(id);
	}

	@Override
	public int[] oprops(int id) {
		Entity e = kind(id);
		switch (e) {
		case ONTOLOGY: return opropsForOntology(id);
		case ONTCLASS: return opropsForClass(id);
		case ONTOBJECT: return opropsForObject(id);
		default: throw unsupported("oprops", e);
		}
	}

	@Override
	public int[] opropsDirect(int id) {
		Entity e = kind(id);
		if (e != Entity.ONTCLASS) throw unsupported("opropsDirect", e);
		return opropsDirectForClass(id);
	}

	@Override
	public String[] strings(int object, int tprop) {
		// No kind check: the object and property ids go to the engine as given, and so do those of
		// the three calls below.
		return stringsForObject(object, tprop);
	}

	@Override
	public int[] objects(int object, int oprop) {
		return ovaluesForObject(object, oprop);
	}

	@Override
	public int[] owners(int oprop, int value) {
		return ownersForOProperty(oprop, value);
	}

	@Override
	public int[] owners(int tprop, String value) {
		return ownersForTProperty(tprop, value);
	}

	/** Ontologies, the hidden one of light-weight objects included. */
	private int[] allOntologies() {
		int[] onts = ontologies();
		// The light-weight ontology's name, the same "|" that BaseBoxWriter uses; it is absent
		// until something creates it. Example: ontologies [3, 8] and "|" at 12 give [3, 8, 12].
		Integer lw = id("|");
		if (lw == null) return onts;
		int[] ret = Arrays.copyOf(onts, onts.length + 1);
		ret[onts.length] = lw;
		return ret;
	}

	@Override
	public int[] owners(int object) {
		Set<Integer> ret = new LinkedHashSet<Integer>();
		// Asks every o-property of every ontology for owners holding the object, so the work grows
		// with the number of o-properties in the box; an owner found through two properties is
		// kept once.
		for (int ont : allOntologies())
			for (int prop : opropsForOntology(ont))
				for (int owner : ownersForOProperty(prop, object))
					ret.add(owner);
		return toInts(ret);
	}

	@Override
	public int[] owners(String value) {
		Set<Integer> ret = new LinkedHashSet<Integer>();
		for (int ont : allOntologies())
			for (int prop : tpropsForOntology(ont)) {
				// Caught per property, so a type that rejects the text or a binary property skips
				// only that property and the search goes on.
				try {
					for (int owner : ownersForTProperty(prop, value))
						ret.add(owner);
				} catch (IllegalArgumentException e) {
					// the text is no value of this property's type (number, date)
				} catch (UnsupportedOperationException e) {
					// binary values are not searched
				}
			}
		return toInts(ret);
	}

	/**
	 * Copies in the collection's iteration order, which for the LinkedHashSets above is
	 * first-insertion order.
	 */
	protected static int[] toInts(Collection<Integer> c) {
		int[] ret = new int[c.size()];
		int i = 0;
		for (int v : c)
			ret[i++] = v;
		return ret;
	}

	@Override
	public Integer domain(int prop) {
		// Only t- and o-properties have a domain or range; any other kind gets
		// IllegalArgumentException.
		Entity e = kind(prop);
		switch (e) {
		case TPROPERTY: return domainForTProperty(prop);
		case OPROPERTY: return domainForOProperty(prop);
		default: throw unsupported("domain", e);
		}
	}

	@Override
	public Integer range(int prop) {
		Entity e = kind(prop);
		switch (e) {
		case TPROPERTY: return rangeForTProperty(prop);
		case OPROPERTY: return rangeForOProperty(prop);
		default: throw unsupported("range", e);
		}
	}

	@Override
	public String anno(int id, String name) {
		return annoForEntity(id, name);
	}

	@Override
	public String[] annames(int id) {
		return annamesForEntity(id);
	}

	/** Writes the Base64-decoded value and closes the stream. */
	@Override
	public void binaries(int object, int prop, int index, OutputStream out) {
		try {
			try {
				// The value at index is decoded from Base64, the form addBinary stores; out is
				// closed even when the lookup or decoding throws, and an index past the values
				// throws ArrayIndexOutOfBoundsException.
				out.write(BinaryHelper.fromBase64(strings(object, prop)[index]));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// BoxWorker declares no checked exceptions, so write and close failures leave as
			// UncheckedIOException.
			throw new UncheckedIOException(e);
		}
	}

	/** Writes the value and closes the writer. */
	@Override
	public void string(int object, int prop, int index, Writer out) {
		try {
			try {
				// Same as binaries, but the stored text is written as is.
				out.write(strings(object, prop)[index]);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	@Override
	public void q(QContext ctx, String query) {
		// Runs the query for its effects only; the Values result is dropped.
		ctx.run(this, query);
	}

	@Override
	public Values qValues(QContext ctx, String query) {
		return ctx.run(this, query);
	}

	@Override
	public Values qValues(QContext ctx, Query query) {
		return ctx.run(this, query);
	}

	@Override
	public String qString(QContext ctx, String query) {
		// ctx.run gets this worker, so the query reads through it; the typed variants differ only
		// in which view of Values they return.
		return ctx.run(this, query).string();
	}

	@Override
	public String qString(QContext ctx, Query query) {
		return ctx.run(this, query).string();
	}

	@Override
	public List<String> qStrings(QContext ctx, String query) {
		return ctx.run(this, query).strings();
	}

	@Override
	public List<String> qStrings(QContext ctx, Query query) {
		return ctx.run(this, query).strings();
	}

	@Override
	public List<Integer> qObjects(QContext ctx, String query) {
		return ctx.run(this, query).objects();
	}

	@Override
	public List<Integer> qObjects(QContext ctx, Query query) {
		return ctx.run(this, query).objects();
	}

	@Override
	public VMap qMap(QContext ctx, String query) {
		return ctx.run(this, query).map();
	}

	@Override
	public List<VMap> qMaps(QContext ctx, String query) {
		return maps(ctx.run(this, query));
	}

	@Override
	public List<VMap> qMaps(QContext ctx, Query query) {
		return maps(ctx.run(this, query));
	}

	private List<VMap> maps(Values values) {
		// Wraps each object id of the result in a VMap bound to this worker, in the order Values
		// gives them.
		List<VMap> ret = new ArrayList<VMap>();
		for (int id : values.objects())
			ret.add(new VMap(this, id));
		return ret;
	}
}
