package org.telnerio.libretto;

import org.telnerio.libretto.collection.OntCollection;

/**
 * Libretto 'break': ends the current iteration, carrying what was computed before it.
 */
public class BreakException extends RuntimeException {

	private final OntCollection result;

	public BreakException() {
		this(null);
	}

	public BreakException(OntCollection partial) {
		super("Uncaught break");
		result = partial;
	}

	public OntCollection getResult() {
		return result;
	}
}
