/*
 * Turns class and ontology arguments, given either as entity names or as typed ids, into ids, and
 * creates a new object in an ontology with a class. A name is checked against the worker's entity
 * kind before its id is looked up, and any other argument raises a RuntimeException that shows the
 * value. createObject resolves both arguments before it obtains a writer, so a bad argument fails
 * before any writing starts.
 */
package org.telnerio.libretto.function;

import org.telnerio.box.BoxWorker;
import org.telnerio.box.BoxWriter;
import org.telnerio.box.Entity;
import org.telnerio.libretto.LocalContext;
import org.telnerio.libretto.adapter.ClassId;
import org.telnerio.libretto.adapter.ObjectId;
import org.telnerio.libretto.adapter.OntologyId;

public class BoxHelper {

    public static ClassId getOntClass( LocalContext lc, Object obj ) {

        if(obj instanceof String) {
            BoxWorker worker = lc.getWorker();
            String className = (String) obj;
            if(worker.entity(className) != Entity.ONTCLASS) {
                throw new RuntimeException(className + " is not a class");
            }
            return ClassId.newId(worker.id(className));
        }
        else
        if(obj instanceof ClassId) {
            return (ClassId) obj;
        }

        throw new RuntimeException("Invalid class (" + obj + ")");
    }

    public static OntologyId getOnt( LocalContext lc, Object ont ) {

        if(ont instanceof String) {
            BoxWorker worker = lc.getWorker();
            String name = (String) ont;
            if(worker.entity(name) != Entity.ONTOLOGY) {
                throw new RuntimeException(name + " is not an ontology");
            }
            return OntologyId.newId(worker.id(name));
        }
        else
        if(ont instanceof OntologyId) {
            return (OntologyId) ont;
        }

        throw new RuntimeException("Invalid ontology (" + ont + ")");
    }

    public static ObjectId createObject( LocalContext lc, Object cls, Object ont ) {

        ClassId oc = getOntClass(lc, cls);
        OntologyId ontId = getOnt(lc, ont);

        BoxWorker worker = lc.getWorker();
        BoxWriter writer = worker.write();

        // A new name is made from the ontology's id and an object is created on that name. The
        // class is added after that, because it needs the id the new object returns.
        int objId = writer.newObject(writer.newName(ontId.id()));
        writer.addObjectClass(objId, oc.id());

        return ObjectId.newId(worker, objId);
    }
}
