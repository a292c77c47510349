package org.fenvara.model;

/**
 * Common part of t- and o-properties. A null domain makes the property apply to every object;
 * null cardinalities are unset.
 */
public interface Property extends NamedEntity {

	OntClass getDomain();

	void setDomain(OntClass domain);

	Integer getMinCardinality();

	Integer getMaxCardinality();
}
