/*
 * Sets or clears the range class of an object property as an undoable write, working like the
 * domain action but on storage.opropRange. Any existing object value blocks the change, even a
 * clear. The previous range name is captured in doAction and used by getUndoAction, so undo is
 * meaningful only after doAction.
 */
package org.telnerio.fast.action;

import org.telnerio.box.event.SetOPropertyRangeEvent;
import org.telnerio.fast.storage.Storage;
import org.telnerio.fast.util.mapmany.BMapIntIntLazy;
import org.telnerio.fast.util.mapone.BMapOneIntInt;

public class SetOPropertyRange implements WriteAction, SetOPropertyRangeEvent {

	private final String    name;
	private final String	range;
	/**
	 * Stays null until doAction finds a previous range; a null here makes the undo clear the
	 * range.
	 */
	private String			oldRange;
	public SetOPropertyRange(String[] data) {
		this(data[0], data[1]);
	}
	public SetOPropertyRange(String name, String class_) {
		this.name 		= name;
		this.range 		= class_;
	}

	@Override
	public final void preverify(Storage storage) {
		storage.verifyExistentOProperty(name);
		if(range!=null) storage.verifyExistentClass(range);
		BMapIntIntLazy ov = storage.ovalues.get(storage.id(name));
		if(ov!=null && ov.keys().length!=0)
			throw new IllegalStateException("There are ovalues, so range cannot be changed");
		
	}

	@Override
	public final void doAction(Storage storage) {
		int id = storage.id(name);
		BMapOneIntInt propRange = storage.opropRange;
		Integer oldRangeId = propRange.getDirect(id);
		if(oldRangeId!=null) {
			oldRange = storage.name(oldRangeId);
		}
		if(range==null) {
			propRange.put(id, null);
		} else {
			propRange.put(id, storage.id(range));
		}
	}

	@Override
	public final String[] saveData() {
		return new String[]{name, range};
	}
	@Override
	public final WriteAction getUndoAction() {
		return new SetOPropertyRange(name, oldRange);
	}
	public final String getName() {
		return name;
	}
	public final String getRange() {
		return range;
	}
	public final String getOldRange() {
		return oldRange;
	}
}
