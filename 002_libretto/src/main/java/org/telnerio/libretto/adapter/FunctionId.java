package org.telnerio.libretto.adapter;

/**
 * A function as a value (%name^arity): its number in the function table and the name of its
 * multimethod. It is not a box entity.
 */
public class FunctionId {

	private final int fnum;

	private final String name;

	private FunctionId(int fnum, String name) {
		this.fnum = fnum;
		this.name = name;
	}

	public static FunctionId newId(int fnum, String mmethName) {
		return new FunctionId(fnum, mmethName);
	}

	/** The function-table number. */
	public int id() {
		return fnum;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FunctionId && ((FunctionId) o).fnum == fnum;
	}

	@Override
	public int hashCode() {
		return fnum;
	}

	@Override
	public String toString() {
		return name;
	}
}
