package org.telnerio.libretto.collection;

import java.util.Collection;
import java.util.Comparator;

import org.telnerio.box.BoxWorker;

/**
 * A Libretto value collection. It holds either objects or data values, never both; the first
 * typed add fixes the kind.
 */
public interface OntCollection extends Collection<Object> {

	/**
	 * Adds a value, or every value of a collection or String[]; skips null and FALSE.
	 */
	OntCollection addAllTyped(Object col);

	/** The same, inserting from position idx. */
	OntCollection addAllTyped(Object col, int idx);

	/** Removes the element at idx; null when idx is out of range. */
	OntCollection remove(int idx);

	void add(int index, Object o);

	Object get(int n);

	void setType(CollectionType tp);

	boolean isUndefCol();

	boolean isDataCol();

	boolean isObjCol();

	/** Up to length elements from first. */
	OntCollection range(int first, int length);

	void sort(Comparator<? super Object> comp);

	void addObject(BoxWorker worker, int id);

	void addObjects(BoxWorker worker, int[] ids);

	String toString(BoxWorker worker);
}
