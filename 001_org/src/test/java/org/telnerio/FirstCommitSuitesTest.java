package org.telnerio;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.telnerio.fast.test.FastTest;
import org.telnerio.fast.test.FastTestMemory;
import org.telnerio.fast.util.test.CollectionsTest;
import org.telnerio.fast.util.test.SimpleEscaperTest;

/**
 * The first commit's JUnit 3 cases and suites, which live in src/main.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ SimpleEscaperTest.class, CollectionsTest.class, FastTestMemory.class, FastTest.class })
public class FirstCommitSuitesTest {
}
