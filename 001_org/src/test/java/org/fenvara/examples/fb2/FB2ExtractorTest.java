/*
 * Builds a zip of two minimal FB2 books in a temporary library, runs the extractor's command-line
 * entry point on it and checks the file tree it writes, with one copy per author. The book and
 * author helpers produce only the description parts the extractor reads, plus a one-paragraph
 * body.
 */
package org.fenvara.examples.fb2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FB2ExtractorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String book(String authors, String title) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\">"
				+ "<description><title-info>" + authors + "<book-title>" + title + "</book-title></title-info></description>"
				+ "<body><section><p>x</p></section></body></FictionBook>";
	}

	private static String author(String first, String last) {
		return "<author><first-name>" + first + "</first-name><last-name>" + last + "</last-name></author>";
	}

	/**
	 * Each book lands once per author under out/letter/author, named after all the authors' last
	 * names and the title; Ё becomes е and characters such as ':' and '/' become '_'.
	 */
	@Test
	public void refilesBooksByAuthor() throws Exception {
		File lib = tmp.newFolder("lib"), out = new File(tmp.getRoot(), "out");
		// Book one has two authors, one of them Cyrillic with Ё in both names, and a colon in its
		// title; book two has a slash in its title.
		String one = book(author("John", "Smith") + author("Пётр", "Ёлкин"), "Test: One"), two = book(author("Anna", "Brown"), "A/B");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(lib, "books.zip")))) {
			// One entry sits in a subdirectory and the other has an upper-case extension, and both
			// are expected to be picked up.
			zip.putNextEntry(new ZipEntry("sub/one.fb2"));
			zip.write(one.getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("two.FB2"));
			zip.write(two.getBytes(StandardCharsets.UTF_8));
		}
		// The extractor writes out.log in the working directory; it is deleted afterwards only
		// when the test created it.
		File log = new File("out.log");
		boolean hadLog = log.exists();
		try {
			FB2Extractor.main(new String[] {lib.getPath(), out.getPath()});
		} finally {
			if (!hadLog) log.delete();
		}
		Set<String> files;
		try (java.util.stream.Stream<Path> walk = Files.walk(out.toPath())) {
			// Paths are made relative to out and use '/' so the expected set matches on any
			// platform.
			files = walk.filter(Files::isRegularFile).map(p -> out.toPath().relativize(p).toString().replace(File.separatorChar, '/'))
					.collect(Collectors.toCollection(TreeSet::new));
		}
		assertEquals(new TreeSet<String>(java.util.Arrays.asList(
				"S/Smith John/Smith, елкин - Test_ One.fb2",
				"Е/елкин Петр/Smith, елкин - Test_ One.fb2",
				"B/Brown Anna/Brown - A_B.fb2")), files);
		// The copy filed under the second author is byte for byte the zipped entry.
		assertArrayEquals(one.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(out, "Е/елкин Петр/Smith, елкин - Test_ One.fb2").toPath()));
	}
}
