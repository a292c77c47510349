package org.telnerio.libretto.collection;

/**
 * The element kind of a collection: not yet fixed, data values, or objects.
 */
public enum CollectionType {
	UNDEF_COL, DATA_COL, OBJECT_COL
}
