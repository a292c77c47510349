/*
 * Links a superclass to a direct subclass in the subclasses map through LinkAction, once verify's
 * checks pass.
 */
package org.telnerio.fast.action;

import org.telnerio.box.Entity;
import org.telnerio.fast.storage.Storage;
import org.telnerio.fast.util.mapmany.BMapIntInt;

/**
 * Makes sub a direct subclass of sup; a link that would close a cycle is refused.
 */
public class AddSubclass extends LinkAction {

	public AddSubclass(String[] data) {
		this(data[0], data[1]);
	}

	public AddSubclass(String sup, String sub) {
		super(sup, sub, true);
	}

	@Override
	protected BMapIntInt links(Storage storage) {
		return storage.subclasses;
	}

	@Override
	protected void verify(Storage storage, String sup, String sub) {
		int supId = storage.verify(sup, Entity.ONTCLASS);
		int subId = storage.verify(sub, Entity.ONTCLASS);
		if (supId == subId) throw new IllegalArgumentException("A class can't be its own subclass: " + sub);
		// If sup already lies below sub, the new link would close a loop. For example, with A over
		// B, AddSubclass(B, A) finds B among A's subclasses and is refused.
		if (storage.getAllSubclasses(subId).contains(supId))
			throw new IllegalArgumentException("Cycle: " + sup + " is a subclass of " + sub);
	}
}
