package org.telnerio.libretto.adapter;

/**
 * A t-property or an o-property.
 */
public abstract class PropertyId extends NamedEntityId {

	protected PropertyId(int id) {
		super(id);
	}
}
