/*
 * Tests how a Connection from the shared test session creates, looks up, lists and deletes
 * ontologies by URI. setUp opens a fresh connection before each test and tearDown closes it, so no
 * connection carries over between tests. Tests that create the testcase ontology delete it in a
 * finally block, so the next test can create the same URI again.
 */
package org.fenvara.model.test;

import org.fenvara.model.Connection;
import org.fenvara.model.Ontology;
import org.fenvara.model.test.support.SessionTestCase;
import org.telnerio.box.exception.AlreadyExistsException;
import org.telnerio.box.exception.NotFoundException;

public class OntologyTestCase extends SessionTestCase {
    private Connection con;
    protected void setUp() throws Exception {
        con=session.openConnection();
    }

    protected void tearDown() throws Exception {
        con.close();
    }
    
    /**
     * Two separate lookups of one URI must give equal Ontology objects.
     */
    public void testBox() {
        Ontology ont = con.getOntology("http://telnerio.org/");
        Ontology ont2 = con.getOntology("http://telnerio.org/");
        assertEquals(ont,ont2);
    }    
    
    
    
    public void testCreateOntology() throws Exception {
        // The size is counted before creating, so the checks hold whatever ontologies the store
        // already has; with 3 existing, both size checks expect 4.
        int baseSize = con.getOntologies().size();
        
        Ontology ont = con.createOntology("http://meta2.teacode.com/testcase");
        try {
            assertEquals("http://meta2.teacode.com/testcase",ont.getURI());
            assertTrue(con.getOntologies().contains(ont));
            assertEquals(baseSize+1, con.getOntologies().size());
        
            // Looking the URI up again must not add a second entry or change the count.
            Ontology ont2 = con.getOntology("http://meta2.teacode.com/testcase");
            assertEquals(ont.getURI(),ont2.getURI());
            assertTrue(con.getOntologies().contains(ont));
            assertTrue(con.getOntologies().contains(ont2));
            assertEquals(baseSize+1, con.getOntologies().size());
        } finally {
            ont.delete();
        }
    }
    
    /**
     * Both plain strings are expected to be rejected, and any Exception type passes; fail() raises
     * an Error in JUnit 3, so these catches do not swallow it.
     */
    public void testCreateOntologyName1() throws Exception {
        try {
            con.createOntology("123");
            fail("should raise Exception");
        } catch (Exception ex) {
        	// TODO how can we check if that's what we want?
        }
        
        try {
            con.createOntology("привет");
            fail("should raise Exception");
        } catch (Exception ex) {
            // TODO how can we check if that's what we want?
        }        
    }
    
    /**
     * A second create with an existing URI must throw AlreadyExistsException, and the finally
     * deletes the first ontology either way.
     */
    public void testCreateOntologyDub() throws Exception {
        Ontology ont = con.createOntology("http://meta2.teacode.com/testcase");
        try {
            con.createOntology("http://meta2.teacode.com/testcase");
            fail("should raise AlreadyExistsException");
        } catch (AlreadyExistsException ex) {
            
        } finally {
            ont.delete(); 
        }
    }
    
    public void testDeleteOntology() throws Exception {
        Ontology ont = con.createOntology("http://meta2.teacode.com/testcase");
        // After delete, a lookup by the same URI must raise NotFoundException rather than return
        // an ontology.
        ont.delete();
        try {
            con.getOntology("http://meta2.teacode.com/testcase");
            fail("should raise NotFoundException");
        } catch (NotFoundException ex) {
            
        } 
    }
    

}
