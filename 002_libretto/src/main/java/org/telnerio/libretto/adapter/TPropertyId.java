/*
 * Id value for a t-property, built only through the two newId factories.
 */
package org.telnerio.libretto.adapter;

public class TPropertyId extends PropertyId {

	private TPropertyId(int id) {
		super(id);
	}

	public static TPropertyId newId(int id) {
		return new TPropertyId(id);
	}

	public static TPropertyId newId(Integer id) {
		return new TPropertyId(id);
	}
}
