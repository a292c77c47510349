package org.telnerio.libretto;

/**
 * Libretto 'return': leaves the enclosing function with a value.
 */
public class ReturnException extends RuntimeException {

	private final Object result;

	public ReturnException(Object result) {
		super("Uncaught return");
		this.result = result;
	}

	public Object getResult() {
		return result;
	}
}
