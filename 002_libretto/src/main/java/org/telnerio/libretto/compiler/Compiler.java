package org.telnerio.libretto.compiler;

import org.telnerio.libretto.LocalContext;
import org.telnerio.libretto.M;
import org.telnerio.libretto.collection.OntCollection;
import org.telnerio.libretto.parser.Token;

/**
 * A compiled form of predicates, which Interp tries before interpreting them.
 */
public interface Compiler {

	OntCollection calcPredicate(LocalContext lc, Object cur, Token pred, M mode, Object ddot);
}
