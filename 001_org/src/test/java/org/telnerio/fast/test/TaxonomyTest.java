/*
 * Loads the shipped taxonomy into a new StorageBox through one worker and commits it. It then runs
 * four Taxonomy walks against that worker at each depth, and the box is closed even when a check
 * fails.
 */
package org.telnerio.fast.test;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.telnerio.box.Box;
import org.telnerio.box.BoxWorker;
import org.telnerio.exchange.MVX;
import org.telnerio.storage.StorageBox;

public class TaxonomyTest {
	/** The shipped taxonomy: 40 tasks, 39 with a parent, 36 with a grandparent; every walk agrees. */
	@Test
	public void shippedTaxonomyWalks() {
		Box box = new StorageBox();
		try {
			BoxWorker worker = box.work();
			MVX.importFile(new File("m2v1/taxonomy.m2v1"), worker);
			worker.commit();
			int[] expected = {40, 39, 36};
			Taxonomy.Test[] tests = {new Taxonomy.TestDirect(), new Taxonomy.TestBox(), new Taxonomy.TestModel(), new Taxonomy.TestQuery()};
			for (int depth = 0; depth < expected.length; depth++) {
				for (Taxonomy.Test test : tests) {
					// The message joins the walk and the depth, so a failure names the walk that
					// disagreed.
					assertEquals(test + " " + depth, expected[depth], test.test(worker, depth));
				}
			}
		} finally {
			box.close();
		}
	}
}
