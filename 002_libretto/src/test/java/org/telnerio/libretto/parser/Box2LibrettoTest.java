package org.telnerio.libretto.parser;

import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fenvara.model.OProperty;
import org.fenvara.model.OntClass;
import org.fenvara.model.OntObject;
import org.fenvara.model.Ontology;
import org.fenvara.model.TProperty;
import org.junit.Test;
import org.telnerio.box.Box;
import org.telnerio.box.BoxWorker;
import org.telnerio.box.box2model.BoxConnection;
import org.telnerio.libretto.Handler;
import org.telnerio.storage.StorageBox;

public class Box2LibrettoTest {

	/** An ontology with classes, properties, objects and values is written as Libretto source. */
	@Test
	public void boxWrittenAsLibretto() {
		Box box = new StorageBox();
		BoxWorker w = box.work();
		try {
			Ontology ont = new BoxConnection(w).createOntology("http://b2l-test/");
			OntClass person = ont.createOntClass("Person");
			ont.createOntClass("Student", person);
			TProperty name = ont.createTProperty("name", person, "http://telnerio.org/#string", null, 1);
			OProperty friend = ont.createOProperty("friend", person, person, null, null);
			OntObject john = ont.createOntObject("john", person), mary = ont.createOntObject("mary", person);
			john.addTPropertyString(name, "John");
			john.addOPropertyValue(friend, mary);

			StringWriter out = new StringWriter();
			new Handler().box2libretto(w, out);
			String s = out.toString();
			Matcher m = Pattern.compile("ontology (\\w) \"http://b2l-test/\";").matcher(s);
			assertTrue(s, m.find());
			String p = m.group(1);
			for (String part : new String[] {"class " + p + ":Person;", "class " + p + ":Student\n{\n\t" + p + ":Person\n};",
					p + ":name[,1]  {xsd:string}", p + ":friend {" + p + ":Person}", p + ":Person &" + p + ":mary;",
					"&" + p + ":john\n{\n\t" + p + ":name += \"John\",\n\t" + p + ":friend += &" + p + ":mary\n};"})
				assertTrue(part + " in\n" + s, s.contains(part));
		} finally {
			w.close();
			box.close();
		}
	}
}
