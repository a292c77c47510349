/*
 * Immutable record of one rename; it carries only the two names, not the renamed entity or its
 * ontology.
 */
package org.fenvara.model.event;

/**
 * Old and new names are local names.
 */
public class NamedEntityRenamedEvent {
	private final String oldName;
	private final String newName;

	public NamedEntityRenamedEvent(String oldName, String newName) {
		this.oldName = oldName;
		this.newName = newName;
	}

	public String getOldName() {
		return oldName;
	}

	public String getNewName() {
		return newName;
	}
}
