package org.fenvara.model;

import java.util.Collection;

import org.telnerio.box.BoxWorker;

/**
 * The model over one box worker. Lookups by full name throw NotFoundException.
 */
public interface Connection {

	Collection<Ontology> getOntologies();

	Ontology getOntology(String uri);

	/** uri must be absolute. */
	Ontology createOntology(String uri);

	/** Class, object, property or type of that full name, or null. */
	NamedEntity getEntity(String fullName);

	OntClass getOntClassByFullName(String fullName);

	OntObject getOntObjectByFullName(String fullName);

	TProperty getTPropertyByFullName(String fullName);

	OProperty getOPropertyByFullName(String fullName);

	Type getTypeByFullName(String fullName);

	BoxWorker getWorker();

	void close();
}
