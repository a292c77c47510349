package org.telnerio.libretto.parser;

/**
 * Token types of the Libretto lexer and parser. Display.tokshow is indexed by ordinal (100 slots).
 */
public enum TokenType {
	// lexical tokens
	KEYWORD,			// keyword; value = KeyWord ordinal
	QNAME,				// qualified name
	PROP_NAME,			// property name
	KEY_PROP,			// @key, retyped to PROP_NAME with the key mark
	OBJ_NAME,			// &name
	CLASS_NAME,			// class name
	ONTO_NAME,			// ontology name
	DATATYPE_NAME,		// datatype name
	ENTITY_TYPE,		// %entity; obj = its id
	LIB_TYPE,			// library value
	BASIC_TYPE,			// literal; obj = Integer, Long, Double or String
	VAR_REF,			// $v; value = variable number, negative for locals
	QUESTION,			// ? parameter
	DOT,				// .
	DDOT,				// ..
	SLASH,				// /
	DSLASH,				// //
	OPER,				// operation; value = Operation ordinal, obj = its text
	PROP_OPERATOR,		// := .= += --; value = Operator ordinal
	ASTERISK,			// * or ns:*; value = Asterisk ordinal
	FUNCTOR,			// name( ; value = arity
	FORALL_QUANT,		// ! and !!
	DELIM,				// delimiter; value = Delimiter ordinal
	COMMENT,			// # comment
	GEN_RULE,			// => or -->
	ESCAPER,			// ! escaper
	QUOTE,				// `
	MAP,				// &{ (new map)
	EMBEDDED_LANG,		// lang::...; obj = [language, code, expressions]
	STRING_SEGMENT,		// "a{e}b"
	INDX,				// index
	INDX_OPER,			// at e
	INVERSE_OPROP_NAME,	// ~p for an o-property
	INVERSE_TPROP_NAME,	// ~p for a t-property
	INVERSE_KEY,		// ~@key
	EDITED_PROP_NAME,	// property changed by a property command
	// instructions and expressions
	PROGRAM,
	QUERY_INSTR,
	DECLARE_INSTR,		// def/gen; value = function number
	ONT_MODIFY_INSTR,	// ontology/prefix
	CLS_MODIFY_INSTR,	// class X ...
	REQUIRE_INSTR,		// require
	NAMESPACES,			// namespaces of another program
	ASSIGN_INSTR,		// $v = e
	PATH_EXP,
	TERM_EXP,			// term in Polish order
	SET_EXP,			// (a, b)
	QUOTED_EXP,			// quoted (anonymous) expression
	CLOSURE,			// run-time closure: sub 0 = function, obj = frame
	ANONYM_FUN,			// _{...}
	OPROP_UPDATER,		// o-property declaration in a class
	TPROP_UPDATER,		// t-property declaration in a class
	PROPERTY_COMMAND,	// property command in a modifier
	OBJ_MODIFIER,		// {...}
	OBJ_MODIFY_INSTR,	// the operator of a property command; value = Operator ordinal
	MODIF_SWITCH,		// switch as a modifier
	MAP_OBJECT_CREATOR,	// class &obj {...}, &{...}
	SET_FIELD,			// as $n
	GET_FIELD,			// ^^n
	FUN_CALL,			// value = function number
	IF_EXP,
	FOR_EXP,
	SWITCH,				// {case c => v; ...}
	AUTOMATA,			// {start ... --> ...}; obj = IterProg
	PREDICATE,			// [...]
	SORTER,				// e << k1, k2 >>
	EMPTY_CONTEXT,
	YIELD,
	BREAK,
	RETURN
}
