/*
 * Imports an exchange-format XML ontology through OWLXImport into a fresh in-memory fast session
 * and checks the classes, properties, individuals and cardinalities it creates, the errors for a
 * duplicate URI or a wrong format, and names given in full. Each test gets its own session and
 * connection from the field initialisers, and close() releases both after it.
 */
package org.fenvara.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.fenvara.fast.adapter.FastSession;
import org.fenvara.model.Connection;
import org.fenvara.model.OntObject;
import org.fenvara.model.Ontology;
import org.fenvara.model.Session;
import org.fenvara.model.TProperty;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.telnerio.box.exception.AlreadyExistsException;

public class OWLXImportTest {
	private static final String URI = "http://owlx-test/uni";
	/**
	 * The sample declares one datatype, three classes, one o-property with maximum cardinality 1,
	 * two t-properties of which note has no domain, and the individuals john and mary. Student
	 * gets Person as superclass through a nested Class, Tutor through a separate subClassOf
	 * element.
	 */
	private static final String XML = "<ontology name='" + URI + "' exFormat='Meta2-Exchange-r1'>"
			+ "<annotation name='http://fenvara.org/model#title' value='Uni'/><DataType name='money'/>"
			+ "<Class name='Student'><Class name='Person'/></Class><Class name='Person'/><Class name='Tutor'/>"
			+ "<subClassOf><sub><Class name='Tutor'/></sub><super><Class name='Person'/></super></subClassOf>"
			+ "<ObjectProperty name='friend'><domain class='Person'/><range class='Person'/><maxCardinality value='1'/></ObjectProperty>"
			+ "<DatatypeProperty name='age'><domain class='Person'/><range datatype='http://www.w3.org/2001/XMLSchema#int'/></DatatypeProperty>"
			+ "<DatatypeProperty name='note'/>"
			+ "<Individual name='john'><type name='Student'/><ObjectPropertyValue property='friend'><Individual name='mary'/></ObjectPropertyValue>"
			+ "<DataPropertyValue property='age'><DataValue>21</DataValue></DataPropertyValue></Individual>"
			+ "<Individual name='mary'><type name='Tutor'/></Individual></ontology>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Session session = new FastSession();
	private final Connection con = session.openConnection();

	@After
	public void close() {
		con.close();
		session.close();
	}

	/**
	 * Writes the text as UTF-8 into a new temporary file, which the rule removes after the test.
	 */
	private File file(String text) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void importsSchemaAndIndividuals() throws Exception {
		OWLXImport imp = new OWLXImport();
		Ontology ont = imp.load(con, file(XML));
		// The summary text is compared as a whole, so any change in its wording or counts fails
		// here.
		assertEquals("Создано типов: 1, классов: 3, объектов:2, о-свойств: 1, т-свойств:2", imp.getInfo());
		assertEquals(URI, ont.getURI());
		assertTrue(ont.getOntClass("Tutor").isSubclassOf(ont.getOntClass("Person")));
		OntObject john = ont.getOntObject("john");
		// john is typed Student only, so this holds through the subclass link from Student to
		// Person.
		assertTrue(john.isInstanceOf(ont.getOntClass("Person")));
		assertEquals(ont.getOntObject("mary"), john.getOPropertyValue(ont.getOProperty("friend")));
		TProperty age = ont.getTProperty("age");
		// The XML Schema int range is mapped onto the box's own int type.
		assertEquals("http://telnerio.org/#int", age.getRange().getFullName());
		assertEquals(Arrays.asList("21"), john.getTPropertyStrings(age));
		// With no cardinality given in the file, a t-property gets minimum 0 and no maximum.
		assertEquals(Integer.valueOf(0), age.getMinCardinality());
		assertNull(age.getMaxCardinality());
		assertEquals(Integer.valueOf(1), ont.getOProperty("friend").getMaxCardinality());
		assertNull(ont.getTProperty("note").getDomain());
	}

	@Test
	public void newNameWrongFormatAndExistingOntology() throws Exception {
		File f = file(XML);
		new OWLXImport().load(con, f);
		// Loading the same URI a second time is refused, while loading the same file under a new
		// name succeeds.
		assertThrows(AlreadyExistsException.class, () -> new OWLXImport().load(con, f));
		assertEquals("http://owlx-test/copy", new OWLXImport().load(con, f, "http://owlx-test/copy").getURI());
		// Counting before the failed load checks that a wrong format leaves no partial ontology
		// behind.
		int count = con.getOntologies().size();
		// -r2 is a format the importer does not accept, and the failure must be something other
		// than AlreadyExistsException.
		Exception e = assertThrows(Exception.class, () -> new OWLXImport().load(con, file(XML.replace("-r1", "-r2")), "http://owlx-test/x"));
		assertFalse(e instanceof AlreadyExistsException);
		assertEquals(count, con.getOntologies().size());
	}

	/** An o-property's domain and range may be full names, as every other name of the file. */
	@Test
	public void objectPropertyClassesByFullName() throws Exception {
		// The range class lives in a separate ontology made first, so the full name has to resolve
		// across ontologies.
		con.createOntology("http://owlx-test/other").createOntClass("Place");
		Ontology ont = new OWLXImport().load(con, file("<ontology name='" + URI + "' exFormat='Meta2-Exchange-r1'><Class name='Person'/>"
				+ "<ObjectProperty name='home'><domain class='" + URI + "#Person'/><range class='http://owlx-test/other#Place'/></ObjectProperty></ontology>"));
		assertEquals("http://owlx-test/other#Place", ont.getOProperty("home").getRange().getFullName());
		assertEquals(ont.getOntClass("Person"), ont.getOProperty("home").getDomain());
	}
}
