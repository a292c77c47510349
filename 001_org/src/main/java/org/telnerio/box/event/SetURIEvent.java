/*
 * Holds an ontology URI before and after a change, as strings.
 */
package org.telnerio.box.event;

public interface SetURIEvent extends BoxEvent {

	String getOldURI();

	String getNewURI();
}
