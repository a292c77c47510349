/*
 * Holds a t-property's name and its new and old domains, as strings.
 */
package org.telnerio.box.event;

public interface SetTPropertyDomainEvent extends BoxEvent {

	String getPropertyName();

	String getDomain();

	String getOldDomain();
}
