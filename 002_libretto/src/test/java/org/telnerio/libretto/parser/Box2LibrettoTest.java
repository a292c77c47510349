/*
 * Writes a box's contents as Libretto source with Handler.box2libretto, and either checks the text
 * or runs it into a second, empty box. run executes a program in a fresh QContext and returns the
 * written source, so a round trip is run on box1 followed by running that text on box2. lines lets
 * two outputs be compared whatever their order. Each test closes both workers and then both boxes
 * in finally.
 */
package org.telnerio.libretto.parser;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fenvara.model.OProperty;
import org.fenvara.model.OntClass;
import org.fenvara.model.OntObject;
import org.fenvara.model.Ontology;
import org.fenvara.model.TProperty;
import org.junit.Test;
import org.telnerio.box.Box;
import org.telnerio.box.BoxWorker;
import org.telnerio.box.box2model.BoxConnection;
import org.telnerio.box.query.QContext;
import org.telnerio.libretto.Handler;
import org.telnerio.storage.StorageBox;

public class Box2LibrettoTest {

	/** An ontology with classes, properties, objects and values is written as Libretto source. */
	@Test
	public void boxWrittenAsLibretto() {
		Box box = new StorageBox();
		BoxWorker w = box.work();
		try {
			// The ontology is built through the model API on top of the worker, not by a program.
			Ontology ont = new BoxConnection(w).createOntology("http://b2l-test/");
			OntClass person = ont.createOntClass("Person");
			ont.createOntClass("Student", person);
			TProperty name = ont.createTProperty("name", person, "http://telnerio.org/#string", null, 1);
			OProperty friend = ont.createOProperty("friend", person, person, null, null);
			OntObject john = ont.createOntObject("john", person), mary = ont.createOntObject("mary", person);
			john.addTPropertyString(name, "John");
			john.addOPropertyValue(friend, mary);

			StringWriter out = new StringWriter();
			new Handler().box2libretto(w, out);
			String s = out.toString();
			// The writer picks its own one-character prefix, and the captured prefix is used to
			// build each expected fragment.
			Matcher m = Pattern.compile("ontology (\\w) \"http://b2l-test/\";").matcher(s);
			assertTrue(s, m.find());
			String p = m.group(1);
			// Student's body starts on a new line after a brace, name is written with cardinality
			// [,1], and each of john's values is written with += on its own tab-indented line.
			for (String part : new String[] {"class " + p + ":Person;", "class " + p + ":Student extends " + p + ":Person\n{",
					p + ":name v:string [,1]", p + ":friend " + p + ":Person", p + ":Person &" + p + ":mary;",
					"&" + p + ":john\n{\n\t" + p + ":name += \"John\";\n\t" + p + ":friend += &" + p + ":mary\n};"})
				assertTrue(part + " in\n" + s, s.contains(part));
		} finally {
			w.close();
			box.close();
		}
	}

	/** The written text runs into an empty box and gives back the same ontology, classes, properties, objects and values. */
	@Test
	public void writtenTextRunsIntoNewBox() {
		Box box1 = new StorageBox(), box2 = new StorageBox();
		BoxWorker w1 = box1.work(), w2 = box2.work();
		try {
			String s1 = run(w1, "ontology a \"http://b2l-rt/\"; class a:Animal(a:name v:string);"
					+ " class a:Bird extends a:Animal {a:wings v:int [1,2]; a:friend a:Animal; a:tags v:string [,3]; a:any};"
					+ " v:new-object(\"a:stone\"); a:Animal &a:rex {a:name = \"Rex\\nthe dog\"}; a:Bird &a:tweety {a:name = \"Tweety\"; a:wings = 2;"
					+ " a:tags = (\"y\", \"x\"); a:friend = &a:rex; a:any = (&a:tweety, &a:rex, &a:stone)}; &{@age = 3; @who = &a:rex};");
			// The text written from box1 is run into box2, and box2's text must match it.
			String s2 = run(w2, s1);
			assertEquals(lines(s1), lines(s2));
			// The values of a:tags keep their order, y before x.
			assertEquals(asList("y", "x"), w2.qStrings(new QContext(), "prefix a \"http://b2l-rt/\"; &a:tweety/a:tags;"));
		} finally {
			w1.close();
			w2.close();
			box1.close();
			box2.close();
		}
	}

	/** Generated prefixes pass over v, which stays the base ontology's (v:string, v:new-object). */
	@Test
	public void manyOntologiesRunIntoNewBox() {
		Box box1 = new StorageBox(), box2 = new StorageBox();
		BoxWorker w1 = box1.work(), w2 = box2.work();
		try {
			StringBuilder p = new StringBuilder();
			// Each of the 23 ontologies uses "." as its prefix, so the writer has to give each one
			// its own prefix.
			for (int i = 0; i < 23; i++)
				p.append("ontology . \"http://b2l-o" + i + "/\"; class C(n v:string); C &x {n = \"" + i + "\"};");
			w2.q(new QContext(), run(w1, p.toString()));
			// The last ontology's object reads back 22.
			assertEquals(asList("22"), w2.qStrings(new QContext(), "prefix p \"http://b2l-o22/\"; &p:x/p:n;"));
		} finally {
			w1.close();
			w2.close();
			box1.close();
			box2.close();
		}
	}

	/** A light-weight object (v:obj()) is written with its values, so a value that refers to it runs. */
	@Test
	public void lightWeightObjectsRunIntoNewBox() {
		Box box1 = new StorageBox(), box2 = new StorageBox();
		BoxWorker w1 = box1.work(), w2 = box2.work();
		try {
			// $l is a light-weight object with key k, held by a:x's a:o.
			w2.q(new QContext(), run(w1, "ontology a \"http://b2l-lw/\"; class a:P(a:o); $l = v:obj(); $l {@k = \"v\"}; a:P &a:x {a:o = $l};"));
			assertEquals(asList("v"), w2.qStrings(new QContext(), "prefix a \"http://b2l-lw/\"; &a:x/a:o/@k;"));
		} finally {
			w1.close();
			w2.close();
			box1.close();
			box2.close();
		}
	}

	private static String run(BoxWorker w, String program) {
		QContext ctx = new QContext();
		w.q(ctx, program);
		StringWriter out = new StringWriter();
		new Handler().box2libretto(w, out);
		return out.toString();
	}

	/** The lines without ';', sorted: objects, properties and values may come in another order. */
	private static List<String> lines(String s) {
		String[] l = s.replace(";", "").split("\n");
		Arrays.sort(l);
		return asList(l);
	}
}
