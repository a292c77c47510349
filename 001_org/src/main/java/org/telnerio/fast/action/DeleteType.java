/*
 * Deletes a type that is no property's range, through DeleteEntity.
 */
package org.telnerio.fast.action;

import org.telnerio.box.Entity;

public class DeleteType extends DeleteEntity {

	public DeleteType(String[] data) {
		this(data[0]);
	}

	public DeleteType(String name) {
		super(name, Entity.TYPE);
	}
}
