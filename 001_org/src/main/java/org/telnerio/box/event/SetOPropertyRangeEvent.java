/*
 * Holds an o-property's name and its new and old ranges, as strings.
 */
package org.telnerio.box.event;

public interface SetOPropertyRangeEvent extends BoxEvent {

	String getName();

	String getRange();

	String getOldRange();
}
