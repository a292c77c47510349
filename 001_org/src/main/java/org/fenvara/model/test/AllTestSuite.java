/*
 * Hands the session to the SessionTestSuite base, then registers eight test-case classes with it;
 * any exception thrown while registering leaves the constructor.
 */
package org.fenvara.model.test;

import org.fenvara.model.Session;
import org.fenvara.model.test.support.SessionTestSuite;

/**
 * All the model test cases over one session.
 */
public class AllTestSuite extends SessionTestSuite {

	public AllTestSuite(Session session) throws Exception {
		super(session);
		addTestCase(OntologyTestCase.class);
		addTestCase(OntClassTestCase.class);
		addTestCase(OntObjectTestCase.class);
		addTestCase(OPropertyTestCase.class);
		addTestCase(RenameTestCase.class);
		addTestCase(RenameListenerTestCase.class);
		addTestCase(PoliOntologyCase.class);
		addTestCase(QueryTestCase.class);
	}
}
