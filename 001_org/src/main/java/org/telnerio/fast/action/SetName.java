/*
 * Renames an entity within its ontology. preverify requires the old name to exist, the new one to
 * be unused, and both to resolve to the same ontology; doAction then delegates to
 * storage.changeName.
 */
package org.telnerio.fast.action;

import org.telnerio.box.event.SetNameEvent;
import org.telnerio.fast.storage.Storage;

public class SetName implements WriteAction, SetNameEvent {

	private final String		name;
	private final String		newName;
	public SetName(String[] data) {
		this(data[0], data[1]);
	}
	public SetName(String name, String newName) {
		this.name 		= name;
		this.newName 	= newName;
	}
	@Override
	public String getOldName() {
		return name;
	}
	@Override
	public String getNewName() {
		return newName;
	}
	@Override
	public void preverify(Storage storage) {
		storage.verifyExistentEntity(name);
		storage.verifyNewEntity(newName, "entity");
		if(!storage.ontology(name).equals(storage.ontology(newName))) {
			throw new IllegalArgumentException("Ontology cannot be changed");
		}
	}

	@Override
	public void doAction(Storage storage) {
		storage.changeName(name, newName);
	}
	@Override
	public String[] saveData() {
		return new String[]{name, newName};
	}

	@Override
	public WriteAction getUndoAction() {
		// Undo needs no captured state: it is the same rename with the two names swapped.
		return new SetName(newName, name);
	}

}
