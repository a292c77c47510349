/*
 * Loads SQL into the box with Handler.sql2ontobox, turns SELECT statements into Libretto paths
 * with Handler.sql2path, and runs those paths to check the rows they find. The constructor loads a
 * Person table with three rows; JUnit makes a new instance per test, so every test starts from
 * them. select runs a path and sorts the strings, so assertions do not depend on result order.
 */
package org.telnerio.libretto.parser.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.telnerio.box.Box;
import org.telnerio.box.BoxWorker;
import org.telnerio.box.query.QContext;
import org.telnerio.libretto.Handler;
import org.telnerio.storage.StorageBox;

public class SQLParserTest {
	private static final String URI = "http://sql-test/db";

	private final Box box = new StorageBox();
	private final BoxWorker w = box.work();
	private final QContext ctx = new QContext();

	public SQLParserTest() {
		// Ann has id 1, age 31 and city Oslo. Bob's, whose doubled quote is read as one, has id 2,
		// age 25 and a NULL city. Cy, inserted by column list, has age 40, no id and no city.
		new Handler().sql2ontobox(w, new StringReader(
				"CREATE TABLE Person (id INT PRIMARY KEY, name VARCHAR(20) NOT NULL, age INT, city VARCHAR(20));\n"
				+ "INSERT INTO Person VALUES (1, 'Ann', 31, 'Oslo'), (2, 'Bob''s', 25, NULL);\n"
				+ "insert into Person (name, age) values ('Cy', 40)"), URI);
	}

	@After
	public void close() {
		w.close();
		box.close();
	}

	private static String path(String sql) {
		StringWriter out = new StringWriter();
		Handler.sql2path(new StringReader(sql), out, URI);
		return out.toString();
	}

	private List<String> select(String sql) {
		List<String> res = w.qStrings(ctx, path(sql));
		Collections.sort(res);
		return res;
	}

	/** Rows go into the ontology and a SELECT becomes the path that finds them. */
	@Test
	public void sqlDataIntoOntologyAndQueryAsPath() {
		// The alias p is dropped, and the columns become properties under the prefix s.
		assertEquals("prefix s \"" + URI + "\";\ns:Person[s:age > 30]/s:name;\n",
				path("SELECT name FROM Person p WHERE p.age > 30"));
		assertEquals(Arrays.asList("Ann", "Cy"), select("SELECT name FROM Person p WHERE p.age > 30"));
	}

	@Test
	public void whereConditions() {
		// NOT excludes Bob's, aged 25, so Ann (31) and Cy (40) remain.
		assertEquals(Arrays.asList("Ann", "Cy"), select("SELECT name FROM Person WHERE age >= 25 AND NOT name = 'Bob''s'"));
		assertEquals(Arrays.asList("Bob's", "Cy"), select("SELECT name FROM Person WHERE (age < 30 OR age > 35) AND city IS NULL"));
		// AND binds tighter. Ann matches on city; Bob's fails id <> 2; Cy has no id or city, so
		// nothing matches for her.
		assertEquals(Arrays.asList("Ann"), select("select name from Person where city is not null or id <> 2 and id > -1"));
		// Both columns come back as values, sorted together.
		assertEquals(Arrays.asList("31", "Ann"), select("SELECT name, age FROM Person WHERE id = 1;"));
		// SELECT * yields the row objects, and one row is Cy.
		assertEquals(1, w.qObjects(ctx, path("SELECT * FROM Person WHERE name = 'Cy'")).size());
	}

	@Test
	public void tablesShareAColumnName() {
		// Pet also has an id column in the same URI; the two stay apart, so Person's ids are still
		// 1 and 2.
		new Handler().sql2ontobox(w, new StringReader("CREATE TABLE Pet (id INT, title VARCHAR(9)); INSERT INTO Pet VALUES (7, 'x')"), URI);
		assertEquals(Arrays.asList("7"), select("SELECT id FROM Pet"));
		assertEquals(Arrays.asList("1", "2"), select("SELECT id FROM Person"));
	}

	@Test
	public void booleanValues() {
		new Handler().sql2ontobox(w, new StringReader("CREATE TABLE Flag (tag VARCHAR(9), ok BOOLEAN); INSERT INTO Flag VALUES ('a', TRUE), ('b', FALSE)"), URI);
		assertEquals(Arrays.asList("a"), select("SELECT tag FROM Flag WHERE ok = TRUE"));
		assertEquals(Arrays.asList("b"), select("SELECT tag FROM Flag WHERE ok = false"));
	}

	/** As in SQL, a NULL column (Cy's id, Bob's and Cy's city) matches no comparison, even under NOT. */
	@Test
	public void nullMatchesNoComparison() {
		// Cy's id is missing, so id <> 1 gives only Bob's.
		assertEquals(Arrays.asList("Bob's"), select("SELECT name FROM Person WHERE id <> 1"));
		assertEquals(Arrays.asList(), select("SELECT name FROM Person WHERE city != 'Oslo'"));
		assertEquals(Arrays.asList("Bob's"), select("SELECT name FROM Person WHERE NOT (id = 1)"));
		// Ann's city is Oslo and Bob's id is 2, so the inner AND is false for both; Cy's missing
		// values keep her out.
		assertEquals(Arrays.asList("Ann", "Bob's"), select("SELECT name FROM Person WHERE NOT (id = 1 AND city = 'x')"));
	}

	@Test
	public void lineBreakInString() {
		// The CR LF inside the quoted value is kept and matched.
		new Handler().sql2ontobox(w, new StringReader("INSERT INTO Person (id, name) VALUES (5, 'Ed\r\nJo')"), URI);
		assertEquals(Arrays.asList("5"), select("SELECT id FROM Person WHERE name = 'Ed\r\nJo'"));
	}

	@Test
	public void errorsNameTheirPlace() {
		// The error is on the second line of the input.
		RuntimeException e = assertThrows(RuntimeException.class, () -> new Handler().sql2ontobox(w,
				new StringReader("INSERT INTO Person VALUES\n(3, 'Di', 20, 'Rome' 'x')"), URI));
		assertTrue(e.getMessage(), e.getMessage().contains("[2:"));
		// LIKE, and a comparison missing its right side, are both refused.
		assertThrows(RuntimeException.class, () -> path("SELECT name FROM Person WHERE name LIKE 'A%'"));
		assertThrows(RuntimeException.class, () -> path("SELECT name FROM Person WHERE age > "));
	}
}
