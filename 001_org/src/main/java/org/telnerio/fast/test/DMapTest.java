/*
 * Times the creation of an ontology through a FastSession stored under onto/dmaptest. If
 * getOntology finds the ontology, the program only prints Exists. Otherwise it creates a class
 * with one string property and 5000 objects, each holding a random five-digit string. The
 * connection and then the session are closed in nested finally blocks.
 */
package org.telnerio.fast.test;

import java.io.File;
import java.util.Random;

import org.fenvara.fast.adapter.FastSession;
import org.fenvara.model.Connection;
import org.fenvara.model.OntClass;
import org.fenvara.model.OntObject;
import org.fenvara.model.Ontology;
import org.fenvara.model.Session;
import org.fenvara.model.TProperty;

public class DMapTest {
    public static void main(String[] args) {
        long t1 = System.currentTimeMillis();
        Session ses = new FastSession(new File("onto", "dmaptest"));
        try {
            Connection con = ses.openConnection();
            try {
                final String NAME = "http://dmaptest.fenvara.org/";
                Ontology ont;
                try {
                    ont = con.getOntology(NAME);
                    System.out.println("Exists");
                } catch (Exception e) {
                    ont = con.createOntology(NAME);
                    OntClass cl = ont.createOntClass("base");
                    TProperty tprop = ont.createTProperty("dmap", cl, "http://telnerio.org/#dmapString", 0, null);
                    final int NUMBER = 5000;
                    // t1 is reset here, so on a creating run the final total covers object
                    // creation and closing but not opening the session.
                    t1 = System.currentTimeMillis();
                    for(int t=0;t<NUMBER;t++) {
                        if (t % 100 == 0) {
                            System.out.println(t);
                        }
                        OntObject obj = ont.createOntObject(cl);
                        obj.addTPropertyString(tprop, generateString());
                    }
                    long t2 = System.currentTimeMillis();
                    System.out.println("Created: " + (t2-t1) + " ms");
                }
            } finally {
                con.close();
            }
        } finally {
            ses.close();
        }
        long t2 = System.currentTimeMillis();
        System.out.println("Total: " + (t2-t1) + " ms");
    }

    private static final Random rnd = new Random();
    private static String generateString() {
        // Five characters from '0' to '9', so each stored value is a five-digit string such as
        // 04917.
        final int SIZE = 5;
        StringBuilder sb = new StringBuilder(SIZE);
        for(int t=0;t<SIZE;t++) {
            sb.append((char)(rnd.nextInt(10)+48));
        }
        return sb.toString();
    }
}
