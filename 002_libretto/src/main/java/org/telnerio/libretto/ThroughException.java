package org.telnerio.libretto;

/**
 * An error whose message already names the function it occurred in; outer levels pass it on
 * unchanged.
 */
public class ThroughException extends RuntimeException {

	public ThroughException(String message) {
		super(message);
	}

	public ThroughException(String message, RuntimeException cause) {
		super(message, cause);
	}
}
