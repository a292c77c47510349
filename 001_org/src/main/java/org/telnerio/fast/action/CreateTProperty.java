/*
 * Creates a text property through CreateEntity; addEntity gives it a null domain.
 */
package org.telnerio.fast.action;

import org.telnerio.box.Entity;

public class CreateTProperty extends CreateEntity {

	public CreateTProperty(String[] data) {
		this(data[0]);
	}

	public CreateTProperty(String name) {
		super(name, Entity.TPROPERTY);
	}
}
