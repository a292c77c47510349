/*
 * Holds an entity name, an annotation name, and its new and old values as strings.
 */
package org.telnerio.box.event;

public interface SetAnnotationEvent extends BoxEvent {

	String getName();

	String getAnnoName();

	String getAnnoValue();

	String getOldAnnoValue();
}
