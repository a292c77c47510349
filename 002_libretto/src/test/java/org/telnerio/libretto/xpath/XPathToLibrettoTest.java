/*
 * Imports a small library-and-shelf XML document into a new StorageBox and checks which strings
 * each XPath yields from it through the query function x:xpath. Under JUnit 4 every test runs on a
 * new instance, so the constructor gives each test its own box and document, and close releases
 * the worker before the box. The tests cover child and descendant steps, wildcards, positional and
 * attribute predicates, and comparing an element with its text. They also check that
 * XPathToLibretto.translate rejects malformed input.
 */
package org.telnerio.libretto.xpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.telnerio.box.Box;
import org.telnerio.box.BoxWorker;
import org.telnerio.box.helper.XMLHelper;
import org.telnerio.box.query.QContext;
import org.telnerio.box.query.Query;
import org.telnerio.storage.StorageBox;

/** XPaths evaluated by xpath/1 on an imported document. */
public class XPathToLibrettoTest {
	/**
	 * Book d sits inside a box element, so //book reaches it but /lib/shelf/book does not.
	 */
	private static final String XML = "<lib><shelf n='1'><book id='a'>A</book><book id='b'>B</book></shelf>"
			+ "<shelf n='2'><book id='c'>C</book><box><book id='d'>D</book></box></shelf></lib>";

	private final Box box = new StorageBox();
	private final BoxWorker w = box.work();
	private final QContext ctx = new QContext();
	/**
	 * The node id of the imported document, bound as the subject of every query.
	 */
	private final int doc;

	public XPathToLibrettoTest() {
		w.q(ctx, "require x \"http://xml.telnerio.org/\";");
		doc = XMLHelper.importXML(w, w.write().newOntology("http://xpath-test/"),
				new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)));
	}

	@After
	public void close() {
		w.close();
		box.close();
	}

	private List<String> xpath(String xpath) {
		// Double quotes are escaped so the XPath stays one string literal, e.g. [@id != "a"]
		// becomes [@id != \"a\"].
		Query q = ctx.createQuery("?/x:xpath(\"" + xpath.replace("\"", "\\\"") + "\");");
		q.setObject(0, doc);
		return w.qStrings(ctx, q);
	}

	@Test
	public void steps() {
		assertEquals(Arrays.asList("a", "b", "c"), xpath("/lib/shelf/book/@id"));
		assertEquals(Arrays.asList("a", "b", "c", "d"), xpath("//book/@id"));
		assertEquals(Arrays.asList("A", "B", "C", "D"), xpath("lib/shelf/*//text()"));
		assertEquals(Arrays.asList("1", "2"), xpath("/*/*/@*"));
	}

	@Test
	public void predicates() {
		assertEquals(Arrays.asList("C", "D"), xpath("/lib/shelf[2]//book/text()"));
		// The position counts per parent: only shelf 1 has a second book child.
		assertEquals(Arrays.asList("b"), xpath("//book[2]/@id"));
		assertEquals(Arrays.asList("c"), xpath("/lib/*[@n='2']/*/@id"));
		assertEquals(Arrays.asList("B", "C"), xpath("//shelf[@n]/book[@id != \"a\"]/text()"));
		// The [1] applies only to boxes that passed the first predicate.
		assertEquals(Arrays.asList("d"), xpath("//box[book/text()='D'][1]/book/@id"));
	}

	@Test
	public void elementComparedByItsText() {
		assertEquals(Arrays.asList("2"), xpath("//shelf[book='C']/@n"));
	}

	@Test
	public void invalidXPathsAreRejected() {
		// Each bad string is also the assertion message, so a failure names the XPath that was
		// accepted.
		for (String bad : new String[] {"", "a/", "a[0]", "a[@id='x]", "a b"})
			assertThrows(bad, IllegalArgumentException.class, () -> XPathToLibretto.translate(bad));
	}
}
