/*
 * preverify checks the kinds and that the index names an existing value. doAction records the name
 * of the value at that index and removes it. The undo is an AddOValue that puts that name back at
 * the same index. A rollback runs only the undo's doAction, so the name is resolved to its id
 * again without any checks.
 */
package org.telnerio.fast.action;

import org.telnerio.box.Entity;
import org.telnerio.box.event.BoxEvent;
import org.telnerio.fast.storage.Storage;

/**
 * Removes the object value at the index.
 */
public class RemoveOValue implements WriteAction, BoxEvent {

	private final String object;
	private final String prop;
	private final int index;
	private String oldValue;

	public RemoveOValue(String[] data) {
		this(data[0], data[1], Integer.parseInt(data[2]));
	}

	public RemoveOValue(String object, String prop, int index) {
		this.object = object;
		this.prop = prop;
		this.index = index;
	}

	@Override
	public void preverify(Storage s) {
		int o = s.verify(object, Entity.ONTOBJECT);
		int p = s.verify(prop, Entity.OPROPERTY);
		Storage.verifyIndex(s.countOValues(o, p), index);
	}

	@Override
	public void doAction(Storage s) {
		int o = s.id(object);
		int p = s.id(prop);
		oldValue = s.name(s.ovalues.get(p).getDirect(o).get(index));
		s.ovalues.get(p).removeDirect(o, index);
	}

	@Override
	public WriteAction getUndoAction() {
		return new AddOValue(object, prop, oldValue, index);
	}

	@Override
	public String[] saveData() {
		return new String[]{object, prop, String.valueOf(index)};
	}
}
