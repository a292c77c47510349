/*
 * Runs string queries through the connection's BoxWorker against an ontology that setUp creates
 * for each test and tearDown deletes afterwards.
 */
package org.fenvara.model.test;

import org.fenvara.model.Connection;
import org.fenvara.model.Ontology;
import org.fenvara.model.test.support.SessionTestCase;
import org.telnerio.box.BoxWorker;
import org.telnerio.box.query.QContext;

public class QueryTestCase extends SessionTestCase {
    private Connection con;
    private Ontology ont;
    
    private static final String q = "\"/a\";";
    
    protected void setUp() throws Exception {
    	con = this.session.openConnection();
    	ont = con.createOntology("http://meta2.teacode.com/testcase");
    }

    protected void tearDown() throws Exception {
    	ont.delete();
    	con.close();
    }

    public void testQuery() {
    	BoxWorker worker = con.getWorker();
    	
    	QContext ctx = new QContext();
    	
    	// qString on this query must return the literal without its quotes; the values from
    	// qStrings are only printed, not checked.
    	assertEquals("/a",worker.qString(ctx, q));
    	
    	for (String value : worker.qStrings(ctx, q)) 
    		System.out.println("=>"+value);
    	
    }
    

}
