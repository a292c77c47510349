/*
 * Tells apart the two wildcard forms an ASTERISK token can carry.
 */
package org.telnerio.libretto.parser;

public enum Asterisk {
	AST_ALL,	// '*'
	AST_NS		// NSpref:*
}
