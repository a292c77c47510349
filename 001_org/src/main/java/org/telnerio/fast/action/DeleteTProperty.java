/*
 * Deletes a text property and its values through DeleteEntity; the undo restores both.
 */
package org.telnerio.fast.action;

import org.telnerio.box.Entity;

public class DeleteTProperty extends DeleteEntity {

	public DeleteTProperty(String[] data) {
		this(data[0]);
	}

	public DeleteTProperty(String name) {
		super(name, Entity.TPROPERTY);
	}
}
