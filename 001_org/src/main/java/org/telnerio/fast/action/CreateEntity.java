/*
 * preverify checks the name for its kind, doAction adds the entity under the next id, and the undo
 * removes that id again. doAction has to run before getUndoAction is called, since the undo uses
 * the id it sets.
 */
package org.telnerio.fast.action;

import org.telnerio.box.Entity;
import org.telnerio.box.event.BoxEvent;
import org.telnerio.fast.storage.Storage;

/**
 * Creates a named entity of one kind under a new id.
 */
public abstract class CreateEntity implements WriteAction, BoxEvent {

	private final String name;
	private final Entity kind;
	private int id;

	protected CreateEntity(String name, Entity kind) {
		this.name = name;
		this.kind = kind;
	}

	public final String getName() {
		return name;
	}

	@Override
	public final void preverify(Storage storage) {
		if (kind == Entity.ONTOLOGY) storage.verifyNewOntology(name);
		else storage.verifyNewEntity(name, Storage.label(kind));
	}

	@Override
	public final void doAction(Storage storage) {
		// Passing -1 makes addEntity hand out a fresh id, which is kept for the undo.
		id = storage.addEntity(name, kind, -1);
	}

	@Override
	public final WriteAction getUndoAction() {
		return new Undo(s -> s.removeEntity(id));
	}

	@Override
	public final String[] saveData() {
		return new String[]{name};
	}
}
