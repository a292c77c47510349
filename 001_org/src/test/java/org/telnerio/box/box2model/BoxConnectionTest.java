/*
 * Checks that a BoxConnection built on a worker it did not open leaves committing and rolling back
 * to that worker.
 */
package org.telnerio.box.box2model;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.fenvara.model.Connection;
import org.junit.Test;
import org.telnerio.box.BoxWorker;
import org.telnerio.fast.box.FastBox;

public class BoxConnectionTest {

	/** On a foreign worker the connection neither commits nor closes: the worker's owner does. */
	@Test
	public void foreignWorkerIsLeftToItsOwner() {
		FastBox box = new FastBox();
		BoxWorker w = box.work();
		Connection con = new BoxConnection(w);
		con.createOntology("http://foreign.example/").createOntClass("c");
		assertNotNull(con.getEntity("http://foreign.example/#c"));
		// Rolling back the worker removes the class made through the connection, so the connection
		// had not committed it.
		w.rollback();
		assertNull(con.getEntity("http://foreign.example/#c"));
		con.close();
		w.close();
		box.close();
	}
}
