package org.telnerio.fast.dmap.onefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OFileDMapTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private OFileDMap open() {
		OFileDMap dmap = new OFileDMap();
		dmap.start(tmp.getRoot());
		return dmap;
	}

	/** Kept values come back after close and reopen and are found by value; a value not kept is gone. */
	@Test
	public void keptValuesSurviveReopen() {
		StringBuilder sb = new StringBuilder();
		for (int t = 0; t < 30000; t++) sb.append((char) ('a' + t % 26)).append('\u0436');
		String long1 = sb.toString(), long2 = "second " + long1, dropped = "dropped " + long1;
		OFileDMap dmap = open();
		String k1 = dmap.addValue(long1), k2 = dmap.addValue(long2), k3 = dmap.addValue(dropped);
		Set<String> keep = new HashSet<String>();
		keep.add(k1);
		keep.add(k2);
		dmap.close(keep);

		dmap = open();
		try {
			assertEquals(long1, dmap.get(k1));
			assertEquals(long2, dmap.get(k2));
			assertNull(dmap.get(k3));
			assertEquals(Collections.singleton(k2), dmap.find(long2));
		} finally {
			dmap.close(keep);
		}
	}

	/** A value the writer cannot store, here because a file stands where its folder belongs, is reported by close. */
	@Test
	public void writeErrorIsReported() throws IOException {
		String value = "value";
		File dir = new File(tmp.getRoot(), "ofiledmap");
		dir.mkdirs();
		new File(dir, String.format("%08x", value.hashCode()).substring(0, 3)).createNewFile();
		OFileDMap dmap = open();
		dmap.addValue(value);
		assertThrows(IllegalStateException.class, () -> dmap.close(null));
	}
}
