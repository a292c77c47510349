/*
 * Id value for an ontology; unlike the named ids, it extends EntityId directly.
 */
package org.telnerio.libretto.adapter;

public class OntologyId extends EntityId {

	private OntologyId(int id) {
		super(id);
	}

	public static OntologyId newId(int id) {
		return new OntologyId(id);
	}

	public static OntologyId newId(Integer id) {
		return new OntologyId(id);
	}
}
