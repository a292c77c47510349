package org.telnerio.libretto.adapter;

/**
 * An entity that lives in an ontology: object, class, property or type.
 */
public abstract class NamedEntityId extends EntityId {

	protected NamedEntityId(int id) {
		super(id);
	}
}
