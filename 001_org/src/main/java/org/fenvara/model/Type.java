package org.fenvara.model;

/**
 * A datatype, the range of t-properties.
 */
public interface Type extends NamedEntity {
}
