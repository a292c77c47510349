package org.fenvara.model.event;

/**
 * Hears of ontologies created, renamed and deleted through a session's connections.
 */
public interface OntoListener {

	void ontologyCreated(OntologyEvent event);

	void ontologyRenamed(OntologyRenamedEvent event);

	void ontologyDeleted(OntologyEvent event);
}
