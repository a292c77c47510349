package org.telnerio.libretto;

import org.telnerio.libretto.collection.OntCollection;

/**
 * A resumable source of alternatives, used for backtracking in paths and terms.
 */
public interface ChoicePoint {

	/** All the alternatives. */
	OntCollection getCollection();

	/** The 0-based index of the current alternative. */
	int getCounter();

	/** The current alternative. */
	Object getCurrent();

	/** The path step to resume at. */
	int getPointer();

	void setPointer(int pt);

	boolean hasNext();

	Object next();
}
