package org.telnerio.libretto.collection;

import java.util.Collection;
import java.util.Comparator;

import org.telnerio.box.BoxWorker;
import org.telnerio.libretto.ObjectContainer;
import org.telnerio.libretto.adapter.ObjectId;

/**
 * Makes Libretto collections.
 */
public final class OntCC {

	private OntCC() {
	}

	public static OntCollection newCol() {
		return new SimpleCol();
	}

	public static OntCollection newCol(CollectionType type) {
		return new SimpleCol(type);
	}

	public static OntCollection newCol(CollectionType type, int capacity) {
		return new SimpleCol(type, capacity);
	}

	/** A typed copy; throws if the collection mixes objects and data. */
	public static OntCollection newCol(Collection c) {
		return new SimpleCol(c);
	}

	/** A copy of the same kind. */
	public static OntCollection newCol(OntCollection c) {
		CollectionType type = c.isObjCol() ? CollectionType.OBJECT_COL
			: c.isDataCol() ? CollectionType.DATA_COL : CollectionType.UNDEF_COL;
		SimpleCol ret = new SimpleCol(type, c.size());
		ret.addAll(c);
		return ret;
	}

	/** The objects of the ids. */
	public static OntCollection newCol(BoxWorker worker, int[] ids) {
		return new SimpleCol(worker, ids);
	}

	/** The value alone, even null or FALSE (the "no value" of a context). */
	public static OntCollection singleton(Object o) {
		SimpleCol c = new SimpleCol(CollectionType.UNDEF_COL, 1);
		Object e = ObjectContainer.getObject(o);
		if (e != null && !e.equals(Boolean.FALSE)) {
			c.setType(e instanceof ObjectId ? CollectionType.OBJECT_COL : CollectionType.DATA_COL);
		}
		c.add(o);
		return c;
	}

	/** Sorts the collection in place and returns it. */
	public static OntCollection sort(OntCollection col, Comparator comp) {
		col.sort(comp);
		return col;
	}

	/**
	 * The single element of a one-element collection, FALSE for null or an empty collection, any
	 * other value as it is.
	 */
	public static Object normalize(Object o) {
		if (o == null) {
			return Boolean.FALSE;
		}
		if (o instanceof OntCollection) {
			OntCollection c = (OntCollection) o;
			if (c.isEmpty()) {
				return Boolean.FALSE;
			}
			if (c.size() == 1) {
				return c.get(0);
			}
		}
		return o;
	}
}
