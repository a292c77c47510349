package org.telnerio.libretto;

/**
 * The context (card) type of a function: how it takes its context value.
 * Token.value of a declaration holds the ordinal.
 */
public enum T {
	/** No context. */
	STATIC,
	/** Called once per context element. */
	ELEMENT_WISE,
	/** Takes the whole context collection at once (generators, aggregates). */
	COLLECTION_WISE
}
