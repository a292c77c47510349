/*
 * Runs Libretto programs and parameterized queries through BoxWorker's q methods on a StorageBox,
 * and checks what each q variant returns. Before each test, setUp builds a box, a read-write
 * worker and a QContext and runs PEOPLE into them; tearDown closes the worker before the box. The
 * context keeps definitions and prefixes across calls, so later programs in a test can use what
 * earlier q calls put into it. QContext.detectError maps errors to a line and column, and one test
 * shares a single context among threads that each open their own read-only worker.
 */
package org.telnerio.box.query;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.telnerio.box.Box;
import org.telnerio.box.BoxWorker;
import org.telnerio.box.helper.MapHelper;
import org.telnerio.box.helper.VMap;
import org.telnerio.box.helper.Values;
import org.telnerio.storage.StorageBox;

/**
 * Libretto programs and queries through BoxWorker.q* and a QContext on a StorageBox.
 */
public class QContextTest {

	static final String PEOPLE = "ontology . \"http://test/\"; class Person(name v:string, age v:int, friend Person);"
		+ " Person &joe {name = \"Joe\"; age = 42}; Person &ann {name = \"Ann\"; age = 30; friend = &joe};";

	private Box box;
	private BoxWorker w;
	private QContext ctx;

	@Before
	public void setUp() {
		box = new StorageBox();
		w = box.work();
		ctx = new QContext();
		w.q(ctx, PEOPLE);
	}

	@After
	public void tearDown() {
		w.close();
		box.close();
	}

	private int id(String local) {
		return w.id("http://test/#" + local);
	}

	@Test
	public void programsGiveTheirLastValue() throws Exception {
		// A program's value is its last statement's; here the only statement is a string literal.
		assertEquals("/a", w.qString(ctx, "\"/a\";"));
		assertEquals(asList("Joe", "Ann"), w.qStrings(ctx, "Person/name;"));
		// The 1 is discarded, and the last statement yields joe as his full name.
		assertEquals("http://test/#joe", w.qString(ctx, "1; &ann/friend;"));
		assertEquals(asList(id("joe")), w.qObjects(ctx, "Person[age > 35];"));
		Values v = w.qValues(ctx, "&ann;");
		assertTrue(v.isObject());
		assertEquals(Integer.valueOf(id("ann")), v.object());
		// An empty result gives null from qString rather than an empty string.
		assertNull(w.qString(ctx, "Person[age > 100];"));
		// Both bounds of v:enum are included, so 1 to 3 gives three values.
		assertEquals(asList("1", "2", "3"), w.qStrings(ctx, "v:enum(1,3);"));
		// Each line of the temporary file becomes one value; the file is deleted after the check.
		Path lines = Files.write(Files.createTempFile("lines", ".txt"), asList("a", "b"));
		assertEquals(asList("a", "b"), w.qStrings(ctx, "v:read-lines(\"" + lines + "\");"));
		Files.delete(lines);
	}

	@Test
	public void queryParametersAreBound() {
		// Each ? is a parameter numbered from 0; with 35 bound, only Joe, aged 42, passes the
		// predicate.
		Query q = ctx.createQuery("Person[age > ?]/name;");
		q.setString(0, "35");
		assertEquals("Joe", w.qString(ctx, q));
		q = ctx.createQuery("?/name;");
		// A parameter can be bound again on the same Query; setObject takes a numeric id or a full
		// name, and setObj takes a local name.
		q.setObject(0, id("ann"));
		assertEquals("Ann", w.qString(ctx, q));
		q.setObject(0, "http://test/#joe");
		assertEquals("Joe", w.qString(ctx, q));
		q.setObj(0, "ann");
		assertEquals("Ann", w.qString(ctx, q));
		// With a list bound, the path runs from each object in order, so both names come back.
		q.setObjects(0, asList(id("joe"), id("ann")));
		assertEquals(asList("Joe", "Ann"), w.qStrings(ctx, q));
		q = ctx.createQuery("Person[name in ?]/age;");
		// Zed matches no one, so only Ann's age, 30, is returned.
		q.setStrings(0, asList("Ann", "Zed"));
		assertEquals(asList("30"), w.qStrings(ctx, q));
		// a ? as a later path step is the same parameter variable
		q = ctx.createQuery("&ann/friend/?/name;");
		// ann/friend is joe, yet the result is Ann, because the ? step yields the bound object.
		q.setObj(0, "ann");
		assertEquals("Ann", w.qString(ctx, q));
	}

	@Test
	public void prefixesAndDefinitionsStayInTheContext() {
		// The definition stays in ctx, so the next program can call greet on joe and get "Hi "
		// joined with his name.
		w.q(ctx, "def Person greet() {\"Hi \" ++ name};");
		assertEquals("Hi Joe", w.qString(ctx, "&joe/greet();"));
		// p is an extra prefix for the same ontology as ".", so both the object and the property
		// resolve through it.
		ctx.setPrefix("p", "http://test/");
		assertEquals("Ann", w.qString(ctx, "&p:ann/p:name;"));
		// The x binding made by require persists in the context, so the next program uses x:
		// functions without repeating it.
		w.q(ctx, "require x \"http://xml.telnerio.org/\";");
		assertEquals("t", w.qString(ctx, "\"<a><b>t</b></a>\"/x:read-xml()/x:e(\"b\")/x:t();"));
	}

	@Test
	public void mapsAreLiveViews() {
		// Keys are full property names; the age update below shows through this same VMap, so the
		// map reflects later changes.
		VMap joe = w.qMap(ctx, "&joe;");
		assertEquals(new HashSet<String>(asList("http://test/#name", "http://test/#age", "http://test/#friend")),
			joe.keySet());
		w.q(ctx, "&joe {age = 43};");
		assertEquals("43", joe.mString("http://test/#age"));
		// mMap follows the object property friend to a VMap of joe.
		assertEquals("Joe", w.qMap(ctx, "&ann;").mMap("http://test/#friend").mString("http://test/#name"));
		// This builds a map object with short keys k and o; o refers to joe.
		VMap m = w.qMap(ctx, "&{@k = \"v\"; @o = &joe};");
		assertEquals("v", m.mString("k"));
		// The same value is reached through the key's stored name, which MapHelper.tkey builds
		// from the map's id and the key k.
		assertEquals("v", m.get(w.name(MapHelper.tkey(w, m.id(), "k"))).string());
		assertEquals("Joe", m.mMap("o").mString("http://test/#name"));
		// Person yields joe before ann, so index 1 is ann.
		List<VMap> people = w.qMaps(ctx, ctx.createQuery("Person;"));
		assertEquals("http://test/#ann", people.get(1).name());
	}

	@Test
	public void errorsNameTheirPosition() {
		// Each reported position appends its line, then its column.
		final List<Integer> at = new ArrayList<Integer>();
		QContext.ErrorProcessor found = (line, pos) -> { at.add(line); at.add(pos); };
		try {
			// &nobody does not exist, and the failing statement is on the program's second line.
			w.q(ctx, "1;\n  &nobody/name;");
			fail();
		} catch (RuntimeException e) {
			QContext.detectError(e, found);
		}
		assertEquals(Integer.valueOf(2), at.get(0));
		at.clear();
		// Of the two bracketed positions in one message, only the later one, 5:6, is reported. A
		// file name before the numbers is allowed (7:8), and a message with no brackets reports
		// nothing, which gives 5, 6, 7, 8.
		QContext.detectError(new RuntimeException("x [a.ltt, 3:4] y [5:6]"), found);
		QContext.detectError(new RuntimeException("[f.ltt, 7:8]"), found);
		QContext.detectError(new RuntimeException("no position"), found);
		assertEquals(asList(5, 6, 7, 8), at);
	}

	@Test
	public void builtinErrorsNameTheCallLine() {
		final List<Integer> at = new ArrayList<Integer>();
		try {
			// A built-in's error is reported once, at the line of the call, the second line.
			w.q(ctx, "1;\nv:error(\"boom\");\n2;");
			fail();
		} catch (RuntimeException e) {
			QContext.detectError(e, (line, pos) -> at.add(line));
		}
		assertEquals(asList(2), at);
	}

	@Test
	public void oneContextServesManyThreads() throws Exception {
		// This commits what setUp wrote before read-only workers are opened on other threads.
		w.commit();
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<String>> results = new ArrayList<Future<String>>();
		// Forty tasks on four threads run the same program, including its def, through the one
		// shared ctx at once.
		for (int i = 0; i < 40; i++) {
			results.add(pool.submit(new Callable<String>() {
				public String call() {
					// Each task opens its own read-only worker and closes it in finally, whatever
					// the outcome.
					BoxWorker r = box.workRO();
					try {
						return r.qString(ctx, "def Person twice() {name ++ name}; &ann/twice();");
					} finally {
						r.close();
					}
				}
			}));
		}
		// get rethrows any failure inside a task, which fails the test.
		for (Future<String> f : results) {
			assertEquals("AnnAnn", f.get());
		}
		pool.shutdown();
	}
}
