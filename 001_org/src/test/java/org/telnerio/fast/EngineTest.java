/*
 * Tests StorageBox persistence and rollback through a text dump. change makes one write of each
 * kind, and dump renders everything a worker can read, sorted by id, so equal dumps mean the box
 * reads the same. A directory box is closed and then reopened read-only. An in-memory box is
 * rolled back to a committed state and changed again.
 */
package org.telnerio.fast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.telnerio.box.Box;
import org.telnerio.box.BoxWorker;
import org.telnerio.box.BoxWriter;
import org.telnerio.box.Entity;
import org.telnerio.storage.StorageBox;

public class EngineTest {
	private static final String URI = "http://test.example/";
	/**
	 * 220 characters, 20 copies of an 11-character piece; it goes through the dmapString range and
	 * is later counted as a file on disk.
	 */
	private static final String LONG = String.join("", Collections.nCopies(20, "long value "));

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Everything a worker can read of the box, as text. */
	static String dump(BoxWorker w) {
		StringBuilder sb = new StringBuilder();
		for (int ont : w.ontologies()) {
			sb.append(w.name(ont)).append(Arrays.toString(w.annames(ont))).append('\n');
			for (int[] ids : new int[][] {w.classes(ont), w.types(ont), w.tprops(ont), w.oprops(ont), w.objects(ont)}) {
				// Sorting the ids makes two dumps of the same content equal whatever order the
				// worker returns them in.
				Arrays.sort(ids);
				for (int id : ids) {
					Entity e = w.entity(id);
					sb.append(' ').append(w.name(id)).append(' ').append(e);
					for (String a : w.annames(id))
						sb.append(' ').append(a).append('=').append(w.anno(id, a));
					// Classes and objects print their direct classes, properties their domain and
					// range, and objects their text and object values.
					if (e == Entity.ONTCLASS || e == Entity.ONTOBJECT)
						for (int c : w.classesDirect(id))
							sb.append(" <").append(w.name(c));
					if (e == Entity.TPROPERTY || e == Entity.OPROPERTY) {
						Integer d = w.domain(id), r = w.range(id);
						// An unset domain or range prints as null instead of being looked up.
						sb.append(" d=").append(d == null ? null : w.name(d)).append(" r=").append(r == null ? null : w.name(r));
					}
					if (e == Entity.ONTOBJECT) {
						for (int p : w.tprops(id))
							sb.append(' ').append(w.local(p)).append(Arrays.toString(w.strings(id, p)));
						for (int p : w.oprops(id))
							for (int v : w.objects(id, p))
								sb.append(' ').append(w.local(p)).append("->").append(w.name(v));
					}
					sb.append('\n');
				}
			}
		}
		return sb.toString();
	}

	/** Some of every kind of change; returns the id of the ontology. */
	static int change(BoxWriter wr, BoxWorker w) {
		int ont = wr.newOntology(URI);
		int a = wr.newClass(URI + "#A"), b = wr.newClass(URI + "#B"), gone = wr.newClass(URI + "#Gone");
		wr.addSubclass(a, b);
		wr.addSubclass(a, gone);
		int text = wr.newTProperty(URI + "#text"), num = wr.newTProperty(URI + "#num");
		int when = wr.newTProperty(URI + "#when"), big = wr.newTProperty(URI + "#big");
		int link = wr.newOProperty(URI + "#link");
		wr.setDomain(text, a);
		wr.setRange(num, w.id("http://telnerio.org/#int"));
		wr.setRange(when, w.id("http://telnerio.org/#date"));
		wr.setRange(big, w.id("http://telnerio.org/#dmapString"));
		wr.setRange(link, b);
		wr.annotate(num, "http://telnerio.org/#maxcard", "2");
		int x = wr.newObject(URI + "#x"), y = wr.newObject(URI + "#y");
		wr.addObjectClass(x, a);
		wr.addObjectClass(y, b);
		wr.addString(x, text, "first");
		// This insert at index 0 gives zeroth, first; the empty string then goes third, and
		// removeValue at index 2 below drops it again.
		wr.addString(x, text, 0, "zeroth \n line");
		wr.addString(x, text, "");
		wr.addInt(x, num, 5);
		wr.addString(x, when, "2020-01-02T03:04:05.678+0100");
		wr.addString(x, big, LONG);
		wr.addString(y, big, "short");
		wr.addObject(x, link, y);
		wr.removeValue(x, text, 2);
		// Gone is unlinked from A and then deleted, so the dump holds neither Gone nor a link to
		// it.
		wr.removeSubclass(a, gone);
		wr.delete(gone);
		// The rename keeps y's id, so x's link now prints as #why.
		wr.rename(y, URI + "#why");
		wr.annotate(ont, "http://test.example/#note", "n");
		return ont;
	}

	/** Committed changes of every kind are there, long values included, when the directory is opened again; rolled-back ones are not. */
	@Test
	public void directoryBoxReopened() {
		File dir = tmp.getRoot();
		Box box = new StorageBox(dir);
		String before;
		try {
			BoxWorker w = box.work();
			try {
				change(w.write(), w);
				w.commit();
				before = dump(w);
				// These writes are never committed; closing the worker must drop them, which the
				// reopened box checks.
				w.write().newOntology("http://rolled.back/");
				w.write().addString(w.id(URI + "#x"), w.id(URI + "#big"), "rolled back " + LONG);
			} finally {
				w.close();
			}
		} finally {
			box.close();
		}
		// The long value reads back in full before the box is closed.
		assertTrue(before.contains("big[" + LONG + "]"));
		// Exactly one file under the subdirectories of ofiledmap: x's committed LONG; "short" and
		// the rolled-back long value leave none.
		int files = 0;
		for (File sub : new File(dir, "ofiledmap").listFiles())
			files += sub.list().length;
		assertEquals(1, files);

		box = new StorageBox(dir);
		try {
			BoxWorker w = box.workRO();
			try {
				// The reopened box must match the dump taken right after the commit.
				assertEquals(before, dump(w));
				assertNull(w.id("http://rolled.back/"));
			} finally {
				w.close();
			}
		} finally {
			box.close();
		}
	}

	/** A rollback leaves no trace: the box reads as before and the names are free again. */
	@Test
	public void rollbackLeavesNoTrace() {
		Box box = new StorageBox();
		try {
			BoxWorker w = box.work();
			try {
				int ont = w.write().newOntology("http://kept.example/");
				// kept is committed, so the rollback below must bring it back with no class and no
				// value.
				int kept = w.write().newObject(w.name(ont, "kept"));
				w.commit();
				String before = dump(w);
				change(w.write(), w);
				w.write().addObjectClass(kept, w.id(URI + "#A"));
				w.write().addString(kept, w.id(URI + "#text"), "v");
				// Deleting the ontology that holds kept is also undone by the rollback.
				w.write().delete(ont);
				w.rollback();
				assertEquals(before, dump(w));
				// Running change again would throw AlreadyExistsException if any name from the
				// rolled-back run were still taken.
				change(w.write(), w);
			} finally {
				w.close();
			}
		} finally {
			box.close();
		}
	}
}
