package org.telnerio.libretto;

import java.util.Iterator;

import org.telnerio.libretto.collection.OntCollection;

/**
 * The iterator value made by iter/1 and advanced by next/1.
 */
public class IterContainer {

	private final Iterator<Object> it;

	public IterContainer(OntCollection col) {
		it = col.iterator();
	}

	/** The next value, or FALSE (no value) at the end. */
	public Object next() {
		return it.hasNext() ? it.next() : Boolean.FALSE;
	}
}
