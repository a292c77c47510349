package org.fenvara.model.event;

import org.fenvara.model.NamedEntity;

/**
 * Old and new names are local names.
 */
public class NamedEntityRenamedEvent {
	private final NamedEntity entity;
	private final String oldName;
	private final String newName;

	public NamedEntityRenamedEvent(NamedEntity entity, String oldName, String newName) {
		this.entity = entity;
		this.oldName = oldName;
		this.newName = newName;
	}

	public NamedEntity getEntity() {
		return entity;
	}

	public String getOldName() {
		return oldName;
	}

	public String getNewName() {
		return newName;
	}
}
