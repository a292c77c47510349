/*
 * An unchecked error that keeps the caller's message unchanged.
 */
package org.telnerio.box.exception;

public class DomainException extends RuntimeException {

	public DomainException(String message) {
		super(message);
	}
}
