/*
 * Tests the rules BoxWriter enforces on values, subclass links and names. Each test gets a fresh
 * in-memory StorageBox in which the field initializers make an ontology, classes A and B and
 * objects x and y. Each broken rule must throw one given exception type through fails. The asserts
 * that follow show that refused changes left no values behind.
 */
package org.telnerio.fast.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.telnerio.box.Box;
import org.telnerio.box.BoxWorker;
import org.telnerio.box.BoxWriter;
import org.telnerio.box.exception.AlreadyExistsException;
import org.telnerio.box.exception.DomainException;
import org.telnerio.box.exception.NotFoundException;
import org.telnerio.box.exception.RangeException;
import org.telnerio.storage.StorageBox;

public class ActionRulesTest {
	private static final String URI = "http://test.example/";

	private final Box box = new StorageBox();
	private final BoxWorker w = box.work();
	private final BoxWriter wr = w.write();
	private final int ont = wr.newOntology(URI);
	/**
	 * Field initializers run in order, so the ontology exists before these names are made in it; a
	 * name in an unknown ontology throws NotFoundException.
	 */
	private final int a = wr.newClass(URI + "#A"), b = wr.newClass(URI + "#B");
	private final int x = wr.newObject(URI + "#x"), y = wr.newObject(URI + "#y");

	@After
	public void close() {
		w.close();
		box.close();
	}

	/**
	 * Passes only if change throws exactly the expected class, not a subclass; the AssertionError
	 * from fail is an Error, so it escapes the catch and fails the test.
	 */
	private static void fails(Class<? extends Exception> expected, Runnable change) {
		try {
			change.run();
			fail("no " + expected.getSimpleName());
		} catch (Exception e) {
			assertEquals(e.toString(), expected, e.getClass());
		}
	}

	/** Domain, range, index, value type and maximum cardinality are checked before a value is added. */
	@Test
	public void valueChecks() {
		int link = wr.newOProperty(URI + "#link"), num = wr.newTProperty(URI + "#num");
		wr.setDomain(link, a);
		wr.setRange(link, b);
		wr.setDomain(num, a);
		wr.setRange(num, w.id("http://telnerio.org/#int"));
		wr.annotate(num, "http://telnerio.org/#maxcard", "1");
		// x has no class yet, so x lies outside the domain A of both link and num.
		fails(DomainException.class, () -> wr.addObject(x, link, y));
		fails(DomainException.class, () -> wr.addInt(x, num, 1));
		wr.addObjectClass(x, a);
		// x is now of class A but not B, so it cannot be a value of link.
		fails(RangeException.class, () -> wr.addObject(x, link, x));
		// y's class SubB becomes a subclass of B only afterwards, and adding y then succeeds, so
		// the range check sees subclass links made later.
		wr.addObjectClass(y, wr.newClass(URI + "#SubB"));
		wr.addSubclass(b, w.id(URI + "#SubB"));
		wr.addObject(x, link, y);
		// With one value, inserting at index 2 is out of range, and so is removing index 1.
		fails(IndexOutOfBoundsException.class, () -> wr.addObject(x, link, 2, y));
		fails(IndexOutOfBoundsException.class, () -> wr.removeValue(x, link, 1));
		fails(NumberFormatException.class, () -> wr.addString(x, num, "one"));
		wr.addInt(x, num, 1);
		// maxcard 1 refuses a second int on x.
		fails(IllegalArgumentException.class, () -> wr.addInt(x, num, 2));
		fails(IllegalStateException.class, () -> wr.setRange(num, null));
		assertArrayEquals(new String[] {"1"}, w.strings(x, num));
		assertArrayEquals(new int[] {y}, w.objects(x, link));
	}

	/** A class is no subclass of itself, links may not close a cycle, a redundant direct link is fine. */
	@Test
	public void subclassCycles() {
		int c = wr.newClass(URI + "#C");
		wr.addSubclass(a, b);
		wr.addSubclass(b, c);
		// A to C is already implied through B, but the direct link is still accepted.
		wr.addSubclass(a, c);
		fails(IllegalArgumentException.class, () -> wr.addSubclass(b, b));
		// C to A would close the loop A, B, C.
		fails(IllegalArgumentException.class, () -> wr.addSubclass(c, a));
		assertArrayEquals(new int[] {a}, w.classes(b));
		// C has A and B above it, and A has B and C below it.
		assertEquals(2, w.classes(c).length);
		assertEquals(2, w.subclasses(a).length);
	}

	/** Renames keep the id; names are unique per ontology over all kinds; a new URI renames the members. */
	@Test
	public void rename() {
		wr.annotate(x, URI + "#note", "n");
		wr.rename(x, URI + "#x2");
		assertEquals(URI + "#x2", w.name(x));
		assertNull(w.id(URI + "#x"));
		// Renaming to its own current name is accepted.
		wr.rename(x, URI + "#x2");
		fails(AlreadyExistsException.class, () -> wr.rename(x, URI + "#A"));
		// Names are unique across kinds, so a t-property cannot take the object y's name.
		fails(AlreadyExistsException.class, () -> wr.newTProperty(URI + "#y"));
		wr.newOntology("http://other.example/");
		// An object cannot be renamed into another ontology.
		fails(IllegalArgumentException.class, () -> wr.rename(x, "http://other.example/#x"));
		fails(IllegalArgumentException.class, () -> wr.newOntology("123"));
		fails(NotFoundException.class, () -> wr.newClass("http://missing.example/#C"));
		// Renaming the ontology also moves the names of its members and the annotation names under
		// its URI.
		wr.rename(ont, "http://renamed.example/");
		assertEquals("http://renamed.example/#x2", w.name(x));
		assertEquals(ont, w.ontology(y));
		assertEquals("n", w.anno(x, "http://renamed.example/#note"));
	}
}
