package org.telnerio.libretto;

/**
 * A labelled exit; built-ins rethrow it unchanged.
 */
public class LabelException extends RuntimeException {

	private final String key;

	public LabelException(String key) {
		super("Uncaught exit to label " + key);
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
