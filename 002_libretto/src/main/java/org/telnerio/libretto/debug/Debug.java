package org.telnerio.libretto.debug;

import org.telnerio.libretto.parser.Sequence;

/**
 * Debugging hooks.
 */
public class Debug {

	/** The statements of the last program that ran to its end. */
	public static Sequence progseq;
}
