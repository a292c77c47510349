/*
 * Runs the shared AllTestSuite against a FastSession built without any directory argument.
 */
package org.telnerio.fast.test;

import junit.framework.Test;

import org.fenvara.fast.adapter.FastSession;
import org.fenvara.model.test.AllTestSuite;

public class FastTestMemory {
	
	public static Test suite() throws Exception {
		return new AllTestSuite(new FastSession());
	}
	
}
