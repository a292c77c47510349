package org.fenvara.model;

import java.util.Collection;
import java.util.List;

/**
 * Object (individual). Values of a property are an ordered list; indexes start at 0.
 */
public interface OntObject extends NamedEntity {

	void addOntClass(OntClass cl);

	Collection<OntClass> getOntClasses();

	/** Direct classes and all their superclasses. */
	Collection<OntClass> getAllOntClasses();

	boolean isInstanceOf(OntClass cl);

	/** Properties that apply to the object: no domain, or a domain among all its classes. */
	Collection<TProperty> getAllTProperties();

	Collection<OProperty> getAllOProperties();

	Collection<TProperty> getTProperties(String name);

	Collection<OProperty> getOProperties(String name);

	void addTPropertyString(TProperty prop, String value);

	void addTPropertyString(TProperty prop, int index, String value);

	/** First value, or null. */
	String getTPropertyString(TProperty prop);

	List<String> getTPropertyStrings(TProperty prop);

	void removeTPropertyValue(TProperty prop, int index);

	void removeTValues(TProperty prop);

	void addOPropertyValue(OProperty prop, OntObject value);

	void addOPropertyValue(OProperty prop, int index, OntObject value);

	/** First value, or null. */
	OntObject getOPropertyValue(OProperty prop);

	List<OntObject> getOPropertyValues(OProperty prop);

	void removeOPropertyValue(OProperty prop, int index);

	void removeOValues(OProperty prop);

	void removeAllValues();

	/** Objects that hold this object as a value of the property, each once. */
	Collection<OntObject> getOwners(OProperty prop);
}
