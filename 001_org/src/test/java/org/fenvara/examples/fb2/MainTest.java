/*
 * Runs the FB2 loader's main on a library that mixes a loose .fb2 file with a zip in a
 * subdirectory, then imports its export into an in-memory storage box to count books and persons.
 * A second test parses a single book whose description holds an undefined entity.
 */
package org.fenvara.examples.fb2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.telnerio.box.Box;
import org.telnerio.box.BoxWorker;
import org.telnerio.exchange.MVX;
import org.telnerio.storage.StorageBox;

public class MainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a UTF-8 FB2 document with one genre, one author and a title, and an empty body.
	 */
	private static byte[] book(String title, String last, String first) {
		return ("<?xml version='1.0' encoding='UTF-8'?><FictionBook xmlns='http://www.gribuser.ru/xml/fictionbook/2.0'>"
				+ "<description><title-info><genre>sf</genre><author><first-name>" + first + "</first-name><last-name>" + last
				+ "</last-name></author><book-title>" + title + "</book-title></title-info></description><body/></FictionBook>")
				.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void loadsLibraryAndExportsIt() throws Exception {
		// Three books in all, one loose file and two zip entries; two share the author John Smith,
		// so only two persons are expected.
		File lib = tmp.newFolder("lib"), sub = tmp.newFolder("lib", "sub");
		Files.write(new File(lib, "a.fb2").toPath(), book("A", "Smith", "John"));
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(sub, "b.zip")))) {
			zip.putNextEntry(new ZipEntry("b1.fb2"));
			zip.write(book("B1", "Smith", "John"));
			zip.putNextEntry(new ZipEntry("b2.fb2"));
			zip.write(book("B2", "Лев", "Толстой"));
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Standard output is captured to read the loaded-books line, and restored in finally even
		// when main throws.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			Main.main(new String[] {lib.getPath()});
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString("UTF-8").contains("Loaded 3 books."));
		// main leaves the export fb2.m2v1 in the working directory; the test deletes it once the
		// box is closed.
		File export = new File("fb2.m2v1");
		Box box = new StorageBox();
		try {
			BoxWorker w = box.work();
			MVX.importFile(export, w);
			assertEquals(3, w.objects(w.id("http://fenvara.org/fb2#Book")).length);
			assertEquals(2, w.objects(w.id("http://fenvara.org/fb2#Person")).length);
		} finally {
			box.close();
			export.delete();
		}
	}

	/** A parse error inside the description, such as an undefined entity, keeps the title and authors read before it. */
	@Test
	public void descriptionKeptAfterParseError() {
		String text = new String(book("A", "Smith", "John"), StandardCharsets.UTF_8)
				.replace("</book-title>", "</book-title><annotation>&nbsp;</annotation>");
		FB2 fb2 = new FB2(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		assertEquals("A", fb2.getTitle());
		assertEquals("Smith", fb2.getAuthors().get(0)[0]);
	}
}
