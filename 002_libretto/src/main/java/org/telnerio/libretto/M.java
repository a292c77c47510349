package org.telnerio.libretto;

/**
 * The evaluation mode of Interp.calcPredicate.
 */
public enum M {
	/** Collect the computed values. */
	P_COMPUTE,
	/** Return the input elements for which the predicate holds. */
	P_FILTER,
	/** True only if the predicate holds for every input element (quantifiers). */
	P_ALL,
	/** Stop at the first true value. */
	P_CHECK
}
