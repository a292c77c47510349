/*
 * Base for JUnit 3 test cases whose Session is handed in by the suite through setSession before
 * they run.
 */
package org.fenvara.model.test.support;

import junit.framework.TestCase;

import org.fenvara.model.Session;

public abstract class SessionTestCase extends TestCase {
	protected final static String URI = "http://ontology.example/testcase";
	protected Session session;

	public void setSession(final Session session) {
		this.session = session;
	}
}
