package org.fenvara.model;

import java.util.Collection;

/**
 * Property with text values.
 */
public interface TProperty extends Property {

	Type getRange();

	/** Objects that hold the value. */
	Collection<OntObject> getOwners(String value);
}
