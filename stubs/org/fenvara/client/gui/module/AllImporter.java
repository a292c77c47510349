package org.fenvara.client.gui.module;

import org.fenvara.model.Connection;

/**
 * Stand-in for the module API of the ontology editor, a host program that is not in this code
 * base: only the members its modules implement. A module that imports into a connection.
 */
public interface AllImporter {

	String getAllImporterTitle();

	void importAll(Connection con, ModuleContext ctx) throws Exception;
}
