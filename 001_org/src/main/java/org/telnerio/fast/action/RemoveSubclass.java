/*
 * Removes a direct superclass-to-subclass link through LinkAction. verify checks only that both
 * are classes, and a missing link is refused.
 */
package org.telnerio.fast.action;

import org.telnerio.box.Entity;
import org.telnerio.fast.storage.Storage;
import org.telnerio.fast.util.mapmany.BMapIntInt;

public class RemoveSubclass extends LinkAction {

	public RemoveSubclass(String[] data) {
		this(data[0], data[1]);
	}

	public RemoveSubclass(String sup, String sub) {
		super(sup, sub, false);
	}

	@Override
	protected BMapIntInt links(Storage storage) {
		return storage.subclasses;
	}

	@Override
	protected void verify(Storage storage, String sup, String sub) {
		storage.verify(sup, Entity.ONTCLASS);
		storage.verify(sub, Entity.ONTCLASS);
	}
}
