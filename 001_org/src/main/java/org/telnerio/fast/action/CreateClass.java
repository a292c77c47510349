/*
 * Creates a class under a new id through CreateEntity, with the class kind.
 */
package org.telnerio.fast.action;

import org.telnerio.box.Entity;

public class CreateClass extends CreateEntity {

	public CreateClass(String[] data) {
		this(data[0]);
	}

	public CreateClass(String name) {
		super(name, Entity.ONTCLASS);
	}
}
