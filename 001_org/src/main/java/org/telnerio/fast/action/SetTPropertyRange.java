/*
 * Sets or clears the range type of a property held in storage.tpropRange, as an undoable write.
 * Unlike the domain actions, the range must name an existing type rather than a class. Any stored
 * value for the property blocks the change, including a request to clear the range. getUndoAction
 * rebuilds the prior range from what doAction captured.
 */
package org.telnerio.fast.action;

import org.telnerio.box.event.SetTPropertyRangeEvent;
import org.telnerio.fast.storage.Storage;
import org.telnerio.fast.util.mapmany.BMapInt;
import org.telnerio.fast.util.mapone.BMapOneIntInt;

public class SetTPropertyRange implements WriteAction, SetTPropertyRangeEvent {

	private final String    name;
	private final String	range;
	private String			oldRange;
	public SetTPropertyRange(String[] data) {
		this(data[0], data[1]);
	}
	public SetTPropertyRange(String name, String type) {
		this.name 		= name;
		this.range 		= type;
	}

	@Override
	public final void preverify(Storage storage) {
		storage.verifyExistentTProperty(name);
		if(range!=null) {
			storage.verifyExistentType(range);
		}
		BMapInt ts = storage.getValueMap(storage.id(name));
		if(ts!=null && ts.keys().length!=0)
			throw new IllegalStateException("There are values, so range cannot be changed for "+name);
		
	}

	@Override
	public final void doAction(Storage storage) {
		int id = storage.id(name);
		BMapOneIntInt propRange = storage.tpropRange;
		Integer oldRangeId = propRange.getDirect(id);
		if(oldRangeId!=null) {
			oldRange = storage.name(oldRangeId);
		}
		if(range==null) {
			// Clearing writes a null for the id rather than removing the key.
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
		return new SetTPropertyRange(name, oldRange);
	}
	
	public final String getName() {
		return name;
	}
	public final String getRange() {
		return range;
	}
	/**
	 * Old range is filled only after doAction
	 */
	public final String getOldRange() {
		return oldRange;
	}
}
