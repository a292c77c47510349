/*
 * Deletes an ontology that holds no entity, through DeleteEntity.
 */
package org.telnerio.fast.action;

import org.telnerio.box.Entity;

public class DeleteOntology extends DeleteEntity {

	public DeleteOntology(String[] data) {
		this(data[0]);
	}

	public DeleteOntology(String name) {
		super(name, Entity.ONTOLOGY);
	}
}
