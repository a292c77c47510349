/*
 * Creates an object property through CreateEntity; addEntity gives it a null domain.
 */
package org.telnerio.fast.action;

import org.telnerio.box.Entity;

public class CreateOProperty extends CreateEntity {

	public CreateOProperty(String[] data) {
		this(data[0]);
	}

	public CreateOProperty(String name) {
		super(name, Entity.OPROPERTY);
	}
}
