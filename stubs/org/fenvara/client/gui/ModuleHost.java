package org.fenvara.client.gui;

import java.io.File;
import java.util.List;

import org.fenvara.client.gui.module.AllImporter;
import org.fenvara.client.gui.module.ModuleContext;
import org.fenvara.client.gui.module.UIHelper;
import org.fenvara.fast.adapter.FastSession;
import org.fenvara.model.Connection;
import org.fenvara.model.Ontology;
import org.fenvara.model.Session;
import org.fenvara.module.impl.ChainModuleLoader;
import org.fenvara.module.impl.ExternalModuleLoader;
import org.fenvara.module.impl.ServiceModuleLoader;

/**
 * Stand-in for the ontology editor, the host program of the AllImporter modules, which is not in
 * this code base: it does the editor's part only. Usage: ModuleHost [modules-dir] (default
 * "modules"). Loads the modules of the class path (META-INF/services) and of the modules directory
 * (one sub-directory with module.properties per module), lists their titles, runs the first one's
 * importAll on an in-memory FastSession and lists the ontologies then in the box.
 */
public class ModuleHost {
	public static void main(String[] args) throws Exception {
		Class[] moduleClasses = {AllImporter.class};
		ChainModuleLoader loader = new ChainModuleLoader();
		loader.addModuleLoader(new ServiceModuleLoader(moduleClasses));
		loader.addModuleLoader(new ExternalModuleLoader(new File(args.length > 0 ? args[0] : "modules"), moduleClasses));
		List<AllImporter> importers = loader.getModules(AllImporter.class);
		for (AllImporter importer : importers) {
			System.out.println("Module: " + importer.getAllImporterTitle() + " (" + importer.getClass().getName() + ")");
		}
		Session session = new FastSession();
		try {
			Connection con = session.openConnection();
			try {
				importers.get(0).importAll(con, new ModuleContext(new UIHelper(null)));
				for (Ontology ont : con.getOntologies()) {
					System.out.println(ont.getURI() + ": " + ont.getOntClasses().size() + " classes, "
							+ ont.getAllOntObjects().size() + " objects");
				}
			} finally {
				con.close();
			}
		} finally {
			session.close();
		}
		System.exit(0);
	}
}
