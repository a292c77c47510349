/*
 * Tests renaming of objects, classes and both property kinds within one ontology, which setUp
 * creates fresh and tearDown deletes. Each type-specific test creates an entity and checks its own
 * rename and collision rules. It then passes the entity to the shared testRename helper for
 * round-trip and name-collision checks. Entities are deleted in finally blocks, so each test
 * removes what it created even when an assertion fails.
 */
package org.fenvara.model.test;

import org.fenvara.model.Connection;
import org.fenvara.model.NamedEntity;
import org.fenvara.model.OProperty;
import org.fenvara.model.OntClass;
import org.fenvara.model.OntObject;
import org.fenvara.model.Ontology;
import org.fenvara.model.TProperty;
import org.fenvara.model.test.support.SessionTestCase;
import org.telnerio.box.exception.AlreadyExistsException;
import org.telnerio.box.exception.NotFoundException;

public class RenameTestCase extends SessionTestCase {
    private Connection con;
    private Ontology ont;

    protected void setUp() throws Exception {
        con=session.openConnection();
    	ont = con.createOntology("http://meta2.teacode.com/testcase");
    }

    protected void tearDown() throws Exception {
    	ont.delete();
        con.close();
    }

    /**
     * Renames to newName123 twice and then back; after the restore, creating either an object or a
     * class with the old name must fail, which shows that the restored name is taken for both
     * kinds.
     */
    void testRename(NamedEntity ne) throws Exception {
        String oldName = ne.getName(); // let's remember old name
        
    	ne.setName("newName123"); // try change name
    	assertEquals("newName123",ne.getName()); // name changed
    	
    	ne.setName("newName123"); // try change name second time 
    	assertEquals("newName123",ne.getName()); // name changed
    	
    	ne.setName(oldName); // restore old name
    	assertEquals(oldName,ne.getName()); // old name restored in memory   
    	
    	/* hard test - let's examine entity names collision */
    	try {
	    	ont.createOntObject(oldName);
	    	fail("should raise AlreadyExistsException");
    	} catch (AlreadyExistsException ex) {
    		
    	}
    	
    	try {
	    	ont.createOntClass(oldName);
	    	fail("should raise AlreadyExistsException");
    	} catch (AlreadyExistsException ex) {
    		
    	}
    	
    }
    
	public void testOntObjectRename() throws Exception {
		OntObject o = ont.createOntObject("name");
		try {
	    	// The handle from getOntObject replaces the one from createOntObject, so the rename
	    	// goes through a looked-up object.
	    	o = ont.getOntObject("name"); // get again
	    	
	    	o.setName("newName"); // rename
	    	
	    	// maybe get with old name?
	    	try {
	    		// Once the object is renamed, the old name must no longer resolve.
	    		ont.getOntObject("name");
	    		fail("should raise NotFoundException");
	    	} catch (NotFoundException ex) {
	    		
	    	}
	    	OntObject o2 = ont.getOntObject("newName");
	    	assertEquals(o.getFullName(),o2.getFullName());
	    	
	    	/* hard test - let's examine entity names collision */
	    	OntClass cl = ont.createOntClass("a");
	    	try {
		    	// Renaming an object to the name of an existing class must raise
		    	// AlreadyExistsException; class a is deleted in finally either way.
		    	o.setName("a");
		    	fail("should raise AlreadyExistsException");
	    	} catch (AlreadyExistsException ex) {
	    		
	    	} finally {
	    		cl.delete();
	    	}
	    	
	    	// do common rename tests 
	    	testRename(o);
	    	
		} finally {
			o.delete();
		}
	}

	public void testOntClassRename() throws Exception {
		OntClass o = ont.createOntClass("name");
		try {
			// The class is fetched again by name before renaming, the same as in the object test.
			o = ont.getOntClass("name");
			o.setName("newName");
	    	try {
	    		ont.getOntClass("name");
	    		fail("should raise NotFoundException");
	    	} catch (NotFoundException ex) {
	    		
	    	}
	    	OntClass o2 = ont.getOntClass("newName");        
	    	assertEquals(o.getFullName(),o2.getFullName());

		    /* hard test - let's examine entity names collision */
		    OntObject ox = ont.createOntObject("a");
		    try {
		        // The reverse collision: a class may not take the name of an existing object.
		        o.setName("a");
		        fail("should raise AlreadyExistsException");
		    } catch (AlreadyExistsException ex) {
		        
		    } finally {
		        ox.delete();
		    }
	    	
	    	// do common rename tests 
	    	testRename(o);
	    	
		} finally {
			o.delete();
		}
	}
	
	public void testTProperyRename() throws Exception {
		// Only the name is given and the other four arguments are null, which is enough for the
		// shared rename checks.
		TProperty tprop = ont.createTProperty("m",null,null,null,null);
		try {
			testRename(tprop);
		} finally {
			tprop.delete();
		}
	}

	public void testOProperyRename() throws Exception {
		// An OProperty runs the same rename and collision checks with the name m.
		OProperty oprop = ont.createOProperty("m",null,null,null,null);
		try {
			testRename(oprop);
		} finally {
			oprop.delete();
		}
	}

}
