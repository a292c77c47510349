package org.telnerio.libretto.parser;

/**
 * Operations of terms. Display.opshow is indexed by ordinal (20 slots). A larger priority binds
 * looser; operations of equal priority associate to the left.
 */
public enum Operation {
	PLUS(3), PPLUS(3), MINUS(3), UMINUS(1), MULT(2), DIV(2), MOD(2),
	EQ(4), NEQ(4), LT(4), GT(4), LEQ(4), GEQ(4), IN(4),
	NOT(5), AND(6), OR(7),
	FIELD(0), EVAL(1), INVERSE(0);

	private final int priority;

	Operation(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}
}
