package org.fenvara.model;

import org.fenvara.model.event.ModelListenerManager;

/**
 * Opens connections to one box; its listeners hear of the changes made through them.
 */
public interface Session {

	Connection openConnection();

	ModelListenerManager getListenerManager();

	/** Closes the connections still open, then the box. */
	void close();
}
