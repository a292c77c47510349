package org.telnerio.libretto.parser;

/**
 * Keywords; Token.value holds the ordinal. Display.keyshow is indexed by ordinal (50 slots).
 * CREATE, UPDATE and CREATE_OR_UPDATE are also the modes of object and class modifiers.
 */
public enum KeyWord {
	QUERY, FUNCTION, GENERATOR, IF, ELSE, FOR, ONTOLOGY, PREFIX, CLASS, REQUIRE, EXTENDS,
	YIELDKW, BREAKKW, RETURNKW, VARKW, CREATE, UPDATE, CREATE_OR_UPDATE
}
