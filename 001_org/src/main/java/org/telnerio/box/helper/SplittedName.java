package org.telnerio.box.helper;

/**
 * A full name split into its ontology URI and its local name.
 */
public class SplittedName {

	private final String ontology;
	private final String local;

	public SplittedName(String ontology, String local) {
		this.ontology = ontology;
		this.local = local;
	}

	public String ontology() {
		return ontology;
	}

	public String local() {
		return local;
	}
}
