/*
 * Checks that the examples importer module is found through a chain of two module loaders, and
 * that its Students and IMS examples write ontologies into a fresh in-memory fast session. Each
 * test opens its own session and closes it in a finally block, so a failed assertion does not
 * leave the session open.
 */
package org.fenvara.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.fenvara.client.gui.module.AllImporter;
import org.fenvara.examples.impl.IMSExample;
import org.fenvara.examples.impl.StudentsExample;
import org.fenvara.fast.adapter.FastSession;
import org.fenvara.model.Connection;
import org.fenvara.model.Ontology;
import org.fenvara.model.Session;
import org.fenvara.module.impl.ChainModuleLoader;
import org.fenvara.module.impl.ExternalModuleLoader;
import org.fenvara.module.impl.ServiceModuleLoader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.telnerio.box.helper.Searcher;
import org.telnerio.box.helper.XMLHelper;

public class ExamplesImporterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Both loaders find the importer; the Students example it offers fills a connection. */
	@Test
	public void loadersFindImporterAndStudentsExampleFillsBox() throws Exception {
		// The module directory sits under a "modules" parent, and that parent is the directory
		// handed to the external loader below.
		File module = tmp.newFolder("modules", "examples");
		// The properties file names the importer class under its java key, which is how the
		// external loader finds it in this directory.
		Files.write(new File(module, "module.properties").toPath(), "java=org.fenvara.examples.ExamplesImporter\n".getBytes());
		Class[] classes = {AllImporter.class};
		ChainModuleLoader loader = new ChainModuleLoader();
		loader.addModuleLoader(new ServiceModuleLoader(classes));
		loader.addModuleLoader(new ExternalModuleLoader(module.getParentFile(), classes));
		List<AllImporter> modules = loader.getModules(AllImporter.class);
		// Two results: one from the service loader and one from the external module directory, and
		// each must report the same title.
		assertEquals(2, modules.size());
		for (AllImporter m : modules) {
			assertEquals("Примеры онтологий", m.getAllImporterTitle());
		}
		Session session = new FastSession();
		try {
			Connection con = session.openConnection();
			new StudentsExample().generate(con);
			Ontology ont = con.getOntology("http://teacode.com/meta2/test/students");
			// Five classes and six objects are the counts the Students example is expected to
			// generate into its ontology.
			assertEquals(5, ont.getOntClasses().size());
			assertEquals(6, ont.getAllOntObjects().size());
			assertTrue(ont.getOntObject("batman").isInstanceOf(ont.getOntClass("Person")));
			con.close();
		} finally {
			session.close();
		}
	}

	/** An IMS example reads its shipped file into an ontology of its own, its elements as objects. */
	@Test
	public void imsExampleImportsItsFile() throws Exception {
		Session session = new FastSession();
		try {
			Connection con = session.openConnection();
			new IMSExample("imsmanifest.xml").generate(con);
			assertTrue(con.getOntology("http://teacode.com/meta2/test/imsmanifest.xml").getAllOntObjects().size() > 0);
			// Exactly one named XML element called organization must be found among the elements
			// imported from the shipped file.
			assertTrue(Searcher.findByString(con.getWorker(), XMLHelper.NAMED_NAME, "organization").single() != null);
			con.close();
		} finally {
			session.close();
		}
	}
}
