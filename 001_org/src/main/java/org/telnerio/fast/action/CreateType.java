/*
 * Creates a type under a new id through CreateEntity.
 */
package org.telnerio.fast.action;

import org.telnerio.box.Entity;

public class CreateType extends CreateEntity {

	public CreateType(String[] data) {
		this(data[0]);
	}

	public CreateType(String name) {
		super(name, Entity.TYPE);
	}
}
