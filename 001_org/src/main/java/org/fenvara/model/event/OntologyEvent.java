/*
 * Immutable event naming the ontology concerned; rename events extend it.
 */
package org.fenvara.model.event;

import org.fenvara.model.Ontology;

public class OntologyEvent {
	private final Ontology ontology;

	public OntologyEvent(Ontology ontology) {
		this.ontology = ontology;
	}

	public Ontology getOntology() {
		return ontology;
	}
}
