package org.telnerio.libretto;

/**
 * The object modifier of a local context. Modifications are done by Interp itself, so it holds
 * nothing yet.
 */
public class Modifier {

	public Modifier(LocalContext lc, Interp interp) {
	}
}
