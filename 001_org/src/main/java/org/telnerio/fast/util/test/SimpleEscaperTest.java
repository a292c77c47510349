/*
 * Checks that SimpleEscaper round-trips a line. A name plus values that include null, an empty
 * string, and text with newline, carriage return, non-ASCII letters and punctuation must parse
 * back unchanged.
 */
package org.telnerio.fast.util.test;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import junit.framework.TestCase;

import org.telnerio.fast.util.SimpleEscaper;

public class SimpleEscaperTest extends TestCase {
	public static void testSimpleEscaper() throws IOException {
		final String t1 = "123";
		final String t2 = null;
		final String t3 = "";
		final String t4 = "\n \r 123 \u0410\u0411\u0412 ? ^";
		StringWriter writer = new StringWriter();
		final String[] args = new String[]{t2, t3, t4};
		SimpleEscaper.writeLine(writer, t1, args);
		System.out.println(writer.toString());
		SimpleEscaper.ParsedLine pline = SimpleEscaper.parseLine(new StringReader(writer.toString()));
		assertEquals(pline.name, t1);
		String[] data = pline.data;
		assertEquals(data[0], t2);
		assertEquals(data[1], t3);
		assertEquals(data[2], t4);
		StringWriter writer2 = new StringWriter();
		// Rewriting the parsed line must give exactly the first output, so the encoding is stable.
		SimpleEscaper.writeLine(writer2, pline.name, pline.data);
		assertEquals(writer.toString(), writer2.toString());
	}
}
