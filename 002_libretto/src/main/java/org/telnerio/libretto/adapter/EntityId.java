package org.telnerio.libretto.adapter;

/**
 * A box entity as a Libretto value: its int id. Two ids are equal when they are of the same
 * class and have the same id.
 */
public abstract class EntityId {

	private final int id;

	protected EntityId(int id) {
		this.id = id;
	}

	public int id() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((EntityId) o).id == id;
	}

	@Override
	public int hashCode() {
		return id * 31 + getClass().hashCode();
	}

	@Override
	public String toString() {
		return id + "^" + getClass().getSimpleName();
	}
}
