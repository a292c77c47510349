package org.fenvara.model;

/**
 * An ontology or a named entity: it carries annotations.
 */
public interface AnnotatedEntity {

	/** A null value removes the annotation. */
	void putAnnotation(String name, String value);
}
