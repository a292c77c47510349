/*
 * Stand-in for the outside library com.teacode (exception): only the members this code calls.
 */
package com.teacode.exception;

public final class ExUtil {
	private ExUtil() {}

	/** Gives to the stack trace of from, so a new message keeps the original trace; returns to. */
	public static Throwable copy(Throwable to, Throwable from) {
		to.setStackTrace(from.getStackTrace());
		return to;
	}
}
