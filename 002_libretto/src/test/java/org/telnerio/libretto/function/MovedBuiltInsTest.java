/*
 * Runs built-ins for sizes, printing, JSON, URL coding, file copying, object ids, HTML writing and
 * OWLX import through Libretto programs on a StorageBox, with one QContext and worker. Each check
 * runs a short program and compares the string, object or entity kind that comes back. The
 * printing check swaps the context's PrintWriter for one over a byte buffer.
 */
package org.telnerio.libretto.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.telnerio.box.Box;
import org.telnerio.box.BoxWorker;
import org.telnerio.box.Entity;
import org.telnerio.box.query.QContext;
import org.telnerio.box.query.Query;
import org.telnerio.storage.StorageBox;

/** The built-ins moved from the unbuilt library copies, run through Libretto programs. */
public class MovedBuiltInsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Box box = new StorageBox();
	private final BoxWorker w = box.work();
	private final QContext ctx = new QContext();

	@After
	public void close() {
		w.close();
		box.close();
	}

	@Test
	public void movedBuiltInsRun() throws Exception {
		assertEquals("3", w.qString(ctx, "(\"a\", \"b\", \"c\")/v:size();"));
		assertEquals("0", w.qString(ctx, "v:rnd(1);"));
		assertEquals("x", w.qString(ctx, "\"x\"/v:log-info();"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ctx.setPrintWriter(new PrintWriter(out));
		w.q(ctx, "\"a\"/v:print(); \"b\"/v:println();");
		// print adds no line break, and println adds the platform's separator.
		assertEquals("ab" + System.lineSeparator(), out.toString());
		assertEquals("[1,\"a\"]", w.qString(ctx, "(1, \"a\")/v:to-json();"));
		assertEquals("a+b%26c", w.qString(ctx, "\"a b&c\"/v:encode-url();"));
		assertEquals("a b&c", w.qString(ctx, "v:decode-url(\"a+b%26c\");"));
		// Encoding, then decoding, then encoding again gives the same %2F.
		assertEquals("%2F", w.qString(ctx, "v:encode-url(\"/\")/v:decode-url()/v:encode-url();"));

		File from = tmp.newFile("from.txt"), to = new File(tmp.getRoot(), "to.txt");
		Files.write(from.toPath(), "data".getBytes(StandardCharsets.UTF_8));
		// copy-file returns the target's absolute path.
		assertEquals(to.getAbsolutePath(), w.qString(ctx, "v:copy-file(\"" + from + "\", \"" + to + "\");"));
		assertEquals("data", new String(Files.readAllBytes(to.toPath()), StandardCharsets.UTF_8));

		// The object is made directly through the write API in a new ontology, then reached from
		// Libretto by its numeric id.
		int obj = w.write().newObject(w.name(w.write().newOntology("http://moved-test/"), "a"));
		Query q = ctx.createQuery("?/v:id();");
		q.setObject(0, obj);
		assertEquals(String.valueOf(obj), w.qString(ctx, q));
		// v:by-id turns the id back into the same object.
		q = ctx.createQuery("?/v:id()/v:by-id();");
		q.setObject(0, obj);
		assertEquals(Arrays.asList(obj), w.qObjects(ctx, q));
		// v:obj() makes a light-weight object whose entity kind is ONTOBJECT.
		assertEquals(Entity.ONTOBJECT, w.entity(w.qObjects(ctx, "v:obj();").get(0)));

		assertEquals("<p>hi</p>", w.qString(ctx, "require x \"http://xml.telnerio.org/\"; "
				+ "x:elem(\"p\")/x:add(x:text(\"hi\"))/x:write-html();").trim());

		File owlx = tmp.newFile("t.owlx");
		Files.write(owlx.toPath(), "<ontology name='http://owlx-moved/' exFormat='Meta2-Exchange-r1'><Class name='C'/></ontology>"
				.getBytes(StandardCharsets.UTF_8));
		// The second call imports the same file under a given URI, so class C exists in both
		// ontologies.
		w.q(ctx, "v:owlx2box(\"" + owlx + "\"); v:owlx2box(\"" + owlx + "\", \"http://owlx-moved/2\");");
		assertEquals(Entity.ONTCLASS, w.entity("http://owlx-moved/#C"));
		assertEquals(Entity.ONTCLASS, w.entity("http://owlx-moved/2#C"));
	}
}
