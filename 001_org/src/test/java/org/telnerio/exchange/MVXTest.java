/*
 * Tests MVX export and import between two in-memory StorageBoxes. fill builds a sample in box1's
 * worker, and files go to a temporary folder made per test. Import into box2's worker is checked
 * by exporting again and by reading values back. It also covers exporting one ontology with or
 * without its objects, a light-weight object held by a named one, and how non-MVX, missing and
 * malformed files are refused.
 */
package org.telnerio.exchange;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.telnerio.box.Box;
import org.telnerio.box.BoxWorker;
import org.telnerio.box.BoxWriter;
import org.telnerio.storage.StorageBox;

public class MVXTest {
	/**
	 * B's object is classed by A's Person and valued through A's name property, so B's file relies
	 * on A's schema being imported too.
	 */
	private static final String A = "http://mvx-test/a", B = "http://mvx-test/b", TITLE = "http://fenvara.org/model#title";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Two separate boxes, so an import lands in a box that has never held the data; JUnit makes a
	 * new instance, and so new boxes, for each test.
	 */
	private final Box box1 = new StorageBox(), box2 = new StorageBox();
	private final BoxWorker w1 = box1.work(), w2 = box2.work();

	@After
	public void close() {
		box1.close();
		box2.close();
	}

	/** A: a type, classes with a subclass link, properties, objects, ordered values, annotations; B: an object of A's class. */
	private void fill() {
		BoxWriter wr = w1.write();
		wr.annotate(wr.newOntology(A), TITLE, "A");
		wr.annotate(wr.newType(A + "#money"), TITLE, "money");
		int person = wr.newClass(A + "#Person"), student = wr.newClass(A + "#Student"), group = wr.newClass(A + "#Group");
		wr.addSubclass(person, student);
		int name = wr.newTProperty(A + "#name"), age = wr.newTProperty(A + "#age"), in = wr.newOProperty(A + "#group");
		wr.setDomain(name, person);
		wr.setRange(name, w1.id("http://telnerio.org/#string"));
		wr.annotate(name, "http://telnerio.org/#maxcard", "5");
		wr.setRange(age, w1.id("http://telnerio.org/#int"));
		wr.setDomain(in, student);
		wr.setRange(in, group);
		int g = wr.newObject(A + "#g1"), s = wr.newObject(A + "#s1");
		wr.addObjectClass(g, group);
		wr.addObjectClass(s, student);
		// The title and the strings carry question marks, carets, newlines and an empty string;
		// their order "b..", "", "a" is read back to check that value order survives.
		wr.annotate(s, TITLE, "S ?^\n");
		for (String v : new String[] {"b ? ^ x\ny", "", "a"}) {
			wr.addString(s, name, v);
		}
		wr.addString(s, age, "21");
		wr.addObject(s, in, g);
		wr.newOntology(B);
		int b = wr.newObject(B + "#b1");
		wr.addObjectClass(b, person);
		wr.addString(b, name, "B");
	}

	/**
	 * Lines are sorted before comparing, so two exports need the same set of lines, not the same
	 * order.
	 */
	private static List<String> sortedLines(File f) throws Exception {
		List<String> lines = Files.readAllLines(f.toPath());
		lines.sort(null);
		return lines;
	}

	@Test
	public void boxComesBackEqualInAnotherBox() throws Exception {
		fill();
		File f = tmp.newFile(), again = tmp.newFile();
		MVX.exportFile(f, w1);
		MVX.importFile(f, w2);
		MVX.exportFile(again, w2);
		// Exporting the imported box must give the same lines again, so nothing MVX writes was
		// lost on import.
		assertEquals(sortedLines(f), sortedLines(again));
		int s = w2.id(A + "#s1");
		assertEquals(Arrays.asList("b ? ^ x\ny", "", "a"), Arrays.asList(w2.strings(s, w2.id(A + "#name"))));
		assertArrayEquals(new int[] {w2.id(A + "#g1")}, w2.objects(s, w2.id(A + "#group")));
		assertEquals("S ?^\n", w2.anno(s, TITLE));
		assertEquals("5", w2.anno(w2.id(A + "#name"), "http://telnerio.org/#maxcard"));
		assertEquals("money", w2.anno(w2.id(A + "#money"), TITLE));
	}

	@Test
	public void ontologyWithOrWithoutObjects() throws Exception {
		fill();
		File schema = tmp.newFile(), b = tmp.newFile();
		// false leaves A's objects g1 and s1 out of the schema file; true writes B's object b1
		// into its file.
		MVX.exportOntology(w1, schema, w1.id(A), false);
		MVX.exportOntology(w1, b, w1.id(B), true);
		MVX.importFile(schema, w2);
		// Importing the same schema a second time must not fail; the asserts below still see
		// Student with the single superclass Person.
		MVX.importFile(schema, w2);
		MVX.importFile(b, w2);
		// A has no objects in box2 because the schema export left them out.
		assertEquals(0, w2.objects(w2.id(A)).length);
		assertArrayEquals(new int[] {w2.id(A + "#Person")}, w2.classesDirect(w2.id(A + "#Student")));
		int b1 = w2.id(B + "#b1");
		// b1 comes from B's file yet keeps its class from A's schema.
		assertArrayEquals(new int[] {w2.id(A + "#Person")}, w2.classesDirect(b1));
		assertArrayEquals(new String[] {"B"}, w2.strings(b1, w2.id(A + "#name")));
	}

	@Test
	public void refusesOtherFiles() throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), "<xml/>\n".getBytes());
		// A file that is not MVX gives IllegalArgumentException, while a missing file gives
		// UncheckedIOException.
		assertThrows(IllegalArgumentException.class, () -> MVX.importFile(f, w2));
		assertThrows(UncheckedIOException.class, () -> MVX.importFile(new File(tmp.getRoot(), "none"), w2));
	}

	/** A light-weight object held by a named one comes back with its class and value, held by the same owner. */
	@Test
	public void lightWeightObjectComesBack() throws Exception {
		fill();
		BoxWriter wr = w1.write();
		// The light-weight object has no name, so it can only come back through s1, which holds
		// it.
		int lw = wr.newLWObject();
		wr.addObjectClass(lw, w1.id(A + "#Group"));
		wr.addString(lw, w1.id(A + "#age"), "3");
		wr.addObject(w1.id(A + "#s1"), w1.id(A + "#group"), lw);
		File f = tmp.newFile();
		MVX.exportFile(f, w1);
		MVX.importFile(f, w2);
		// Commit first; commit collects light-weight objects that nothing holds, so the object
		// must survive because s1 holds it.
		w2.commit();
		// Index 1 because fill added g1 to s1's group first, so the light-weight object is the
		// second value.
		int held = w2.objects(w2.id(A + "#s1"), w2.id(A + "#group"))[1];
		assertArrayEquals(new int[] {w2.id(A + "#Group")}, w2.classesDirect(held));
		assertArrayEquals(new String[] {"3"}, w2.strings(held, w2.id(A + "#age")));
	}

	@Test
	public void unknownLineReportsItself() throws Exception {
		File f = tmp.newFile();
		// The header line is accepted; the second line starts with an unknown word, and the
		// message names only that word.
		Files.write(f.toPath(), "MVX 1\nNoSuch http://mvx-test/a#none\n".getBytes());
		assertEquals("Unknown MVX line: NoSuch", assertThrows(IllegalArgumentException.class, () -> MVX.importFile(f, w2)).getMessage());
	}
}
