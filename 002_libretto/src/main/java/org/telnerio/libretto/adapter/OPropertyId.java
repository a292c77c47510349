/*
 * Id value for an o-property; the private constructor leaves creation to both newId factories.
 */
package org.telnerio.libretto.adapter;

public class OPropertyId extends PropertyId {

	private OPropertyId(int id) {
		super(id);
	}

	public static OPropertyId newId(int id) {
		return new OPropertyId(id);
	}

	public static OPropertyId newId(Integer id) {
		return new OPropertyId(id);
	}
}
