/*
 * Exercises a directory-backed fast session and an in-memory one: rollback of a failed model
 * change, visibility across connections, persistence after reopening, and the events ontology
 * listeners receive.
 */
package org.fenvara.fast.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.fenvara.model.Connection;
import org.fenvara.model.OntClass;
import org.fenvara.model.Ontology;
import org.fenvara.model.event.OntoListener;
import org.fenvara.model.event.OntologyEvent;
import org.fenvara.model.event.OntologyRenamedEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.telnerio.box.exception.NotFoundException;

public class FastSessionTest {
	private static final String U = "http://session.example/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each model change is committed alone: a failing one leaves nothing behind, another connection
	 * sees the others, and close() keeps the data of connections still open.
	 */
	@Test
	public void changesAreCommittedOneByOne() throws Exception {
		File dir = tmp.newFolder("box");
		// Backed by a directory so the same data can be reopened below.
		FastSession ses = new FastSession(dir);
		Ontology ont = ses.openConnection().createOntology(U);
		OntClass gone = ont.createOntClass("gone");
		gone.delete();
		try {
			// Creating a subclass of a deleted class throws, and the class that call created must
			// not remain.
			ont.createOntClass("sub", gone);
			fail("superclass deleted");
		} catch (RuntimeException e) {
			// the new class is rolled back with the failed link
		}
		try {
			ont.getOntClass("sub");
			fail("sub was rolled back");
		} catch (NotFoundException e) {
		}
		ont.createOntObject("ann");
		// A second connection sees the object at once, since each change is committed on its own.
		assertEquals(1, ses.openConnection().getOntology(U).getAllOntObjects().size());
		ses.close();
		// Reopening the same directory shows that close() kept ann.
		ses = new FastSession(dir);
		assertEquals("ann", ses.openConnection().getOntology(U).getAllOntObjects().iterator().next().getName());
		ses.close();
	}

	@Test
	public void ontologyListenersHearCreateAndDelete() {
		FastSession ses = new FastSession();
		final List<String> heard = new ArrayList<String>();
		ses.getListenerManager().addOntoListener(new OntoListener() {
			public void ontologyCreated(OntologyEvent e) {
				heard.add("created " + e.getOntology().getURI());
			}

			public void ontologyRenamed(OntologyRenamedEvent e) {
				heard.add("renamed");
			}

			public void ontologyDeleted(OntologyEvent e) {
				heard.add("deleted");
			}
		});
		ses.openConnection().createOntology(U).delete();
		// Only create and delete are heard, in that order; no rename event fires.
		assertEquals(Arrays.asList("created " + U, "deleted"), heard);
		ses.close();
	}
}
