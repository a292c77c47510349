/*
 * Creates an ontology through CreateEntity, which checks its URI with verifyNewOntology.
 */
package org.telnerio.fast.action;

import org.telnerio.box.Entity;

public class CreateOntology extends CreateEntity {

	public CreateOntology(String[] data) {
		this(data[0]);
	}

	public CreateOntology(String name) {
		super(name, Entity.ONTOLOGY);
	}
}
