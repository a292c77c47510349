/*
 * An unchecked error that keeps the caller's message unchanged.
 */
package org.telnerio.box.exception;

public class RangeException extends RuntimeException {

	public RangeException(String message) {
		super(message);
	}
}
