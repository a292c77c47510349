package org.telnerio.libretto.datatype;

/**
 * A boolean data value. Unlike java.lang.Boolean.FALSE, which the interpreter reads as "no
 * value", Bool.FALSE is a value.
 */
public enum Bool {
	TRUE, FALSE;

	@Override
	public String toString() {
		return this == TRUE ? "true" : "false";
	}
}
