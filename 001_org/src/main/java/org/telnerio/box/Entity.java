package org.telnerio.box;

/**
 * Kind of an entity in a box.
 */
public enum Entity {
	ONTOLOGY, ONTCLASS, ONTOBJECT, OPROPERTY, TPROPERTY, TYPE
}
