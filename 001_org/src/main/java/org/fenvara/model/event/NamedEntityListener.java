package org.fenvara.model.event;

/**
 * Hears of classes, objects, properties and types renamed through a session's connections.
 */
public interface NamedEntityListener {

	void namedEntityRenamed(NamedEntityRenamedEvent event);
}
