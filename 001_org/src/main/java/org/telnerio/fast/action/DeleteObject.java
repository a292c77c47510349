/*
 * Deletes an object that has no classes or values, through DeleteEntity.
 */
package org.telnerio.fast.action;

import org.telnerio.box.Entity;

public class DeleteObject extends DeleteEntity {

	public DeleteObject(String[] data) {
		this(data[0]);
	}

	public DeleteObject(String name) {
		super(name, Entity.ONTOBJECT);
	}
}
