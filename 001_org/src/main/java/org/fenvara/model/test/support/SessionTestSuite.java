/*
 * Builds a JUnit 3 suite whose tests share one Session, and closes that session after the whole
 * suite has run.
 */
package org.fenvara.model.test.support;

import java.lang.reflect.Method;

import junit.framework.TestResult;
import junit.framework.TestSuite;

import org.fenvara.model.Session;

public class SessionTestSuite extends TestSuite {
	private final Session session;

	protected SessionTestSuite(final Session session) {
		this.session = session;
	}

	protected void addTestCase(final Class<? extends SessionTestCase> cl)
		throws IllegalAccessException, InstantiationException {

		final TestSuite suite = new TestSuite(cl.getName());
		// getMethods includes inherited public methods. Each public no-argument method named test*
		// gets its own new instance, and setName picks the method that TestCase runs by
		// reflection.
		for (final Method method : cl.getMethods()) {
			if (method.getName().startsWith("test") && method.getParameterTypes().length == 0) {
				final SessionTestCase testCase = cl.newInstance();
				testCase.setSession(session);
				testCase.setName(method.getName());
				suite.addTest(testCase);
			}
		}
		addTest(suite);
	}

	@Override
	public void run(TestResult testResult) {
		super.run(testResult);
		try {
			// Closing after super.run means every nested test has finished. A failure here is
			// printed and does not change the TestResult.
			session.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
