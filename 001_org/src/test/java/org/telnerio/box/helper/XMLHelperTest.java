package org.telnerio.box.helper;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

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
}
