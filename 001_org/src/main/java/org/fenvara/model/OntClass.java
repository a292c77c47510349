package org.fenvara.model;

import java.util.Collection;

/**
 * Class of an ontology. "All" variants follow the hierarchy, the others give direct links only.
 */
public interface OntClass extends NamedEntity {

	void addSubClass(OntClass sub);

	/** Transitive and strict. */
	boolean isSubclassOf(OntClass sup);

	Collection<OntClass> getSubClasses();

	Collection<OntClass> getSuperClasses();

	Collection<OntClass> getAllSuperClasses();

	Collection<OntObject> getOntObjects();

	/** Instances of the class and of all its subclasses. */
	Collection<OntObject> getAllOntObjects();

	/** Properties whose domain is this class. */
	Collection<OProperty> getOProperties();

	/** Properties with no domain, with this class or any superclass as domain. */
	Collection<OProperty> getAllOProperties();
}
