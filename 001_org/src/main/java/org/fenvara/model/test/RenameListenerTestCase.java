/*
 * Tests that renaming an ontology or a named entity notifies listeners registered with the
 * session's listener manager. Each listener records only the old and new value of the last rename
 * event. reset clears them, so a later check can show that no event arrived. setUp creates a fresh
 * ontology for each test, and tearDown deletes it and closes the connection, printing any failure
 * instead of throwing it.
 */
package org.fenvara.model.test;

import org.fenvara.model.Connection;
import org.fenvara.model.NamedEntity;
import org.fenvara.model.OntClass;
import org.fenvara.model.OntObject;
import org.fenvara.model.Ontology;
import org.fenvara.model.event.NamedEntityListener;
import org.fenvara.model.event.NamedEntityRenamedEvent;
import org.fenvara.model.event.OntoListener;
import org.fenvara.model.event.OntologyEvent;
import org.fenvara.model.event.OntologyRenamedEvent;
import org.fenvara.model.test.support.SessionTestCase;

public class RenameListenerTestCase extends SessionTestCase {
	protected static final int LISTENERS = 20;
    private Connection con;
    private Ontology ont;

    protected void setUp() throws Exception {
        con=session.openConnection();
    	ont = con.createOntology("http://meta2.teacode.com/testcaserename");
    }

    protected void tearDown() throws Exception {
        try {
        	ont.delete();
            con.close();
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
    }

    /**
     * Keeps the URIs from the most recent ontologyRenamed event and ignores creation and deletion
     * events.
     */
    protected static class MyOntoListener implements OntoListener {
    	String oldURI;
    	String newURI;
    	
		@Override
		public void ontologyCreated(OntologyEvent event) {
		}

		@Override
		public void ontologyRenamed(OntologyRenamedEvent event) {
			oldURI = event.getOldURI();
			newURI = event.getNewURI();
		}

		@Override
		public void ontologyDeleted(OntologyEvent event) {
		}
		
		public void reset() {
			oldURI = null;
			newURI = null;
		}

		public String getOldURI() {
			return oldURI;
		}

		public String getNewURI() {
			return newURI;
		}
    }
    
	public void testOntoRename() throws Exception {
        MyOntoListener l = new MyOntoListener();
        session.getListenerManager().addOntoListener(l);
        assertEquals(null,l.getNewURI());
        assertEquals(null,l.getOldURI());

        String oldURI = ont.getURI();
        // The listener must report the URI read before the change as the old one and the URI read
        // after it as the new one.
        ont.setURI("http://another-long-uri");
        String newURI = ont.getURI();
        assertEquals(oldURI,l.getOldURI());
        assertEquals(newURI,l.getNewURI());
        
        // A lookup by the new URI must return an ontology equal to the renamed one.
        Ontology ont2 = con.getOntology(newURI);
        assertEquals(ont, ont2);
        assertEquals(ont.getURI(),ont2.getURI());
        
        l.reset();
        assertEquals(null,l.getNewURI());
        assertEquals(null,l.getOldURI());
        // Setting the URI the ontology already has must fire no event, so both fields stay null
        // after the reset.
        ont.setURI("http://another-long-uri");
        assertEquals(null,l.getNewURI());
        assertEquals(null,l.getOldURI());
        
        
        
        // The listener is removed before the class checks, so the later ontology rename does not
        // reach it.
        session.getListenerManager().removeOntoListener(l);
        
        OntClass cl = ont.createOntClass("2333");
        try {
        	con.getEntity(ont.getURI()+"#2333");
        	ont.setURI("http://34555");
        	assertNotNull(con.getEntity("http://34555#2333"));
        	con.getOntClassByFullName("http://34555#2333");
        } finally {
        	cl.delete();
        }
	}

	/**
	 * Records the old and new names from the most recent namedEntityRenamed event.
	 */
	protected static class MyNamedEntityListener implements NamedEntityListener {
	 	String oldName;
	 	String newName;
	 	
    	public MyNamedEntityListener() { }
    	
    	public void reset() {
    		oldName = null;
    		newName = null;
    	}
    	
		@Override
		public void namedEntityRenamed(NamedEntityRenamedEvent event) {
			oldName = event.getOldName();
			newName = event.getNewName();
		}

		public String getOldName() {
			return oldName;
		}

		public String getNewName() {
			return newName;
		}
    }
	/**
	 * A helper shared by testOntClass and testOntObject; it registers its own listener, renames
	 * ent to very-long-name and checks the event, then sets the same name again and expects no
	 * event before removing the listener.
	 */
	void testNamedEntity(NamedEntity ent) throws Exception {
        MyNamedEntityListener l = new MyNamedEntityListener();
        session.getListenerManager().addNamedEntityListener(l);
        
        assertEquals(null,l.getNewName());
        assertEquals(null,l.getOldName());
        
        String oldName = ent.getName();
        ent.setName("very-long-name");
        
        assertEquals(ent.getName(), l.getNewName());
        assertEquals(oldName, l.getOldName());
        
        l.reset();
        assertEquals(null,l.getNewName());
        assertEquals(null,l.getOldName());

        ent.setName("very-long-name");
        assertEquals(null,l.getNewName());
        assertEquals(null,l.getOldName());
        
        session.getListenerManager().removeNamedEntityListener(l);
	}
	
	/**
	 * Runs the shared listener checks on a class and deletes the class even if a check fails.
	 */
	public void testOntClass() throws Exception {
		OntClass cl = ont.createOntClass("test");
		try {
			testNamedEntity(cl);
		} finally {
			cl.delete();
		}
	}

	/**
	 * Runs the same listener checks on an object created by name.
	 */
	public void testOntObject() throws Exception {
		OntObject object = ont.createOntObject("test");
		try {
			testNamedEntity(object);
		} finally {
			object.delete();
		}
	}
}
