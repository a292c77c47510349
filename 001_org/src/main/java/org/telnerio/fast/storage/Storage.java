package org.telnerio.fast.storage;

import com.teacode.collection.primitive.CCreator;
import com.teacode.collection.primitive.IntByteMap;
import com.teacode.collection.primitive.IntIntMap;
import com.teacode.collection.primitive.IntObjectMap;
import com.teacode.collection.primitive.IntSet;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.telnerio.box.Entity;
import org.telnerio.box.exception.AlreadyExistsException;
import org.telnerio.box.exception.NotFoundException;
import org.telnerio.box.helper.DateHelper;
import org.telnerio.box.helper.NameHelper;
import org.telnerio.box.helper.SplittedName;
import org.telnerio.fast.dmap.DMap;
import org.telnerio.fast.util.mapmany.BMapInt;
import org.telnerio.fast.util.mapmany.BMapIntBooleanLazy;
import org.telnerio.fast.util.mapmany.BMapIntInt;
import org.telnerio.fast.util.mapmany.BMapIntIntLazy;
import org.telnerio.fast.util.mapmany.BMapIntLongLazy;
import org.telnerio.fast.util.mapmany.BMapIntStringLazy;
import org.telnerio.fast.util.mapone.BMapOneIntInt;

/**
 * The data of a box, keyed by entity ids. Ids are stable; names may change (changeName). Actions
 * change it, workers read it, always inside a transaction of the engine.
 */
public class Storage {

	/** Built-in ontology and its types, present in every storage and never logged. */
	public static final String TELNERIO = "http://telnerio.org/";
	private static final String[] TYPES = {"string", "int", "long", "double", "boolean", "date", "dmapString",
			"dmapBinary", "ontology", "class", "tproperty", "oproperty", "type", "function", "expr"};

	public final Names ids = new Names();
	public final IntSet ontologies = CCreator.newIntSet(16);
	/** entity id to the id of its ontology, one map per kind */
	public final BMapOneIntInt objects = new BMapOneIntInt(1024), classes = new BMapOneIntInt(),
			types = new BMapOneIntInt(), tProperties = new BMapOneIntInt(), oProperties = new BMapOneIntInt();
	/** object to its direct classes */
	public final BMapIntInt objectClasses = new BMapIntInt(1024);
	/** class to its direct subclasses */
	public final BMapIntInt subclasses = new BMapIntInt();
	/** property to its domain class (null: none) and to its range */
	public final BMapOneIntInt tpropDomain = new BMapOneIntInt(), opropDomain = new BMapOneIntInt(),
			tpropRange = new BMapOneIntInt(), opropRange = new BMapOneIntInt();
	/** property to (subject to its values), by the kind of value */
	public final IntObjectMap<BMapIntIntLazy> ovalues = CCreator.newIntObjectMap(16);
	public final IntObjectMap<BMapIntIntLazy> tintegers = CCreator.newIntObjectMap(16);
	/** #long and #date (epoch ms) */
	public final IntObjectMap<BMapIntLongLazy> tlongs = CCreator.newIntObjectMap(16);
	public final IntObjectMap<BMapIntBooleanLazy> tbooleans = CCreator.newIntObjectMap(16);
	/** every other range, DMap properties with their stored forms */
	public final IntObjectMap<BMapIntStringLazy> tstrings = CCreator.newIntObjectMap(16);
	public final IntObjectMap<Map<String, String>> annotations = CCreator.newIntObjectMap(16);
	/** in step with the #maxcard annotation */
	public final IntIntMap propMaxCard = CCreator.newIntIntMap(16);
	/** false: maximum cardinality is not verified (legacy file mode) */
	public boolean useCard;

	private final IntByteMap kinds = CCreator.newIntByteMap(1024);
	/** null in memory mode: DMap values are then kept inline */
	private final DMap dmap;
	private int lastId = 0;
	private final int intType, longType, dateType, booleanType, doubleType, dmapString, dmapBinary;

	public Storage(DMap dmap, boolean useCard) {
		this.dmap = dmap;
		this.useCard = useCard;
		addEntity(TELNERIO, Entity.ONTOLOGY, -1);
		for (String type : TYPES)
			addEntity(TELNERIO + '#' + type, Entity.TYPE, -1);
		intType = ids.id(TELNERIO + "#int");
		longType = ids.id(TELNERIO + "#long");
		dateType = ids.id(TELNERIO + "#date");
		booleanType = ids.id(TELNERIO + "#boolean");
		doubleType = ids.id(TELNERIO + "#double");
		dmapString = ids.id(TELNERIO + "#dmapString");
		dmapBinary = ids.id(TELNERIO + "#dmapBinary");
	}

	// names and kinds

	public Integer id(String name) {
		return name == null ? null : ids.id(name);
	}

	public String name(int id) {
		return ids.name(id);
	}

	public Entity getType(int id) {
		Byte kind = kinds.get(id);
		return kind == null ? null : Entity.values()[kind];
	}

	/** The URI part of a full name */
	public String ontology(String name) {
		SplittedName n = NameHelper.splitName(name);
		return n == null ? null : n.ontology();
	}

	public void changeName(String name, String newName) {
		int id = ids.id(name);
		ids.remove(id);
		ids.put(newName, id);
	}

	public static String label(Entity kind) {
		switch (kind) {
		case ONTOLOGY: return "Ontology";
		case ONTCLASS: return "Class";
		case ONTOBJECT: return "Object";
		case OPROPERTY: return "O-Property";
		case TPROPERTY: return "T-Property";
		default: return "Type";
		}
	}

	private BMapOneIntInt members(Entity kind) {
		switch (kind) {
		case ONTCLASS: return classes;
		case ONTOBJECT: return objects;
		case OPROPERTY: return oProperties;
		case TPROPERTY: return tProperties;
		case TYPE: return types;
		default: return null;
		}
	}

	/** Adds an entity under the id, or under a new one if id is negative; returns the id. */
	public int addEntity(String name, Entity kind, int id) {
		if (id < 0) id = ++lastId;
		ids.put(name, id);
		kinds.put(id, (byte) kind.ordinal());
		if (kind == Entity.ONTOLOGY) ontologies.add(id);
		else members(kind).put(id, ids.id(ontology(name)));
		// domain-free properties are found under the null domain
		if (kind == Entity.TPROPERTY) tpropDomain.put(id, null);
		if (kind == Entity.OPROPERTY) opropDomain.put(id, null);
		return id;
	}

	/** Removes the entity with all that is kept under its id. */
	public void removeEntity(int id) {
		Entity kind = getType(id);
		ids.remove(id);
		kinds.removeKey(id);
		if (kind == Entity.ONTOLOGY) ontologies.removeValue(id);
		else members(kind).removeDirectKey(id);
		annotations.removeKey(id);
		propMaxCard.removeKey(id);
		tpropDomain.removeDirectKey(id);
		opropDomain.removeDirectKey(id);
		tpropRange.removeDirectKey(id);
		opropRange.removeDirectKey(id);
		ovalues.removeKey(id);
		tintegers.removeKey(id);
		tlongs.removeKey(id);
		tbooleans.removeKey(id);
		tstrings.removeKey(id);
	}

	// classes

	/** All superclasses, the class itself excluded */
	public IntSet getAllSuperclasses(int cl) {
		return closure(cl, true);
	}

	/** All subclasses, the class itself excluded */
	public IntSet getAllSubclasses(int cl) {
		return closure(cl, false);
	}

	private IntSet closure(int cl, boolean up) {
		IntSet ret = CCreator.newIntSet(16);
		Deque<Integer> todo = new ArrayDeque<Integer>();
		todo.add(cl);
		while (!todo.isEmpty()) {
			int c = todo.poll();
			for (int next : up ? subclasses.getReverse(c).toArray() : subclasses.getDirect(c).toArray()) {
				if (!ret.contains(next)) {
					ret.add(next);
					todo.add(next);
				}
			}
		}
		return ret;
	}

	/** The object belongs to the class directly or through a subclass. */
	public boolean isInstance(int object, int cl) {
		int[] direct = objectClasses.getDirect(object).toArray();
		for (int c : direct)
			if (c == cl) return true;
		for (int c : direct)
			if (getAllSuperclasses(c).contains(cl)) return true;
		return false;
	}

	// values

	private boolean hasRange(int tprop, int type) {
		Integer range = tpropRange.getDirect(tprop);
		return range != null && range == type;
	}

	public boolean isIntTProp(int tprop) {
		return hasRange(tprop, intType);
	}

	public boolean isLongTProp(int tprop) {
		return hasRange(tprop, longType);
	}

	public boolean isDateTProp(int tprop) {
		return hasRange(tprop, dateType);
	}

	public boolean isBooleanTProp(int tprop) {
		return hasRange(tprop, booleanType);
	}

	public boolean isDMapTProp(int tprop) {
		return hasRange(tprop, dmapString) || hasRange(tprop, dmapBinary);
	}

	public boolean isDMapBinaryTProp(int tprop) {
		return hasRange(tprop, dmapBinary);
	}

	/** The map that holds the property's values by its range, or null if it has none yet. */
	public BMapInt getValueMap(int tprop) {
		if (isIntTProp(tprop)) return tintegers.get(tprop);
		if (isLongTProp(tprop) || isDateTProp(tprop)) return tlongs.get(tprop);
		if (isBooleanTProp(tprop)) return tbooleans.get(tprop);
		return tstrings.get(tprop);
	}

	public int countTValues(int object, int tprop) {
		BMapInt map = getValueMap(tprop);
		return map == null ? 0 : map.getDirectSize(object);
	}

	public int countOValues(int object, int oprop) {
		BMapIntIntLazy map = ovalues.get(oprop);
		return map == null ? 0 : map.getDirectSize(object);
	}

	/**
	 * The text as kept in the property's value map (Integer, Long, Boolean or String);
	 * IllegalArgumentException if it is no value of the range.
	 */
	public Object typed(int tprop, String value) {
		if (isIntTProp(tprop)) return Integer.valueOf(value);
		if (isLongTProp(tprop)) return Long.valueOf(value);
		if (isDateTProp(tprop)) return DateHelper.parse(value).getTime();
		if (isBooleanTProp(tprop)) {
			if ("true".equalsIgnoreCase(value)) return true;
			if ("false".equalsIgnoreCase(value)) return false;
			throw new IllegalArgumentException("Not a boolean: " + value);
		}
		if (hasRange(tprop, doubleType)) Double.parseDouble(String.valueOf(value));
		return value;
	}

	/** Inserts a typed value at the index (-1 appends). */
	public void addTValue(int object, int tprop, int index, Object value) {
		if (value instanceof Integer) {
			BMapIntIntLazy map = tintegers.get(tprop);
			if (map == null) tintegers.put(tprop, map = new BMapIntIntLazy());
			map.add(object, index, (Integer) value);
		} else if (value instanceof Long) {
			BMapIntLongLazy map = tlongs.get(tprop);
			if (map == null) tlongs.put(tprop, map = new BMapIntLongLazy());
			map.add(object, index, (Long) value);
		} else if (value instanceof Boolean) {
			BMapIntBooleanLazy map = tbooleans.get(tprop);
			if (map == null) tbooleans.put(tprop, map = new BMapIntBooleanLazy());
			map.add(object, index, (Boolean) value);
		} else {
			BMapIntStringLazy map = tstrings.get(tprop);
			if (map == null) tstrings.put(tprop, map = new BMapIntStringLazy());
			map.add(object, index, (String) value);
		}
	}

	/** Removes the value at the index and returns it typed. */
	public Object removeTValue(int object, int tprop, int index) {
		BMapInt map = getValueMap(tprop);
		Object ret;
		if (map instanceof BMapIntIntLazy) ret = ((BMapIntIntLazy) map).getDirect(object).get(index);
		else if (map instanceof BMapIntLongLazy) ret = ((BMapIntLongLazy) map).getDirect(object).get(index);
		else if (map instanceof BMapIntBooleanLazy) ret = ((BMapIntBooleanLazy) map).getDirect(object).get(index);
		else ret = ((BMapIntStringLazy) map).getDirect(object).get(index);
		map.removeDirect(object, index);
		return ret;
	}

	// DMap

	/** The stored form of a DMap value: '=' and the value, or the key of the value in the DMap. */
	public String storeDMap(String value) {
		if (dmap == null || value.length() < dmap.getMinKeySize()) return "=" + value;
		return dmap.addValue(value);
	}

	public String getDMap(String stored, Integer owner, int prop) {
		if (stored.charAt(0) == '=') return stored.substring(1);
		return dmap.get(stored);
	}

	/** The stored forms that hold this value. */
	public Collection<String> findDMap(String value) {
		List<String> ret = new ArrayList<String>();
		ret.add("=" + value);
		if (dmap != null) ret.addAll(dmap.find(value));
		return ret;
	}

	/** Keys of the DMap values that are still held. */
	public Set<String> dmapKeys() {
		Set<String> ret = new HashSet<String>();
		for (int prop : tstrings.keys()) {
			if (!isDMapTProp(prop)) continue;
			BMapIntStringLazy map = tstrings.get(prop);
			for (int object : map.keys())
				for (String s : map.getDirect(object))
					if (s.charAt(0) != '=') ret.add(s);
		}
		return ret;
	}

	// verification: NotFoundException, AlreadyExistsException, IllegalArgumentException

	private static boolean isURI(String uri) {
		try {
			URI u = new URI(uri);
			return u.isAbsolute() && u.getRawFragment() == null;
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/** An annotation name is a full name: absolute URI, '#', local name. */
	public static void verifyAnnoName(String name) {
		SplittedName n = NameHelper.splitName(name);
		if (n == null || n.local().isEmpty() || !isURI(n.ontology()))
			throw new IllegalArgumentException("Invalid annotation name: " + name);
	}

	/** Id of the entity of that kind. */
	public int verify(String name, Entity kind) {
		Integer id = id(name);
		if (id == null || getType(id) != kind) throw new NotFoundException(label(kind), name);
		return id;
	}

	/** A named entity: anything but an ontology. */
	public void verifyExistentEntity(String name) {
		Integer id = id(name);
		if (id == null || getType(id) == Entity.ONTOLOGY) throw new NotFoundException("Entity", name);
	}

	public void verifyExcistentOntology(String uri) {
		verify(uri, Entity.ONTOLOGY);
	}

	public void verifyExistentClass(String name) {
		verify(name, Entity.ONTCLASS);
	}

	public void verifyExistentOProperty(String name) {
		verify(name, Entity.OPROPERTY);
	}

	public void verifyExistentTProperty(String name) {
		verify(name, Entity.TPROPERTY);
	}

	public void verifyExistentType(String name) {
		verify(name, Entity.TYPE);
	}

	/** A valid full name in an existing ontology, not yet used by any entity. */
	public void verifyNewEntity(String name, String kind) {
		SplittedName n = name == null ? null : NameHelper.splitName(name);
		if (n == null || n.local().isEmpty()) throw new IllegalArgumentException("Invalid name: " + name);
		verifyExcistentOntology(n.ontology());
		if (ids.id(name) != null) throw new AlreadyExistsException(kind, name);
	}

	/** An absolute URI without fragment ("|" for light-weight objects), not yet used. */
	public void verifyNewOntology(String uri) {
		if (uri == null || !uri.equals("|") && !isURI(uri)) throw new IllegalArgumentException("Invalid ontology URI: " + uri);
		if (ids.id(uri) != null) throw new AlreadyExistsException("Ontology", uri);
	}

	/** An index to insert at (-1 appends) and room under the maximum cardinality. */
	public void verifyAdd(int prop, int size, int index) {
		if (index < -1 || index > size) throw new IndexOutOfBoundsException("Index " + index + ", size " + size);
		Integer max = useCard ? propMaxCard.get(prop) : null;
		if (max != null && size >= max)
			throw new IllegalArgumentException("Property " + name(prop) + " has already " + size + " values (max. " + max + ")");
	}

	public static void verifyIndex(int size, int index) {
		if (index < 0 || index >= size) throw new IndexOutOfBoundsException("Index " + index + ", size " + size);
	}
}
