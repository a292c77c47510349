/*
 * Drives the Interpreter's modifier methods directly with hand-built token trees over a FastBox
 * session, then reads the resulting ontology back through the interpreter's connection. tok, name
 * and num build the trees. Each test applies the ontology modifier first, then the class
 * modifiers, then the object modifier, and closes the session before the box.
 */
package org.telnerio.libretto.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.fenvara.model.OProperty;
import org.fenvara.model.OntClass;
import org.fenvara.model.OntObject;
import org.fenvara.model.Ontology;
import org.fenvara.model.TProperty;
import org.junit.Test;
import org.telnerio.fast.box.FastBox;
import org.telnerio.libretto.Handler;
import org.telnerio.libretto.LocalContext;

public class InterpreterTest {
	/**
	 * Namespace of the test ontology: name() uses it as both prefix and URI of every named token,
	 * and the ontology modifier receives it as its BASIC_TYPE sub-token's name.
	 */
	private static final String U = "http://interpreter.example/";

	/** A token whose prefix is also its URI, with the given sub-tokens. */
	private static Token tok(TokenType type, int value, String prefix, String name, Token... subs) {
		// setUri is given the prefix, so a token's prefix and URI are the same string.
		Token t = new Token(type, value, prefix, name, null, null);
		t.setUri(prefix);
		// Sub-tokens are appended in argument order, and a trailing null argument, as in the
		// updaters below, is passed to addToken as well.
		for (Token sub : subs)
			t.getSeq().addToken(sub);
		return t;
	}

	private static Token name(TokenType type, String name) {
		return tok(type, 0, U, name);
	}

	private static Token num(int value) {
		// Numbers travel in Token.value with no prefix or name.
		return tok(TokenType.BASIC_TYPE, value, null, null);
	}

	/** Ontology, class (superclass, t- and o-property, max -1 unbounded) and object modifiers reach the session. */
	@Test
	public void appliesModifiersToItsSession() {
		FastBox box = new FastBox();
		Interpreter in = new Interpreter(new LocalContext(new Handler(), box.work()));
		try {
			// CREATE on the ontology, with sub-tokens naming the prefix "i" and the namespace U.
			in.applyOntologyModifier(tok(TokenType.ONT_MODIFY_INSTR, KeyWord.CREATE.ordinal(), null, null,
				tok(TokenType.PROP_NAME, 0, null, "i"), tok(TokenType.BASIC_TYPE, 0, null, U)));
			// The keyword's ordinal is the instruction code carried in Token.value.
			int cu = KeyWord.CREATE_OR_UPDATE.ordinal();
			in.applyClassModifier(tok(TokenType.CLS_MODIFY_INSTR, cu, null, null, name(TokenType.CLASS_NAME, "Agent")));
			// Person's sub-tokens are its name, the superclass Agent, a t-property age (min 0, max
			// -1, datatype int) and an o-property knows (min 1, max -1, range Person).
			in.applyClassModifier(tok(TokenType.CLS_MODIFY_INSTR, cu, null, null, name(TokenType.CLASS_NAME, "Person"),
				name(TokenType.CLASS_NAME, "Agent"),
				tok(TokenType.TPROP_UPDATER, 0, null, null, name(TokenType.PROP_NAME, "age"), num(0), num(-1),
					tok(TokenType.DATATYPE_NAME, 0, null, "int"), null),
				tok(TokenType.OPROP_UPDATER, 0, null, null, name(TokenType.PROP_NAME, "knows"), num(1), num(-1),
					name(TokenType.CLASS_NAME, "Person"), null)));
			Token ann = tok(TokenType.OBJ_MODIFIER, KeyWord.CREATE.ordinal(), null, null,
				name(TokenType.PROP_NAME, "ann"), name(TokenType.CLASS_NAME, "Person"));
			// The same token is applied again below to reach the duplicate case.
			in.applyObjecModifier(ann);

			Ontology ont = in.con.getOntology(U);
			OntClass person = ont.getOntClass("Person");
			assertTrue(person.isSubclassOf(ont.getOntClass("Agent")));
			TProperty age = ont.getTProperty("age");
			assertEquals(person, age.getDomain());
			// The datatype int resolves to a full name in the built-in namespace, not under U.
			assertEquals("http://telnerio.org/#int", age.getRange().getFullName());
			// The -1 passed as the maximum comes back as no maximum at all.
			assertNull(age.getMaxCardinality());
			OProperty knows = ont.getOProperty("knows");
			assertEquals(person, knows.getRange());
			assertEquals(Integer.valueOf(1), knows.getMinCardinality());
			// ann is an Agent only through Person's superclass, so this checks that inheritance
			// reaches objects.
			assertTrue(ont.getOntObject("ann").isInstanceOf(ont.getOntClass("Agent")));
			// A second CREATE of the same object must throw a RuntimeException whose message says
			// it already exists.
			try {
				in.applyObjecModifier(ann);
				fail("CREATE of an existing object");
			} catch (RuntimeException e) {
				assertTrue(e.getMessage().contains("already exists"));
			}
		} finally {
			in.ses.close();
			box.close();
		}
	}

	/** A created class may extend an existing class, and an object modifier gives back its object. */
	@Test
	public void createdClassExtendsAnExistingOne() {
		FastBox box = new FastBox();
		Interpreter in = new Interpreter(new LocalContext(new Handler(), box.work()));
		try {
			// Every step here uses plain CREATE, where the first test used CREATE_OR_UPDATE for
			// classes.
			int c = KeyWord.CREATE.ordinal();
			in.applyOntologyModifier(tok(TokenType.ONT_MODIFY_INSTR, c, null, null,
				tok(TokenType.PROP_NAME, 0, null, "i"), tok(TokenType.BASIC_TYPE, 0, null, U)));
			in.applyClassModifier(tok(TokenType.CLS_MODIFY_INSTR, c, null, null, name(TokenType.CLASS_NAME, "Agent")));
			in.applyClassModifier(tok(TokenType.CLS_MODIFY_INSTR, c, null, null, name(TokenType.CLASS_NAME, "Person"),
				name(TokenType.CLASS_NAME, "Agent")));
			// applyObjecModifier returns the object it made, which must equal the one found by
			// name.
			OntObject ann = in.applyObjecModifier(tok(TokenType.OBJ_MODIFIER, c, null, null,
				name(TokenType.PROP_NAME, "ann"), name(TokenType.CLASS_NAME, "Person")));

			Ontology ont = in.con.getOntology(U);
			assertTrue(ont.getOntClass("Person").isSubclassOf(ont.getOntClass("Agent")));
			assertEquals(ont.getOntObject("ann"), ann);
		} finally {
			in.ses.close();
			box.close();
		}
	}
}
