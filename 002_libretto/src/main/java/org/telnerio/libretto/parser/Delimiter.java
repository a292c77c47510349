/*
 * Punctuation kinds; a DELIM token's value holds one ordinal, and EOF ends tokenizing.
 */
package org.telnerio.libretto.parser;

public enum Delimiter {
	OPEN_PARENTH,	//'('
	CLOSE_PARENTH,	//')'
	OPEN_BRACKET,	//'['
	CLOSE_BRACKET,	//']'
	LANGLE,			//'<'
	RANGLE,			//'>'
	OPEN_CURLY ,	//'{'
	CLOSE_CURLY,	//'}'
	COMMA,			//','
	SEMICOLON,		//';'
	EOF
}
