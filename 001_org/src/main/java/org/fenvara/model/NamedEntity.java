package org.fenvara.model;

/**
 * A class, object, property or type of an ontology; its full name is "ontology-uri#name".
 */
public interface NamedEntity extends AnnotatedEntity {

	/** Local name. */
	String getName();

	/** Renames within the same ontology; a name used by any entity there gives AlreadyExistsException. */
	void setName(String name);

	String getFullName();

	Ontology getOntology();

	void delete();
}
