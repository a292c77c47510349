/*
 * Tests classes, properties and objects spread across two ontologies. One ontology holds the class
 * hierarchy and the property definitions, and the other holds objects typed by those classes.
 * Every created entity is released in nested finally blocks, in reverse order of creation: values,
 * objects, the data ontology's own class, the data ontology, then properties, classes and the
 * class ontology. A second test checks that each ontology reports only its own root classes.
 */
package org.fenvara.model.test;

import org.fenvara.model.Connection;
import org.fenvara.model.OProperty;
import org.fenvara.model.OntClass;
import org.fenvara.model.OntObject;
import org.fenvara.model.Ontology;
import org.fenvara.model.TProperty;
import org.fenvara.model.test.support.SessionTestCase;

public class PoliOntologyCase extends SessionTestCase {
    private Connection con;

    protected void setUp() throws Exception {
        con=session.openConnection();
    }

    protected void tearDown() throws Exception {
        con.close();
    }

    public void testPoli() throws Exception {
    	Ontology classOntology = con.createOntology("http://ontology-for-classes");
    	OntClass baseClass = classOntology.createOntClass("Base");
        // Der is created as a subclass of Base, and the inherited-class and inherited-property
        // checks below depend on that.
        OntClass derClass = classOntology.createOntClass("Der",baseClass);

        // Both properties are defined in the class ontology, not the data ontology, so the objects
        // below use definitions from another ontology.
        OProperty oprop = classOntology.createOProperty("next-base", derClass, baseClass, 0, 1);
        TProperty tprop = classOntology.createTProperty("text-value", baseClass,"http://telnerio.org/#string", 0, 1);

        try {
	    	Ontology dataOntology = con.createOntology("http://ontology-for-objects");
	    	try {
		        OntObject firstObj = dataOntology.createOntObject(); 
		        firstObj.addOntClass(baseClass);

		        OntObject secondObj = dataOntology.createOntObject();
		        secondObj.addOntClass(derClass);

		        try {
			        // firstObj has only one class, so the first element from the iterator is
			        // baseClass; that class must still belong to classOntology even though the
			        // object lives in dataOntology.
			        OntClass c = firstObj.getOntClasses().iterator().next();
			        assertEquals(c.getFullName(),baseClass.getFullName());
			        assertEquals(c,baseClass);
			        assertEquals(c.getOntology(),classOntology);
			        assertEquals(firstObj.getOntology(),dataOntology);
			        assertTrue(firstObj.getAllOntClasses().contains(baseClass));

			        c = secondObj.getOntClasses().iterator().next();
			        assertEquals(c.getFullName(),derClass.getFullName());
			        assertEquals(c,derClass);
			        assertEquals(c.getOntology(),classOntology);
			        assertEquals(secondObj.getOntology(),dataOntology);
			        // getOntClasses returns only the class added directly, but getAllOntClasses on
			        // a Der object must also contain Base.
			        assertTrue(secondObj.getAllOntClasses().contains(baseClass));
			        assertTrue(secondObj.getAllOntClasses().contains(derClass));

			        firstObj.addTPropertyString(tprop, "test");
			        assertEquals(firstObj.getTPropertyString(tprop), "test");
			        assertTrue(firstObj.getAllTProperties().contains(tprop));
			        // tprop is declared on baseClass, yet secondObj, which is typed only as Der,
			        // must list it too.
			        assertTrue(secondObj.getAllTProperties().contains(tprop));
			        
			        secondObj.addOPropertyValue(oprop, firstObj);
			        
			        // secondObj already holds firstObj for oprop, so adding a second value must
			        // throw; any Exception type is accepted.
			        try {
			        	secondObj.addOPropertyValue(oprop, secondObj);
			        	fail("should fail");
			        } catch (Exception ex) { }
			        assertTrue(secondObj.getAllOProperties().contains(oprop));
		        } finally {
		        	// secondObj links to firstObj through oprop, so its values are cleared and it
		        	// is deleted before firstObj.
		        	secondObj.removeAllValues();
		        	secondObj.delete();
		        	
		        	firstObj.removeAllValues();
		        	firstObj.delete();
		        }
		        
		        // A class with the same short name in another ontology must not be equal to the
		        // one in classOntology.
		        OntClass baseClassData = dataOntology.createOntClass("Base");
		        try {
			        assertFalse(baseClassData.equals(baseClass));
		        } finally {
		        	baseClassData.delete();
		        }
	    	} finally {
	    		dataOntology.delete();
	    	}
        } finally {
	        // Properties are deleted before the classes they refer to, and derClass is deleted
	        // before its superclass baseClass.
	        tprop.delete();
	        oprop.delete();

        	derClass.delete();	
	        baseClass.delete();
	        
	        classOntology.delete();
        }
    }

	public void testBasicClasses() throws Exception {
        Ontology ont = con.createOntology("http://onto1");
        Ontology ont2 = con.createOntology("http://onto2");
        
        try {
	        // Each class is created without a parent, and each ontology must count exactly its own
	        // single class among its basic classes, not the other ontology's.
	        OntClass cl = ont.createOntClass("basic1");
	        OntClass cl2 = ont2.createOntClass("basic2");
	        
	        try {
		        assertEquals(1,ont.getBasicOntClasses().size());
		        assertTrue(ont.getBasicOntClasses().contains(cl));
		        assertEquals(1,ont2.getBasicOntClasses().size());
		        assertTrue(ont2.getBasicOntClasses().contains(cl2));
	        } finally {
	        	cl2.delete();
	        	cl.delete();
	        }
        } finally {
        	ont2.delete();
        	ont.delete();
        }
        
	}


}
