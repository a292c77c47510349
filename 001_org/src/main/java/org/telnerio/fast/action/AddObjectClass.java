/*
 * Links an object to one of its direct classes in objectClasses through LinkAction. Both names
 * must be of the right kind, and adding a link that already exists changes nothing.
 */
package org.telnerio.fast.action;

import org.telnerio.box.Entity;
import org.telnerio.fast.storage.Storage;
import org.telnerio.fast.util.mapmany.BMapIntInt;

public class AddObjectClass extends LinkAction {

	public AddObjectClass(String[] data) {
		this(data[0], data[1]);
	}

	public AddObjectClass(String object, String cl) {
		super(object, cl, true);
	}

	@Override
	protected BMapIntInt links(Storage storage) {
		return storage.objectClasses;
	}

	@Override
	protected void verify(Storage storage, String object, String cl) {
		storage.verify(object, Entity.ONTOBJECT);
		storage.verify(cl, Entity.ONTCLASS);
	}
}
