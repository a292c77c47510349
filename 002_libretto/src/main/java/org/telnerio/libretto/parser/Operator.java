package org.telnerio.libretto.parser;

/**
 * Property operators: := (or =), .=, += and --.
 */
public enum Operator {
	ASSIGN, INSERT_BEFORE, INSERT_AFTER, DELETE_VALUE
}
