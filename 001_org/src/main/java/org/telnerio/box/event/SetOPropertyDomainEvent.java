/*
 * Holds an o-property's name and its new and old domains, as strings.
 */
package org.telnerio.box.event;

public interface SetOPropertyDomainEvent extends BoxEvent {

	String getPropertyName();

	String getDomain();

	String getOldDomain();
}
