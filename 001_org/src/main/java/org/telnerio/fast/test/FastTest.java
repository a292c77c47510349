/*
 * Runs the shared AllTestSuite against a FastSession stored in the directory onto/fast-test.
 */
package org.telnerio.fast.test;

import java.io.File;

import junit.framework.Test;

import org.fenvara.fast.adapter.FastSession;
import org.fenvara.model.test.AllTestSuite;

public class FastTest {
	
	public static Test suite() throws Exception {
		return new AllTestSuite(new FastSession(new File(new File("onto"), "fast-test")));
	}
	
}
