package org.fenvara.model;

import java.util.Collection;

/**
 * Ontology: one name space for all its classes, objects, properties and types. Lookups of a missing
 * name throw NotFoundException, creations of a used name AlreadyExistsException.
 */
public interface Ontology extends AnnotatedEntity {

	String getURI();

	void setURI(String uri);

	void delete();

	OntClass createOntClass(String name, OntClass... superClasses);

	OntClass getOntClass(String name);

	Collection<OntClass> getOntClasses();

	/** Classes of this ontology without superclass. */
	Collection<OntClass> getBasicOntClasses();

	/** Object with a generated name. */
	OntObject createOntObject(OntClass... classes);

	/** classes: OntClass instances. */
	OntObject createOntObject(String name, Object... classes);

	OntObject getOntObject(String name);

	Collection<OntObject> getAllOntObjects();

	/** range: full name of a type, or null. */
	TProperty createTProperty(String name, OntClass domain, String range, Integer min, Integer max);

	/** A negative max is unbounded. */
	TProperty createTProperty(String name, OntClass domain, Type range, int min, Integer max);

	OProperty createOProperty(String name, OntClass domain, OntClass range, Integer min, Integer max);

	TProperty getTProperty(String name);

	OProperty getOProperty(String name);

	/** Properties defined in this ontology. */
	Collection<TProperty> getAllTProperties();

	Collection<OProperty> getAllOProperties();

	Type createType(String name);

	Type getType(String name);
}
