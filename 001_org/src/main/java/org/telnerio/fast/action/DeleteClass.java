/*
 * Deletes a class through DeleteEntity once nothing refers to it.
 */
package org.telnerio.fast.action;

import org.telnerio.box.Entity;

public class DeleteClass extends DeleteEntity {

	public DeleteClass(String[] data) {
		this(data[0]);
	}

	public DeleteClass(String name) {
		super(name, Entity.ONTCLASS);
	}
}
