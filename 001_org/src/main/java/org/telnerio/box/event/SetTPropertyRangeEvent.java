/*
 * Holds a t-property's name and its new and old ranges, as strings.
 */
package org.telnerio.box.event;

public interface SetTPropertyRangeEvent extends BoxEvent {

	String getName();

	String getRange();

	String getOldRange();
}
