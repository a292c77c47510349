/*
 * Ontology event that adds the URIs before and after the rename; the ontology reference comes from
 * the base event.
 */
package org.fenvara.model.event;

import org.fenvara.model.Ontology;

public class OntologyRenamedEvent extends OntologyEvent {
	private final String oldURI;
	private final String newURI;

	public OntologyRenamedEvent(Ontology ontology, String oldURI, String newURI) {
		super(ontology);
		this.oldURI = oldURI;
		this.newURI = newURI;
	}

	public String getOldURI() {
		return oldURI;
	}

	public String getNewURI() {
		return newURI;
	}
}
