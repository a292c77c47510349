/*
 * preverify checks the kinds and the index. doAction removes the value and keeps it in the typed
 * form that removeTValue returns, together with the two ids.
 */
package org.telnerio.fast.action;

import org.telnerio.box.Entity;
import org.telnerio.box.event.BoxEvent;
import org.telnerio.fast.storage.Storage;

/**
 * Removes the text value at the index.
 */
public class RemoveTValue implements WriteAction, BoxEvent {

	private final String object;
	private final String prop;
	private final int index;
	private int objectId, propId;
	private Object oldValue;

	public RemoveTValue(String[] data) {
		this(data[0], data[1], Integer.parseInt(data[2]));
	}

	public RemoveTValue(String object, String prop, int index) {
		this.object = object;
		this.prop = prop;
		this.index = index;
	}

	@Override
	public void preverify(Storage s) {
		int o = s.verify(object, Entity.ONTOBJECT);
		int p = s.verify(prop, Entity.TPROPERTY);
		Storage.verifyIndex(s.countTValues(o, p), index);
	}

	@Override
	public void doAction(Storage s) {
		objectId = s.id(object);
		propId = s.id(prop);
		oldValue = s.removeTValue(objectId, propId, index);
	}

	@Override
	public WriteAction getUndoAction() {
		// The undo skips name lookup, typing and DMap storing. The kept ids and value go straight
		// back to addTValue at the same index, so a DMap value returns in its stored form.
		return new Undo(s -> s.addTValue(objectId, propId, index, oldValue));
	}

	@Override
	public String[] saveData() {
		return new String[]{object, prop, String.valueOf(index)};
	}
}
