/*
 * A property with a domain class and cardinalities kept as annotations on it: the domain is read
 * and set by id, and each cardinality is parsed from its annotation on each call. Range handling
 * is left to the t- and o-property subclasses.
 */
package org.telnerio.box.box2model;

import org.fenvara.model.OntClass;
import org.fenvara.model.Property;

/**
 * Cardinalities are the annotations #mincard and #maxcard of http://telnerio.org/.
 */
abstract class BoxProperty extends BoxNamedEntity implements Property {
	/**
	 * The annotation names that createProperty writes and card reads.
	 */
	static final String MINCARD = "http://telnerio.org/#mincard";
	static final String MAXCARD = "http://telnerio.org/#maxcard";

	BoxProperty(BoxConnection con, int id) {
		super(con, id);
	}

	@Override
	public OntClass getDomain() {
		Integer d = con.worker.domain(id);
		return d == null ? null : con.ontClass(d);
	}

	@Override
	public void setDomain(OntClass domain) {
		con.write(w -> w.setDomain(id, BoxConnection.idOrNull(domain)));
	}

	@Override
	public Integer getMinCardinality() {
		return card(MINCARD);
	}

	@Override
	public Integer getMaxCardinality() {
		return card(MAXCARD);
	}

	private Integer card(String name) {
		// A missing annotation gives null; text that is not an integer makes Integer.valueOf throw
		// NumberFormatException.
		String s = con.worker.anno(id, name);
		return s == null ? null : Integer.valueOf(s);
	}
}
