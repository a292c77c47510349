package org.fenvara.examples.impl;

import java.io.IOException;
import java.io.InputStream;

import org.fenvara.examples.Example;
import org.fenvara.model.Connection;
import org.fenvara.model.Ontology;
import org.telnerio.box.BoxWorker;
import org.telnerio.box.Entity;
import org.telnerio.box.helper.XMLHelper;

public class IMSExample implements Example {
    private static final String URL = "http://teacode.com/meta2/test/";

    private final String fileName;

    public IMSExample(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Reads the file fileName, a resource of the org.fenvara.examples package, into an ontology of
     * its own, URL + fileName, through XMLHelper.importXML: the document, its elements, attributes
     * and texts become objects of the XML ontology's classes.
     */
    @Override
    public void generate(Connection con) {
        Ontology ont = con.createOntology(URL + fileName);
        BoxWorker worker = con.getWorker();
        worker.write().require(XMLHelper.XML_URI);
        try (InputStream in = Example.class.getResourceAsStream(fileName)) {
            XMLHelper.importXML(worker, worker.resolve(ont.getURI(), Entity.ONTOLOGY), in);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return "IMS-онтология (" + fileName + ')';
    }
}
