package org.telnerio.box.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.telnerio.box.Box;
import org.telnerio.box.BoxWorker;
import org.telnerio.storage.StorageBox;

public class XMLHelperTest {
	/** The program round-trips the shipped inputs, dumps the box in full and keeps UTF-8 text. */
	@Test
	public void mainRoundTrip() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			XMLHelper.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString("UTF-8");
		assertTrue(printed, printed.contains("http://xml-test/") && printed.contains("<root>\u0430\u0431\u0432</root>"));
		for (String name : new String[] {"out.xml", "out.xhtml", "xml.mvx"}) {
			File f = new File("xml", name);
			assertTrue(name, f.length() > 0);
			f.delete();
		}
	}

	/** Inside an element, whitespace that a DTD declares element-only is imported as text, and a processing instruction is dropped as at document level. */
	@Test
	public void elementContentEvents() {
		assertEquals("<r> <a>x</a></r>", xmlRoundTrip("<!DOCTYPE r [<!ELEMENT r (a)><!ELEMENT a (#PCDATA)>]><r> <a>x</a></r>"));
		assertEquals("<r>ab</r>", xmlRoundTrip("<r>a<?pi data?>b</r>"));
	}

	private static String xmlRoundTrip(String xml) {
		Box box = new StorageBox();
		BoxWorker w = box.work();
		try {
			w.write().require(XMLHelper.XML_URI);
			int doc = XMLHelper.importXML(w, w.write().newOntology("http://xml-events/"),
					new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
			StringWriter sw = new StringWriter();
			XMLHelper.exportXML(w, sw, doc);
			return sw.toString();
		} finally {
			w.close();
			box.close();
		}
	}

	/** HTML keeps the text of a script as it is written, and exports it so again. */
	@Test
	public void htmlScriptKeepsReferences() {
		Box box = new StorageBox();
		BoxWorker w = box.work();
		try {
			w.write().require(XMLHelper.XML_URI);
			int doc = XMLHelper.importHTML(w, w.write().newOntology("http://html-script/"),
					new StringReader("<script>s = \"&lt;\";</script>"));
			StringWriter sw = new StringWriter();
			XMLHelper.exportHTML(w, sw, doc);
			assertTrue(sw.toString(), sw.toString().contains("<script>s = \"&lt;\";</script>"));
		} finally {
			w.close();
			box.close();
		}
	}
}
