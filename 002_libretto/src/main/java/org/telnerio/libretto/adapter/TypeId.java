/*
 * Id value for a type, built only through the two newId factories.
 */
package org.telnerio.libretto.adapter;

public class TypeId extends NamedEntityId {

	private TypeId(int id) {
		super(id);
	}

	public static TypeId newId(int id) {
		return new TypeId(id);
	}

	public static TypeId newId(Integer id) {
		return new TypeId(id);
	}
}
