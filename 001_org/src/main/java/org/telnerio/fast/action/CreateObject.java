/*
 * Creates an object under a new id through CreateEntity.
 */
package org.telnerio.fast.action;

import org.telnerio.box.Entity;

public class CreateObject extends CreateEntity {

	public CreateObject(String[] data) {
		this(data[0]);
	}

	public CreateObject(String name) {
		super(name, Entity.ONTOBJECT);
	}
}
