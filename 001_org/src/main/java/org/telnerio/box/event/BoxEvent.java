package org.telnerio.box.event;

/**
 * A committed change of a box, as handed to the box's listeners.
 */
public interface BoxEvent {
}
