package org.telnerio.libretto;

/**
 * A property value with its position in the property's value list, for per-value modifiers.
 */
public class PropValContainer extends ObjectContainer {

	private final int index;

	public PropValContainer(Object value, int index) {
		super(value);
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}
