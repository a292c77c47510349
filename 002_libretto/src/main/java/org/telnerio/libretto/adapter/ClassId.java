/*
 * Id value for a class entity, made only through the two newId factories.
 */
package org.telnerio.libretto.adapter;

public class ClassId extends NamedEntityId {

	private ClassId(int id) {
		super(id);
	}

	public static ClassId newId(int id) {
		return new ClassId(id);
	}

	public static ClassId newId(Integer id) {
		return new ClassId(id);
	}
}
