/*
 * Holds an entity's name before and after a rename, as strings.
 */
package org.telnerio.box.event;

public interface SetNameEvent extends BoxEvent {

	String getOldName();

	String getNewName();
}
