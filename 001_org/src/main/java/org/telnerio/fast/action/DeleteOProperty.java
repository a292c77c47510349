/*
 * Deletes an object property and its values through DeleteEntity; the undo restores both.
 */
package org.telnerio.fast.action;

import org.telnerio.box.Entity;

public class DeleteOProperty extends DeleteEntity {

	public DeleteOProperty(String[] data) {
		this(data[0]);
	}

	public DeleteOProperty(String name) {
		super(name, Entity.OPROPERTY);
	}
}
