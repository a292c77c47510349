package org.fenvara.model;

/**
 * Property whose values are objects.
 */
public interface OProperty extends Property {

	OntClass getRange();

	void setRange(OntClass range);
}
