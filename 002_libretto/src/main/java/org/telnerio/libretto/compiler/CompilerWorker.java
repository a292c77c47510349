package org.telnerio.libretto.compiler;

/**
 * Gives the predicate compiler. There is no compiled form, so predicates are interpreted.
 */
public class CompilerWorker {

	public static Compiler getInstance() {
		return null;
	}
}
