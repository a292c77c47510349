package org.telnerio.libretto;

/**
 * Tells the exceptions that must leave Libretto unwrapped: the results a host framework throws
 * from a built-in (Play's render and redirect). The check is by class name, so the host need
 * not be on the class path.
 */
public class ExceptionPass {

	private static final String PLAY_RESULT = "play.mvc.results.Result";

	public static boolean isPassed(Exception e) {
		for (Class<?> c = e.getClass(); c != null; c = c.getSuperclass()) {
			if (c.getName().equals(PLAY_RESULT)) {
				return true;
			}
		}
		return false;
	}
}
