/*
 * Provides the built-in script functions that read and change the model a BoxWorker holds:
 * ontologies and their prefixes, classes, properties, objects, property values, annotations and
 * map-like objects. init pushes one instance of each nested BuiltInFunction subclass into a
 * FunctionTable. Each subclass fixes its script name and argument count in its constructor and
 * does its work in call(LocalContext). Reads go through lc.getWorker(), and most changes go
 * through the BoxWriter returned by write(). The prefix-to-URI mapping from lc.getHandler() is
 * shared state: newOntology, prefix/2, generatePrefixes, rename and delete update it, and short,
 * prefixes and ontologies read it. The functions that take closures push a variable environment
 * before they evaluate and pop it again in finally.
 */
package org.telnerio.libretto.function;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.telnerio.box.BoxWorker;
import org.telnerio.box.BoxWriter;
import org.telnerio.box.Entity;
import org.telnerio.box.helper.DateHelper;
import org.telnerio.box.helper.MapHelper;
import org.telnerio.box.helper.NameHelper;
import org.telnerio.box.helper.RHelper;
import org.telnerio.libretto.Interp;
import org.telnerio.libretto.LibrettoEnv;
import org.telnerio.libretto.LocalContext;
import org.telnerio.libretto.ObjectContainer;
import org.telnerio.libretto.T;
import org.telnerio.libretto.adapter.ClassId;
import org.telnerio.libretto.adapter.EntityId;
import org.telnerio.libretto.adapter.NamedEntityId;
import org.telnerio.libretto.adapter.OPropertyId;
import org.telnerio.libretto.adapter.ObjectId;
import org.telnerio.libretto.adapter.OntologyId;
import org.telnerio.libretto.adapter.PropertyId;
import org.telnerio.libretto.adapter.TPropertyId;
import org.telnerio.libretto.adapter.TypeId;
import org.telnerio.libretto.collection.CollectionType;
import org.telnerio.libretto.collection.OntCC;
import org.telnerio.libretto.collection.OntCollection;
import org.telnerio.libretto.datatype.Bool;
import org.telnerio.libretto.helper.Helper;
import org.telnerio.libretto.parser.Asterisk;
import org.telnerio.libretto.parser.FunctionTable;
import org.telnerio.libretto.parser.Sequence;
import org.telnerio.libretto.parser.Token;
import org.telnerio.libretto.parser.TokenType;

/** This class defines built-in functions for working with Telnerio model.
 */
public class ModelFuncs {

    /**
     * Registers every function object with the table. Several script names appear more than once
     * with a different argument count, such as entity with 1 and 0 arguments or removeValues with
     * 0, 1 and 2, and each registered object carries its own count. In this file the functions
     * built with T.STATIC read only their arguments, while the T.ELEMENT_WISE ones read the
     * current context value.
     */
    public static void init(FunctionTable funs) {

        funs.pushFunction(new FunEntity1());
        funs.pushFunction(new FunEntity0());
        funs.pushFunction(new FunInstanceof1());
        funs.pushFunction(new FunClone1());
        funs.pushFunction(new FunMove1());
        funs.pushFunction(new FunMoveAll1());
        funs.pushFunction(new FunGetObject0());
        funs.pushFunction(new FunGetObject1());
        funs.pushFunction(new FunRename1());
        funs.pushFunction(new FunName0());
        funs.pushFunction(new FunLocal0());
        funs.pushFunction(new FunShort0());
        funs.pushFunction(new FunOntology0());
        // id and byId are defined inline as anonymous BuiltInFunction subclasses and handed to
        // addFuncs together rather than through pushFunction.
        funs.addFuncs(
                new BuiltInFunction("id", 0, T.ELEMENT_WISE) {
                    @Override
                    public Object call(LocalContext lc) {
                        // Returns the numeric id of the context entity as entityM() yields it;
                        // byId below turns such a number back into an entity value.
                        return entityM();
                    }
                },
                new BuiltInFunction("byId", 0, T.ELEMENT_WISE) {
                    @Override
                    public Object call(LocalContext lc) {
                        // An Integer context is used as is, and any other context is parsed from
                        // its text form, so 42 and "42" both look up entity 42. Text that is not
                        // an integer, such as "4x", makes parseInt throw. That exception is
                        // swallowed, id stays null, and null is what goes to getEntityById.
                        Object context = context();
                        Integer id = null;
                        if (context instanceof Integer) {
                            id = (Integer) context;
                        } else {
                            try {
                                id = Integer.parseInt(context.toString());
                            } catch (Exception ex) {
                            }
                        }
                        return Helper.getEntityById(lc, id, null);
                    }
                }
        );
        funs.pushFunction(new FunOntologies0());
        funs.pushFunction(new FunPrefixes0());
        funs.pushFunction(new FunPrefix0());
        funs.pushFunction(new FunGeneratePrefixes0());
        funs.pushFunction(new FunNewOntology2());
        funs.pushFunction(new FunPrefix2());
        funs.pushFunction(new FunNewClass1());
        funs.pushFunction(new NewObject1());
        funs.pushFunction(new Obj0());
        funs.pushFunction(new FunNewOprop3());
        funs.pushFunction(new FunNewTprop3());
        funs.pushFunction(new FunAddObjectClass1());
        funs.pushFunction(new FunAddValues2());
        funs.pushFunction(new FunSetValues2());
        funs.pushFunction(new FunAddValues3());
        funs.pushFunction(new FunRemoveValues2());
        funs.pushFunction(new FunRemoveValues1());
        funs.pushFunction(new FunRemoveValues0());
        funs.pushFunction(new FunReplaceValues3());
        funs.pushFunction(new FunRemoveObjectClass1());
        funs.pushFunction(new FunAddSubclass1());
        funs.pushFunction(new FunRemoveSubclass1());
        funs.pushFunction(new FunOProps0());
        funs.pushFunction(new FunTProps0());
        funs.pushFunction(new FunClasses0());
        funs.pushFunction(new FunGetDirectSubClasses0());
        funs.pushFunction(new FunSubClasses0());
        funs.pushFunction(new FunObjectsDirect0());
        funs.pushFunction(new FunClassesDirect0());
        funs.pushFunction(new FunOpropsDirect0());
        funs.pushFunction(new FunTpropsDirect0());
        funs.pushFunction(new FunSubclassOf1());
        funs.pushFunction(new FunDelete0());
        funs.pushFunction(new FunDomain0());
        funs.pushFunction(new FunRange0());
        funs.pushFunction(new FunMaxCard0());
        funs.pushFunction(new FunMinCard0());
        funs.pushFunction(new FunKeys0());
        funs.pushFunction(new FunGet1());
        funs.pushFunction(new FunRemoveKey1());
        funs.pushFunction(new FunPut2());
        funs.pushFunction(new FunType0());
        funs.pushFunction(new FunToString1());
        funs.pushFunction(new FunToInt1());
        funs.pushFunction(new FunToLong1());
        funs.pushFunction(new FunToDouble1());
        funs.pushFunction(new FunToDate1());
        funs.pushFunction(new FunToBool1());
        funs.pushFunction(new FunToOntology1());
        funs.pushFunction(new FunToType1());
        funs.pushFunction(new FunToClass1());
        funs.pushFunction(new FunToObject1());
        funs.pushFunction(new FunToTProperty1());
        funs.pushFunction(new FunToOProperty1());
        funs.pushFunction(new FunToEntity1());
        funs.pushFunction(new FunToString0());
        funs.pushFunction(new FunToInt0());
        funs.pushFunction(new FunToLong0());
        funs.pushFunction(new FunToDouble0());
        funs.pushFunction(new FunToDate0());
        funs.pushFunction(new FunToBool0());
        funs.pushFunction(new FunToOntology0());
        funs.pushFunction(new FunToType0());
        funs.pushFunction(new FunToClass0());
        funs.pushFunction(new FunToObject0());
        funs.pushFunction(new FunToTProperty0());
        funs.pushFunction(new FunToOProperty0());
        funs.pushFunction(new FunToEntity0());
        funs.pushFunction(new FunProps0());
        funs.pushFunction(new FunValues0());
        funs.pushFunction(new FunValues1());
        funs.pushFunction(new FunObjects0());
        funs.pushFunction(new FunObjects1());
        funs.pushFunction(new FunOwners0());
        funs.pushFunction(new FunOwnersProps0());
        funs.pushFunction(new FunDeleteForced0());
    }


//    =========  Data model funcs ==========


    static class FunEntity1 extends BuiltInFunction {
        /**
         * The constructor arguments give the script name, the number of arguments and whether the
         * function runs per context element or statically; every constructor below follows this
         * pattern.
         */
        FunEntity1() {
            super("entity", 1, T.ELEMENT_WISE);
        } //entity

        @Override
        public Object call(LocalContext lc) {
            BoxWorker pm = lc.getWorker();
            // Joins the ontology from argument 1 and the string context into one full name with
            // pm.name(ontology, local), turns that into an id with pm.id and wraps the entity
            // found under it. For the context "Person", the lookup is for the entity named Person
            // in that ontology.
            return Helper.getEntityById(lc, pm.id(pm.name(ontologyM(1), stringM())), null);
        }
    }

    static class FunEntity0 extends BuiltInFunction {
        FunEntity0() {
            super("entity", 0, T.ELEMENT_WISE);
        } //entity

        @Override
        public Object call(LocalContext lc) {
            // The context string is taken as a complete full name, so unlike entity/1 no ontology
            // is joined to it before the id lookup.
            return Helper.getEntityById(lc, lc.getWorker().id(stringM()), null);
        }
    }

    static class FunInstanceof1 extends BuiltInFunction {
        FunInstanceof1() {
            super("instanceof", 1, T.ELEMENT_WISE);
        } //instanceof

        @Override
        public Object call(LocalContext lc) {
            // Works as a filter. The context value comes back unchanged when RHelper finds it an
            // instance of the class in argument 1, and null comes back otherwise, so applying it
            // element-wise keeps only the instances.
            Object obj = getCurrentValue();
            Integer oid = Helper.checkEntity(obj, Entity.ONTOBJECT);
            Integer cid = Helper.checkEntity(getSingleArg(1), Entity.ONTCLASS);
            if (cid == null) throw new RuntimeException("The 1st argument must be a class entity in instanceof/1");
            if (RHelper.isInstanceOf(lc.getWorker(), oid, cid))
                return obj;
            else
                return null;
        }
    }

    static class FunClone1 extends BuiltInFunction {
        FunClone1() {
            super("clone", 1, T.ELEMENT_WISE);
        } //clone

        @Override
        public Object call(LocalContext lc) {
            // Copies the context object into a new anonymous object in the ontology from argument
            // 1. The copy gets the classes from pm.classesDirect, every string of each tproperty,
            // every object value of each oproperty, and the annotations whose value is not null.
            // Object values are copied as the same ids, so the copy points at the same targets as
            // the original. The original is left in place, and objects that referred to it still
            // refer to it.
            BoxWorker pm = lc.getWorker();
            BoxWriter writer = pm.write();
            Integer onid = Helper.checkEntity(getSingleArg(1), Entity.ONTOLOGY);
            Integer obid = Helper.checkEntity(getCurrentValue(), Entity.ONTOBJECT);

            if (onid == null) throw new RuntimeException("Ontology entity not found in the 1st argument of move/1");
            if (obid == null) throw new RuntimeException("Context object not found in move/1");

            // createAnonym returns null when it cannot make the object; that case becomes an
            // exception before anything is written to the new id.
            Integer nob = Helper.createAnonym(writer, onid);
            if (nob == null)
                throw new RuntimeException("Failed to create a new object in ontology " + pm.name(onid));

            for (int cl : pm.classesDirect(obid)) writer.addObjectClass(nob, cl);
            for (int tp : pm.tprops(obid)) {
                for (String val : pm.strings(obid, tp)) writer.addString(nob, tp, val);
            }
            for (int op : pm.oprops(obid)) {
                for (int val : pm.objects(obid, op)) writer.addObject(nob, op, val);
            }
            for (String key : pm.annames(obid)) {
                String val = pm.anno(obid, key);
                if (val != null) writer.annotate(nob, key, val);
            }
            return ObjectId.newId(pm, nob);
        }
    }

    static class FunMove1 extends BuiltInFunction {
        FunMove1() {
            super("move", 1, T.ELEMENT_WISE);
        } //move

        @Override
        public Object call(LocalContext lc) {
            // Moves the context object into another ontology by rebuilding it there. A new
            // anonymous object gets the same direct classes, values and annotations. Every owner
            // that referred to the old object is pointed at the new one, and then the old object
            // is deleted. Objects the moved one refers to keep their ontology; moveAll below moves
            // those as well.
            BoxWorker pm = lc.getWorker();
            BoxWriter writer = pm.write();
            Integer onid = Helper.checkEntity(getSingleArg(1), Entity.ONTOLOGY);
            Integer obid = Helper.checkEntity(getCurrentValue(), Entity.ONTOBJECT);

            if (onid == null) throw new RuntimeException("Ontology entity not found in the 1st argument of move/1");
            if (obid == null) throw new RuntimeException("Context object not found in move/1");

            // When the object is already in the target ontology, nothing is copied or deleted and
            // the context value is returned as it was.
            if (onid == pm.ontology(obid)) return getCurrentValue();
            Integer nob = Helper.createAnonym(writer, onid);
            if (nob == null)
                throw new RuntimeException("Failed to create a new object in ontology " + pm.name(onid));

            for (int cl : pm.classesDirect(obid)) writer.addObjectClass(nob, cl);
            for (int tp : pm.tprops(obid)) {
                for (String val : pm.strings(obid, tp)) writer.addString(nob, tp, val);
            }
            for (int op : pm.oprops(obid)) {
                for (int val : pm.objects(obid, op)) writer.addObject(nob, op, val);
            }
            for (String key : pm.annames(obid)) {
                String val = pm.anno(obid, key);
                if (val != null) writer.annotate(nob, key, val);
            }
            // Each reference to the old object in an owner's oproperty is replaced at its own
            // place: the value at index i is removed and the new object is inserted at the same
            // index, so an owner list [x, old, y] becomes [x, new, y]. Each removal is matched by
            // an insertion, so the list length never changes and the values array read before the
            // loop stays aligned with the stored values.
            for (int owner : pm.owners(obid)) {
                for (int oprop : pm.oprops(owner)) {
                    int[] values = pm.objects(owner, oprop);
                    for (int i = 0; i < values.length; i++) {
                        if (values[i] == obid) {
                            writer.removeValue(owner, oprop, i);
                            writer.addObject(owner, oprop, i, nob);
                        }
                    }
                }
            }
            // Deletion comes last, after the copy was filled from the old object and after the
            // owners were redirected, because both of those steps read the old object's data.
            writer.delete(obid);
            return ObjectId.newId(pm, nob);

        }
    }

    static class FunMoveAll1 extends BuiltInFunction {
        FunMoveAll1() {
            super("moveAll", 1, T.ELEMENT_WISE);
        } //moveAll

        @Override
        public Object call(LocalContext lc) {
            // Moves the context object together with every object of its own ontology that it
            // reaches through object values, so a linked group changes ontology as one unit. The
            // work runs in phases over the collected set. First each new object is created with
            // its classes. Then values are copied with references inside the set remapped. Then
            // owners outside the set are redirected, the old objects' values are stripped, and the
            // old objects are deleted. The result is the new counterpart of the context object.
            BoxWorker pm = lc.getWorker();
            BoxWriter writer = pm.write();
            Integer onid = Helper.checkEntity(getSingleArg(1), Entity.ONTOLOGY);
            Integer obid = Helper.checkEntity(getCurrentValue(), Entity.ONTOBJECT);

            if (onid == null) throw new RuntimeException("Ontology entity not found in the 1st argument");
            if (obid == null) throw new RuntimeException("Context object not found");

            // The source ontology keeps the walk inside it; objects of other ontologies may be
            // referred to but are not moved.
            Integer oold = pm.ontology(obid);


            // collect all objects of the same ontology reachable from the context object
            Set<Integer> cloud = new HashSet<Integer>();
            Set<Integer> tohandle = new HashSet<Integer>();
            tohandle.add(obid);
            // Worklist walk over the reference graph. An element is taken out of tohandle and
            // skipped if it is already in cloud; otherwise it is added to cloud and the objects it
            // refers to are queued. The cloud check stops cycles, so when A refers to B and B
            // refers back to A, the walk ends with cloud = {A, B}. Objects whose ontology differs
            // from oold are never queued.
            while (!tohandle.isEmpty()) {
                int elem = tohandle.iterator().next();
                tohandle.remove(elem);
                if (cloud.contains(elem)) continue;
                cloud.add(elem);
                int[] values = pm.objects(elem);
                for (int val : values) {
                    if (pm.ontology(val) == oold) tohandle.add(val);
                }
            }
            // oldnew maps each object in cloud to its new counterpart. It is complete before any
            // value is copied, so every reference inside the set can be remapped in the next loop.
            Map<Integer, Integer> oldnew = new HashMap<>();
            for (int elem : cloud) {
                Integer nob = Helper.createAnonym(writer, onid);
                if (nob == null)
                    throw new RuntimeException("Failed to create a new object in ontology " + pm.name(onid));
                oldnew.put(elem, nob);

                int[] classes = pm.classesDirect(elem);
                for (int cl : classes) writer.addObjectClass(nob, cl);
            }
            // The values are copied once every new object is in its classes, so a reference to
            // any of them fits its property's range.
            for (int elem : cloud) {
                Integer nob = oldnew.get(elem);
                int[] tprops = pm.tprops(elem);
                for (int tp : tprops) {
                    String[] vals = pm.strings(elem, tp);
                    for (String val : vals) writer.addString(nob, tp, val);
                }
                int[] oprops = pm.oprops(elem);
                for (int op : oprops) {
                    int[] vals = pm.objects(elem, op);
                    for (int val : vals) {
                        // A reference to another moved object is redirected to that object's
                        // counterpart, while references outside the set keep their ids. If A
                        // refers to B inside the set and to C outside it, then A' gets the values
                        // B' and C.
                        if (cloud.contains(val)) val = oldnew.get(val);
                        writer.addObject(nob, op, val);
                    }
                }
                String[] annames = pm.annames(elem);
                for (String key : annames) {
                    String val = pm.anno(elem, key);
                    writer.annotate(nob, key, val);
                }
            }

            // Owners outside the set still hold old ids, and each such reference is swapped at the
            // same index for the new id, as in move/1. Owners inside the set are skipped, because
            // their copies already got remapped values and the old objects are about to be
            // deleted.
            for (int elem : cloud) {
                int[] owners = pm.owners(elem);
                for (int owner : owners) {
                    if (!cloud.contains(owner)) {
                        int[] oprops = pm.oprops(owner);
                        for (int oprop : oprops) {
                            int[] values = pm.objects(owner, oprop);
                            for (int i = 0; i < values.length; i++) {
                                if (values[i] == elem) {
                                    writer.removeValue(owner, oprop, i);
                                    writer.addObject(owner, oprop, i, oldnew.get(elem));
                                }
                            }
                        }
                    }
                }

            }
            // The old objects lose their values first, so none still refers to another when
            // deleted.
            for (int elem : cloud) writer.removeValues(elem);
            for (int elem : cloud) writer.delete(elem);
            // The walk starts with obid, so oldnew always holds it and the returned id is the
            // context object's counterpart.
            return ObjectId.newId(pm, oldnew.get(obid));
        }
    }


    static class FunGetObject0 extends BuiltInFunction {
        FunGetObject0() {
            super("getObject", 0, T.ELEMENT_WISE);
        } //getObject

        @Override
        public Object call(LocalContext lc) {
            // Resolves a string context as a full object name. A context of another type fails the
            // cast, and that failure is reported with the message below instead of a
            // ClassCastException.
            String s;
            try {
                s = (String) getCurrentValue();
            } catch (Exception ex) {
                throw new RuntimeException("The context value must be a string (an object full name)");
            }
            BoxWorker pm = lc.getWorker();

            return ObjectId.newId(pm, pm.resolve(s, Entity.ONTOBJECT));
        }
    }

    static class FunGetObject1 extends BuiltInFunction {
        FunGetObject1() {
            super("getObject", 1, T.STATIC);
        } //getObject

        @Override
        public Object call(LocalContext lc) {
            // Accepts either an integer id or a full name. An integer id must name an existing
            // object entity: with 17 as argument, the result wraps id 17 only if pm.entity(17)
            // reports ONTOBJECT. A full name is resolved as an object. Any other argument type is
            // rejected.
            BoxWorker pm = lc.getWorker();
            Object arg = getSingleArg(1);
            if (arg instanceof Integer) {
                int id = (Integer) arg;
                if (pm.entity(id) != Entity.ONTOBJECT)
                    throw new IllegalArgumentException("Object with id " + id + " is not found");
                return ObjectId.newId(pm, id);
            } else if (arg instanceof String) {
                return ObjectId.newId(pm, pm.resolve((String) arg, Entity.ONTOBJECT));
            } else
                throw new IllegalArgumentException("The argument value must be an object full name or an object integer identifier");
        }
    }

    static class FunRename1 extends BuiltInFunction {
        FunRename1() {
            super("rename", 1, T.ELEMENT_WISE);
        } //rename

        @Override
        public Object call(LocalContext lc) {
            // A named entity keeps its ontology: the new local name is joined to the entity's own
            // ontology, so renaming Person to Human gives a full name in the same ontology. An
            // ontology is renamed by its whole name, and replaceMappedOntology moves the prefixes
            // bound to the old name over to the new one. Renaming an ontology to its current name
            // does nothing. The context value is returned in both accepted cases.
            Object cls = getCurrentValue();
            String name = getStringArg(1);
            BoxWorker pm = lc.getWorker();
            if (cls instanceof NamedEntityId) {
                int id = ((NamedEntityId) cls).id();
                pm.write().rename(id, pm.name(pm.ontology(id), name));
            } else if (cls instanceof OntologyId) {
                int id = ((OntologyId) cls).id();
                String oldName = pm.name(id);
                if (!oldName.equals(name)) {
                    pm.write().rename(id, name);
                    lc.getHandler().replaceMappedOntology(oldName, name);
                }
            } else throw new IllegalArgumentException("Only named entities or ontology can be renamed");
            return cls;
        }
    }

    static class FunName0 extends BuiltInFunction {
        FunName0() {
            super("name", 0, T.ELEMENT_WISE);
        } //name

        @Override
        public Object call(LocalContext lc) {
            // Returns the full name the worker stores for the context entity.
            return lc.getWorker().name(entityM());
        }
    }

    static class FunLocal0 extends BuiltInFunction {
        FunLocal0() {
            super("local", 0, T.ELEMENT_WISE);
        } //local

        @Override
        public Object call(LocalContext lc) {
            // Returns the local part of a named entity's name. Ontologies are turned away with
            // their own message; any other value gets the general one.
            Object cls = getCurrentValue();
            BoxWorker pm = lc.getWorker();
            if (cls instanceof NamedEntityId) {
                NamedEntityId n = (NamedEntityId) cls;
                return pm.local(n.id());
            } else if (cls instanceof OntologyId) {
                throw new RuntimeException("Ontologies do not have local names");
            } else
                throw new RuntimeException("The context value must be a named entity");

        }
    }

    static class FunShort0 extends BuiltInFunction {
        FunShort0() {
            super("short", 0, T.ELEMENT_WISE);
        } //short

        @Override
        public Object call(LocalContext lc) {
            // Builds the prefixed form of a named entity from its ontology's prefix and its local
            // name. With the prefix ex and the local name Person the result is ex:Person, and with
            // the empty prefix it is just Person. An ontology that has no prefix in the mapping
            // makes this throw instead of falling back to the full name.
            Object cls = getCurrentValue();
            BoxWorker pm = lc.getWorker();
            if (cls instanceof NamedEntityId) {
                NamedEntityId n = (NamedEntityId) cls;
                int ont = pm.ontology(n.id());
                String uri = pm.name(ont);
                String name = pm.local(n.id());
                String prefix = lc.getHandler().getPrefixByURI(uri);
                if (prefix == null)
                    throw new RuntimeException("The short name does not exist for entity " + pm.name(n.id()));
                if (prefix.equals("")) return name;
                else return prefix + ":" + name;
            } else if (cls instanceof OntologyId) {
                throw new RuntimeException("Ontologies do not have short names");
            } else
                throw new RuntimeException("The context value must be a named entity");

        }
    }

    static class FunOntologies0 extends BuiltInFunction {
        FunOntologies0() {
            super("ontologies", 0, T.STATIC);
        } //ontologies

        @Override
        public Object call(LocalContext lc) {
            // Collects ontology names from two sources: the URIs in the prefix mapping and the
            // ontologies the worker lists. The HashSet merges names found in both, so each name
            // appears once, and a name bound to a prefix appears even when no ontology entity has
            // it. The order follows the HashSet, not creation or prefix order.
            BoxWorker pm = lc.getWorker();
            int[] onts = pm.ontologies();
            OntCollection oc = OntCC.newCol();
            HashSet<String> hs = new HashSet<String>();
            Map<String, String> mapping = lc.getHandler().getMapping();
            hs.addAll(mapping.values());
            for (int o : onts) {
                String s = pm.name(o);
                hs.add(s);
            }
            oc.addAllTyped(hs);
            return oc;
        }
    }

    static class FunPrefixes0 extends BuiltInFunction { //prefixes
        FunPrefixes0() {
            super("prefixes", 0, T.STATIC);
        }

        @Override
        public Object call(LocalContext lc) {
            // Each mapping entry becomes a fresh object from newLWObject with the map keys prefix
            // and name, so a mapping {ex -> U} gives one object whose prefix is ex and whose name
            // is U. New objects are written on every call.
            OntCollection oc = OntCC.newCol();
            BoxWorker pm = lc.getWorker();
            for (Map.Entry<String, String> entry : lc.getHandler().getMapping().entrySet()) {
                int obj = pm.write().newLWObject();
                lc.addMap(pm, obj, "prefix", entry.getKey());
                lc.addMap(pm, obj, "name", entry.getValue());
                oc.addObject(pm, obj);
            }
            return oc;
        }
    }

    static class FunPrefix0 extends BuiltInFunction { //prefix
        FunPrefix0() {
            super("prefix", 0, T.ELEMENT_WISE);
        }

        @Override
        public Object call(LocalContext lc) {
            // Passes the ontology's full name, or the string itself, to checkMapURI and returns
            // its result. Any other kind of context gives null rather than an error.
            Object pfx = getCurrentValue();
            if (pfx instanceof OntologyId)
                return lc.checkMapURI(lc.getWorker().name(((OntologyId) pfx).id()));
            if (pfx instanceof String) return lc.checkMapURI((String) pfx);
            else return null;
        }
    }

    static class FunGeneratePrefixes0 extends BuiltInFunction { //generatePrefixes
        FunGeneratePrefixes0() {
            super("generatePrefixes", 0, T.STATIC);
        }

        @Override
        public Object call(LocalContext lc) {
            // NameHelper produces prefixes from the worker and the current mapping. They are all
            // put into the map from getMapping, and every key of that map, old and new, is
            // returned. A generated key equal to an existing one overwrites it, as putAll does.
            BoxWorker pm = lc.getWorker();
            Map<String, String> mapping = lc.getHandler().getMapping();
            mapping.putAll(NameHelper.generatePrefixes(pm, mapping));
            return OntCC.newCol().addAllTyped(mapping.keySet());
        }
    }


    static class FunNewOntology2 extends BuiltInFunction { //newOntology
        FunNewOntology2() {
            super("newOntology", 2, T.STATIC);
        }

        @Override
        public Object call(LocalContext lc) {
            // Checks the prefix, finds or creates the ontology through lc.getOntology, and then
            // binds the prefix to the URI. The empty prefix skips the syntax check. Any other
            // prefix must start with a word character and go on with word characters or hyphens,
            // so my-ont passes while -ont and my.ont fail. The mapping changes only after the
            // ontology lookup succeeded, so a failed call leaves it as it was.
            String prefix = getStringArg(1);
            String uri = getStringArg(2);
            if (!prefix.equals("") && !LocalContext.checkSyntax(prefix, "[_\\w][_\\d\\w-]*"))
                throw new RuntimeException("Prefix \"" + prefix + "\" has invalid syntax");
            OntologyId ont = lc.getOntology(uri);
            if (ont == null) throw new RuntimeException("Failed to find/create ontology \"" + uri + "\"");
            lc.getHandler().getMapping().put(prefix, uri);
            return ont;
        }
    }

    static class FunPrefix2 extends BuiltInFunction { //prefix
        FunPrefix2() {
            super("prefix", 2, T.STATIC);
        }

        @Override
        public Object call(LocalContext lc) {
            // Binds a further prefix to an ontology that is already known. Argument 2 is first
            // looked up as a prefix in the mapping; if that finds nothing but checkMapURI returns
            // a value for it, argument 2 is used as the URI itself. With ex bound to U,
            // prefix("e2", "ex") binds e2 to U.
            String prefix = getStringArg(1);
            if (!prefix.equals("") && !LocalContext.checkSyntax(prefix, "[_\\w][_\\d\\w-]*"))
                throw new RuntimeException("Prefix \"" + prefix + "\" has invalid syntax");
            String uripref = getStringArg(2);
            String uri = lc.getHandler().getMapping().get(uripref);
            if (uri == null && lc.checkMapURI(uripref) != null) uri = uripref;
            if (uri == null) throw new RuntimeException("Ontology with prefix/uri \"" + uripref + "\" not found");
            lc.getHandler().getMapping().put(prefix, uri);
            return lc.getOntology(uri);

        }
    }

    static class FunOntology0 extends BuiltInFunction { //ontology
        FunOntology0() {
            super("ontology", 0, T.ELEMENT_WISE);
        }

        @Override
        public Object call(LocalContext lc) {
            // Returns the ontology that holds a named entity, as an OntologyId of pm.ontology(id).
            Object cls = getCurrentValue();
            BoxWorker pm = lc.getWorker();
            if (cls instanceof NamedEntityId) {
                int id = ((NamedEntityId) cls).id();
                return OntologyId.newId(pm.ontology(id));
            } else
                throw new IllegalArgumentException("The context value (" + cls + ") is not a named entity");
        }
    }

    static class FunNewClass1 extends BuiltInFunction {
        FunNewClass1() {
            super("newClass", 1, T.ELEMENT_WISE);
        } //newClass

        @Override
        public Object call(LocalContext lc) {
            // The context is the ontology and argument 1 is the local name; the full class name is
            // built from both before newClass creates the class.
            int ont1 = ontologyM();
            String name = stringM(1);
            BoxWorker pm = lc.getWorker();

            return ClassId.newId(pm.write().newClass(pm.name(ont1, name)));
        }
    }

    static class NewObject1 extends BuiltInFunction {
        NewObject1() {
            super("newObject", 1, T.STATIC);
        } //newObject

        @Override
        public Object call(LocalContext lc) {
            // Argument 1 is an ontology value or a string. A non-empty string goes through
            // Helper.getQName. When the string has no prefix part, the whole string is the
            // ontology reference. When it has one, the prefix part names the ontology and the rest
            // becomes the object's local name. An Integer is rejected outright.
            Object ont = getSingleArg(1);
            String name = null;
            if ((ont instanceof String) && !ont.equals("")) {
                String qn = (String) ont;
                String[] nm = Helper.getQName(qn);
                if (nm[0] == null) ont = nm[1];
                else {
                    ont = nm[0];
                    name = nm[1];
                }
            }
            if (ont instanceof Integer) {
                throw new RuntimeException("The 1st argument must be either string or ontology datatype value");
            }
            Integer oid = Helper.getOntologyByAll(lc, ont).id();
            BoxWorker pm = lc.getWorker();
            // With a local name, the object is named by the ontology's full name, then '#', then
            // that name, so for the ontology U and the name p1 the result is U#p1. Without a local
            // name, writer.newName picks one in the ontology.
            if (name == null) name = pm.write().newName(oid);
            else name = pm.name(oid) + '#' + name;
            int id = pm.write().newObject(name);
            return ObjectId.newId(pm, id);
        }
    }

    static class Obj0 extends BuiltInFunction {
        Obj0() {
            super("obj", 0, T.STATIC);
        }

        @Override
        public Object call(LocalContext lc) {
            // Creates an object with newLWObject and wraps it; unlike newObject it takes no
            // ontology and no name.
            BoxWorker pm = lc.getWorker();
            return ObjectId.newId(pm, pm.write().newLWObject());
        }
    }

    static class FunNewOprop3 extends BuiltInFunction {
        FunNewOprop3() {
            super("newOProp", 3, T.ELEMENT_WISE);
        } //newOProp

        @Override
        public Object call(LocalContext lc) {
            // The context is the ontology, and the three arguments are the local name, the domain
            // class and the range class. ontclassM resolves both classes before newOProperty runs,
            // so a wrong class argument fails before the property exists. Domain and range are set
            // on the new property right after it is created.
            int ont1 = ontologyM();
            String name = stringM(1);
            int domain = ontclassM(2);
            int range = ontclassM(3);
            BoxWorker pm = lc.getWorker();
            BoxWriter writer = pm.write();
            int op = writer.newOProperty(pm.name(ont1, name));
            writer.setDomain(op, domain);
            writer.setRange(op, range);
            return OPropertyId.newId(op);
        }
    }

    static class FunNewTprop3 extends BuiltInFunction {
        FunNewTprop3() {
            super("newTProp", 3, T.ELEMENT_WISE);
        } //newTProp

        @Override
        public Object call(LocalContext lc) {
            // Same as newOProp, except the range must be a type value. Anything else raises
            // WrongArg for argument 3 before the property is created.
            int ont1 = ontologyM();
            String name = stringM(1);
            int domain = ontclassM(2);
            Object rangeArg = arg(3);
            if (!(rangeArg instanceof TypeId)) throw new LibrettoFunction.WrongArg(3, "a type");
            int range = ((TypeId) rangeArg).id();
            BoxWorker pm = lc.getWorker();
            BoxWriter writer = pm.write();
            int tp = writer.newTProperty(pm.name(ont1, name));
            writer.setDomain(tp, domain);
            writer.setRange(tp, range);
            return TPropertyId.newId(tp);
        }
    }

    static class FunAddObjectClass1 extends BuiltInFunction {
        FunAddObjectClass1() {
            super("addObjectClass", 1, T.ELEMENT_WISE);
        } //addObjectClass

        @Override
        public Object call(LocalContext lc) {
            // Adds the context object to the class in argument 1 and returns the object. The
            // argument is checked before the context, so when both are wrong the class message is
            // the one reported.
            Object oo = getCurrentValue();
            Object oc = getSingleArg(1);
            if (!(oc instanceof ClassId)) throw new RuntimeException("The 1st argument must be a class value");
            BoxWorker pm = lc.getWorker();
            if (!(oo instanceof ObjectId)) throw new RuntimeException("Context object not found");
            pm.write().addObjectClass(((ObjectId) oo).id(), ((ClassId) oc).id());
            return oo;
        }
    }

    static class FunAddValues2 extends BuiltInFunction {
        FunAddValues2() {
            super("addValues", 2, T.ELEMENT_WISE);
        } //addValues

        @Override
        public Object call(LocalContext lc) {
            // Appends values to one property of the context object and keeps the existing ones.
            // Argument 2 is wrapped into a collection, so a single value and a collection are
            // handled the same way. For an oproperty, a data collection is refused and every
            // element is taken as an ObjectId. For a tproperty, an object collection is refused
            // and each element is stored as its string form.
            Object obj = getCurrentValue();
            Object prop = getSingleArg(1);
            Object vals = getArg(2);
            BoxWorker pm = lc.getWorker();
            BoxWriter w = pm.write();
            OntCollection ovals = Helper.wrapInCol(vals);
            if (!(obj instanceof ObjectId)) throw new RuntimeException("The attempt to apply to a non-object context element");
            int oid = ((ObjectId) obj).id();
            if (prop instanceof OPropertyId) {
                int oprop = ((OPropertyId) prop).id();
                if (ovals.isDataCol()) throw new RuntimeException("The attempt to assign the oproperty " + pm.name(oprop) + " a non-object value");
                for (Object o : ovals) {
                    int vid = ((ObjectId) o).id();
                    w.addObject(oid, oprop, vid);
                }
            } else if (prop instanceof TPropertyId) {
                int tprop = ((TPropertyId) prop).id();
                if (ovals.isObjCol()) throw new RuntimeException("The attempt to assign the tproperty " + pm.name(tprop) + " a non-object value");
                boolean isDate = false;
                Integer t = pm.range(tprop);
                // A range named as the telnerio date type switches on date normalization, so stored
                // dates share one format whatever form the input used.
                if (t != null && pm.name(t).equals("http://telnerio.org/#date")) isDate = true;
                for (Object o : ovals) {
                    String s = o.toString();
                    // dummyStr is a one-slot array handed to getNormalizedDate; its content is not
                    // read afterwards.
                    String[] dummyStr = new String[1];
                    if (isDate) {
                        // A value that cannot be read as a date throws before it is written, but
                        // values earlier in the loop have already been added by then.
                        Date d = lc.getNormalizedDate(s, dummyStr);
                        if (d == null) throw new LocalContext.InvalidDateException(s);
                        else s = DateHelper.format(d);
                    }
                    w.addString(oid, tprop, s);
                }
            } else throw new RuntimeException("Property not found in the 1st argument ");
            return obj;
        }
    }

    static class FunSetValues2 extends BuiltInFunction {
        FunSetValues2() {
            super("setValues", 2, T.ELEMENT_WISE);
        } //setValues

        @Override
        public Object call(LocalContext lc) {
            // Replaces all values of one property with the given ones. Unlike addValues, it also
            // accepts the property as a name string. The name is expanded with getFullByName and
            // looked up. A known oproperty or tproperty is then handled as usual, while an unknown
            // name is tried as a setter that LibrettoEnv finds for the prefix's URI.
            Object obj = getCurrentValue();
            Object prop = getSingleArg(1);
            Object vals = getArg(2);
            BoxWorker pm = lc.getWorker();
            BoxWriter w = pm.write();
            OntCollection ovals = Helper.wrapInCol(vals);
            if (!(obj instanceof ObjectId)) throw new RuntimeException("The attempt to apply to a non-object context element");
            int oid = ((ObjectId) obj).id();
            if (prop instanceof String) {
                String name = (String) prop;
                String s = Helper.getFullByName(lc, name);
                Integer id = pm.id(s);
                if (id == null) {
                    String[] nm = Helper.getQName(name);
                    // A name whose local part comes back null or empty from getQName cannot name a
                    // setter, so it is rejected here.
                    if (nm[1] == null || nm[1].equals("")) throw new RuntimeException("Wrong name");
                    String uri = lc.getHandler().getUriByPrefix(nm[0]);
                    lc.getLE();
                    // getSetter returns -1 when no setter matches. In that case prop is still a
                    // string, and the final else below reports that no property was found. A
                    // setter that is found is run through calcSGetter with the context object and
                    // the wrapped values, and the call returns without touching the model here.
                    int fnum = LibrettoEnv.getSetter(lc, uri, name);
                    if (fnum != -1) {
                        lc.getInterp().calcSGetter((ObjectId) obj, ovals, fnum);
                        return obj;
                    }
                } else if (pm.entity(id) == Entity.OPROPERTY)
                    prop = OPropertyId.newId(id);
                else if (pm.entity(id) == Entity.TPROPERTY)
                    prop = TPropertyId.newId(id);
                else
                    throw new RuntimeException("Property not found in 1st argument (" + pm.entity(id) + ")");
            }
            if (prop instanceof OPropertyId) {
                int oprop = ((OPropertyId) prop).id();
                if (ovals.isDataCol()) throw new RuntimeException("The attempt to assign the oproperty " + pm.name(oprop) + " a non-object value");
                // All old values are removed before the new ones are added, so for the values [a,
                // b] and the argument [c] the property ends as [c]. An empty argument collection
                // leaves the property with no values.
                w.removeValues(oid, oprop);
                for (Object o : ovals) {
                    int vid = ((ObjectId) o).id();
                    w.addObject(oid, oprop, vid);
                }
            } else if (prop instanceof TPropertyId) {
                int tprop = ((TPropertyId) prop).id();
                if (ovals.isObjCol()) throw new RuntimeException("The attempt to assign the tproperty " + pm.name(tprop) + " a non-object value");
                boolean isDate = false;
                Integer t = pm.range(tprop);
                // Datatype properties whose range is the telnerio date type get each value
                // normalized through getNormalizedDate and stored in DateHelper's format. Text
                // that cannot be read as a date raises InvalidDateException.
                if (t != null && pm.name(t).equals("http://telnerio.org/#date")) isDate = true;
                // The old strings go before the loop, so a date error inside the loop leaves the
                // property holding only the values written so far.
                w.removeValues(oid, tprop);
                for (Object o : ovals) {
                    String s = o.toString();
                    String[] dummyStr = new String[1];
                    if (isDate) {
                        Date d = lc.getNormalizedDate(s, dummyStr);
                        if (d == null) throw new LocalContext.InvalidDateException(s);
                        else s = DateHelper.format(d);
                    }
                    w.addString(oid, tprop, s);
                }
            } else throw new RuntimeException("Property not found in the 1st argument ");
            return obj;
        }
    }

    static class FunAddValues3 extends BuiltInFunction {
        FunAddValues3() {
            super("addValues", 3, T.ELEMENT_WISE);
        } //addValues

        @Override
        public Object call(LocalContext lc) {
            Object obj = getCurrentValue();
            Object prop = getSingleArg(1);
            Object vals = getArg(2);
            // Inserts the values starting at position idx and moves idx forward after each one, so
            // they keep their order: inserting [p, q] at index 1 into [a, b] gives [a, p, q, b].
            int idx = getIntegerArg(3);

            BoxWorker pm = lc.getWorker();
            BoxWriter w = pm.write();
            OntCollection ovals = Helper.wrapInCol(vals);
            if (!(obj instanceof ObjectId)) throw new RuntimeException("The attempt to apply to a non-object context element");
            int oid = ((ObjectId) obj).id();
            if (prop instanceof OPropertyId) {
                int oprop = ((OPropertyId) prop).id();
                if (ovals.isDataCol()) throw new RuntimeException("The attempt to assign the oproperty " + pm.name(oprop) + " a non-object value");
                for (Object o : ovals) {
                    int vid = ((ObjectId) o).id();
                    w.addObject(oid, oprop, idx, vid);
                    idx++;
                }
            } else if (prop instanceof TPropertyId) {
                int tprop = ((TPropertyId) prop).id();
                if (ovals.isObjCol()) throw new RuntimeException("The attempt to assign the tproperty " + pm.name(tprop) + " a non-object value");
                boolean isDate = false;
                Integer t = pm.range(tprop);
                // Same date handling as addValues/2: when the range's full name equals the date
                // type's name, each value is normalized and formatted by DateHelper before it is
                // inserted.
                if (t != null && pm.name(t).equals("http://telnerio.org/#date")) isDate = true;
                for (Object o : ovals) {
                    String s = o.toString();
                    String[] dummyStr = new String[1];
                    if (isDate) {
                        Date d = lc.getNormalizedDate(s, dummyStr);
                        if (d == null) throw new LocalContext.InvalidDateException(s);
                        else s = DateHelper.format(d);
                    }
                    w.addString(oid, tprop, idx, s);
                    idx++;
                }
            } else throw new RuntimeException("Property not found in the 1st argument ");
            return obj;
        }
    }


    static class FunAddSubclass1 extends BuiltInFunction {
        FunAddSubclass1() {
            super("addSubclass", 1, T.ELEMENT_WISE);
        } //addSubclass

        @Override
        public Object call(LocalContext lc) {
            // The context is the superclass and argument 1 is the subclass; both must be class
            // values. The superclass is returned, so calls can be chained to add several
            // subclasses to it.
            Object sup = getCurrentValue();
            Object sub = getSingleArg(1);
            if (!(sup instanceof ClassId)) throw new RuntimeException("The context value must be a class");
            if (!(sub instanceof ClassId)) throw new RuntimeException("The 1st argument must be a class");
            BoxWorker pm = lc.getWorker();
            pm.write().addSubclass(((ClassId) sup).id(), ((ClassId) sub).id());
            return sup;
        }
    }

    static class FunRemoveSubclass1 extends BuiltInFunction {
        FunRemoveSubclass1() {
            super("removeSubclass", 1, T.ELEMENT_WISE);
        } //removeSubclass

        @Override
        public Object call(LocalContext lc) {
            // Undoes addSubclass with the same order: the context is the superclass and the
            // argument is the subclass.
            Object sup = getCurrentValue();
            Object sub = getSingleArg(1);
            if (!(sup instanceof ClassId)) throw new RuntimeException("The context value must be a class");
            if (!(sub instanceof ClassId))
                throw new RuntimeException("The 1st argument must be a class");
            BoxWorker pm = lc.getWorker();
            pm.write().removeSubclass(((ClassId) sup).id(), ((ClassId) sub).id());
            return sup;
        }

    }

    static class FunRemoveValues0 extends BuiltInFunction {
        FunRemoveValues0() {
            super("removeValues", 0, T.ELEMENT_WISE);
        } //removeValues

        @Override
        public Object call(LocalContext lc) {
            // Removes every property value of the context object in one writer call; the object
            // itself remains.
            Object obj = getCurrentValue();
            BoxWorker pm = lc.getWorker();
            BoxWriter w = pm.write();
            if (!(obj instanceof ObjectId))
                throw new RuntimeException("The attempt to apply to a non-object context element");
            int oid = ((ObjectId) obj).id();
            w.removeValues(oid);
            return obj;
        }
    }

    static class FunRemoveValues1 extends BuiltInFunction {
        FunRemoveValues1() {
            super("removeValues", 1, T.ELEMENT_WISE);
        } //removeValues

        @Override
        public Object call(LocalContext lc) {
            // Removes all values of one property. Oproperties and tproperties go to the same
            // writer method, and any other argument is rejected.
            Object obj = getCurrentValue();
            Object prop = getSingleArg(1);
            BoxWorker pm = lc.getWorker();
            BoxWriter w = pm.write();
            if (!(obj instanceof ObjectId)) throw new RuntimeException("The attempt to apply to a non-object context element");
            int oid = ((ObjectId) obj).id();
            if (prop instanceof OPropertyId) {
                int oprop = ((OPropertyId) prop).id();
                w.removeValues(oid, oprop);
            } else if (prop instanceof TPropertyId) {
                int tprop = ((TPropertyId) prop).id();
                w.removeValues(oid, tprop);
            } else throw new RuntimeException("Property not found in the 1st argument ");
            return obj;
        }
    }

    static class FunRemoveValues2 extends BuiltInFunction {
        FunRemoveValues2() {
            super("removeValues", 2, T.ELEMENT_WISE);
        } //removeValues

        @Override
        public Object call(LocalContext lc) {
            // Removes each value of a property for which the closure in argument 2 is true.
            // Argument 2 must be a CLOSURE token. Its bound-variable array gets the context object
            // in slot 0 and is pushed as a variable environment, together with the name-to-slot
            // map from its first sub-token. Each value is evaluated with its index and the
            // previous value; for the first value, the previous value is an empty collection.
            Object obj = getCurrentValue();
            Object prop = getSingleArg(1);
            Object cond = getSingleArg(2);
            BoxWorker pm = lc.getWorker();
            BoxWriter w = pm.write();
            if (!(obj instanceof ObjectId)) throw new RuntimeException("The attempt to apply to a non-object context element");
            int oid = ((ObjectId) obj).id();
            if (!(cond instanceof Token)) throw new RuntimeException("The condition not found in the 2nd argument ");
            Token tcd = (Token) cond;
            if (tcd.getType() != TokenType.CLOSURE) throw new RuntimeException("The closure not found in the 2nd argument ");
            Object[] args = (Object[]) tcd.getObj();
            args[0] = getCurrentValue();
            HashMap<String, Integer> varsinargs = (HashMap<String, Integer>) tcd.getSub(0).getInfo();
            lc.getVars().pushEnv(args, varsinargs);
            // The environment pushed above is popped in finally, so an error in the closure or in
            // the writer still leaves the variable stack as it was before.
            try {
            if (prop instanceof OPropertyId) {
                int oprop = ((OPropertyId) prop).id();
                int[] vals = pm.objects(oid, oprop);
                Object prev = OntCC.newCol();
                for (int i = 0; i < vals.length; i++) {
                    ObjectId o = ObjectId.newId(pm, vals[i]);
                    Object res = lc.getInterp().eval(o, tcd, i, prev);
                    // The fetched id array is reused as a flag array, with 1 for a value to remove
                    // and 0 for one to keep. The ids themselves are no longer needed, because
                    // removal goes by index.
                    if (Interp.isFalse(res)) vals[i] = 0;
                    else vals[i] = 1;
                    prev = o;
                }
                // Removal runs from the last index down, so removing one value never shifts the
                // indices still to be removed. For the flags [1, 0, 1], index 2 goes first and
                // then index 0. Removing index 0 first would move the third value to index 1, and
                // index 2 would then point past it.
                for (int i = vals.length - 1; i >= 0; i--) {
                    if (vals[i] == 1) w.removeValue(oid, oprop, i);
                }
            } else if (prop instanceof TPropertyId) {
                int tprop = ((TPropertyId) prop).id();
                String[] vals = pm.strings(oid, tprop);
                Object prev = OntCC.newCol();
                for (int i = 0; i < vals.length; i++) {
                    String s = vals[i];
                    Object res = lc.getInterp().eval(s, tcd, i, prev);
                    // Same scheme for strings: null marks a value to keep and the empty string
                    // marks one to remove, and removal again runs from the end.
                    if (Interp.isFalse(res)) vals[i] = null;
                    else vals[i] = "";
                    prev = s;
                }
                for (int i = vals.length - 1; i >= 0; i--) {
                    if (vals[i] != null) w.removeValue(oid, tprop, i);
                }
            } else throw new RuntimeException("Property not found in the 1st argument ");
            } finally {
                lc.getVars().popEnv();
            }
            return obj;
        }
    }

    static class FunReplaceValues3 extends BuiltInFunction {
        FunReplaceValues3() {
            super("replaceValues", 3, T.ELEMENT_WISE);
        } //replaceValues

        @Override
        public Object call(LocalContext lc) {
            // Replaces each value of a property for which the condition closure in argument 2
            // holds with what the closure in argument 3 yields. The condition runs in one
            // environment pushed for the whole call. For each match, the new-value environment is
            // pushed on top of it with the current value in slot 0, evaluated and popped again.
            // All results are collected before anything is written, so both closures see the
            // values as stored before the call.
            Object obj = getCurrentValue();
            Object prop = getSingleArg(1);
            Object cond = getSingleArg(2);
            Object newvl = getSingleArg(3);

            BoxWorker pm = lc.getWorker();
            BoxWriter w = pm.write();

            if (!(obj instanceof ObjectId))
                throw new RuntimeException("The attempt to apply to a non-object context element");
            int oid = ((ObjectId) obj).id();

            if (!(cond instanceof Token)) throw new RuntimeException("The condition not found in the 2nd argument ");
            if (!(newvl instanceof Token))
                throw new RuntimeException("The new value expression not found in the 3rd argument ");
            Token tcd = (Token) cond;
            if (tcd.getType() != TokenType.CLOSURE)
                throw new RuntimeException("The closure not found in the 2nd argument ");
            Token newval = (Token) newvl;
            if (newval.getType() != TokenType.CLOSURE)
                throw new RuntimeException("The closure not found in the 3rd argument ");

            Object[] condcontext = (Object[]) tcd.getObj();
            // Slot 0 of the condition's bound-variable array holds the context object while the
            // condition runs; slot 0 of the new-value array is set per element inside the loop.
            condcontext[0] = getCurrentValue();
            HashMap<String, Integer> varsincond = (HashMap<String, Integer>) tcd.getSub(0).getInfo();
            Object[] newvalcontext = (Object[]) (newval.getObj());
            HashMap<String, Integer> varsinnewval = (HashMap<String, Integer>) newval.getSub(0).getInfo();
            lc.getVars().pushEnv(condcontext, varsincond);
            try {

            if (prop instanceof OPropertyId) {
                int oprop = ((OPropertyId) prop).id();
                int[] vals = pm.objects(oid, oprop);
                OntCollection[] rslts = new OntCollection[vals.length];
                Object prev = OntCC.newCol();
                int j = 0;
                for (int i = 0; i < vals.length; i++) {
                    ObjectId o = ObjectId.newId(pm, vals[i]);
                    Object res = lc.getInterp().eval(o, tcd, i, prev);
                    if (Interp.isFalse(res)) rslts[i] = null;
                    else {
                        lc.getVars().pushEnv(newvalcontext, varsinnewval);
                        newvalcontext[0] = o;
                        // The new-value result is wrapped into a collection, so one value and
                        // several values are handled alike. An empty result removes the matched
                        // value and puts nothing in its place.
                        rslts[i] = Helper.wrapInCol(lc.getInterp().eval(o, newval, i, prev));
                        lc.getVars().popEnv();
                    }
                    prev = o;
                }
                // Writing goes from the last index down, so inserted values never shift positions
                // that are still to be handled. For [a, b, c] with b replaced by [x, y], index 1
                // is removed and x and y are inserted at 1 and 2, giving [a, x, y, c]. A match at
                // index 0, handled afterwards, is not affected.
                for (int i = vals.length - 1; i >= 0; i--) {
                    if (rslts[i] != null) {
                        w.removeValue(oid, oprop, i);
                        j = i;
                        // A data result is refused for an oproperty, but only after the old value
                        // at that index was removed.
                        if (rslts[i].isDataCol())
                            throw new RuntimeException("Invalid new values (data values instead of objects) ");
                        for (Object oo : rslts[i]) {
                            w.addObject(oid, oprop, j, ((ObjectId) oo).id());
                            j++;
                        }
                    }
                }
            } else if (prop instanceof TPropertyId) {
                int tprop = ((TPropertyId) prop).id();
                // The stored strings become typed values through lc.typedCollection for this
                // property, so both closures see values of the property's type instead of raw
                // text. The results are written back through toString.
                OntCollection vals = lc.typedCollection(Arrays.asList(pm.strings(oid, tprop)), (TPropertyId) prop);
                OntCollection[] rslts = new OntCollection[vals.size()];
                Object prev = OntCC.newCol();
                for (int i = 0; i < vals.size(); i++) {
                    Object s = vals.get(i);
                    Object res = lc.getInterp().eval(s, tcd, i, prev);
                    if (Interp.isFalse(res)) rslts[i] = null;
                    else {
                        lc.getVars().pushEnv(newvalcontext, varsinnewval);
                        newvalcontext[0] = s;
                        OntCollection oc = Helper.wrapInCol(lc.getInterp().eval(s, newval, i, prev));
                        rslts[i] = oc;
                        lc.getVars().popEnv();
                    }
                    prev = s;
                }
                for (int i = vals.size() - 1; i >= 0; i--) {
                    if (rslts[i] != null) {
                        w.removeValue(oid, tprop, i);
                        int j = i;
                        // A result holding objects is refused for a tproperty, again after the old
                        // value at that index was removed.
                        if (rslts[i].isObjCol())
                            throw new RuntimeException("Invalid new values (data values instead of objects) ");
                        for (Object oo : rslts[i]) {
                            w.addString(oid, tprop, j, oo.toString());
                            j++;
                        }
                    }
                }
            } else throw new RuntimeException("Property not found in the 1st argument ");
            } finally {
                // Pops the condition environment pushed before the try; the new-value environments
                // were already popped inside the loop, one per match.
                lc.getVars().popEnv();
            }
            return obj;
        }
    }

    static class FunRemoveObjectClass1 extends BuiltInFunction {
        FunRemoveObjectClass1() {
            super("removeObjectClass", 1, T.ELEMENT_WISE);
        } // removeObjectClass

        @Override
        public Object call(LocalContext lc) {
            // Takes the object id from the context and the class id from argument 1, lets
            // LocalContext remove the membership, and then returns the object as a new ObjectId.
            int obj = objectM();
            int cl = ontclassM(1);
            lc.objectRemoveFromClass(cl, obj);
            return ObjectId.newId(lc.getWorker(), obj);
        }
    }

    static class FunOProps0 extends BuiltInFunction {
        FunOProps0() {
            super("oprops", 0, T.ELEMENT_WISE);
        }

        @Override
        public Object call(LocalContext lc) {
            // Accepts a class, an ontology or an object, and lists what pm.oprops reports for its
            // id, each wrapped as an OPropertyId.
            Object cx = getCurrentValue();
            BoxWorker pm = lc.getWorker();
            int eid;

            if (cx instanceof ClassId) eid = ((ClassId) cx).id();
            else if (cx instanceof OntologyId) eid = ((OntologyId) cx).id();
            else if (cx instanceof ObjectId) eid = ((ObjectId) cx).id();
            else
                throw new RuntimeException("The context value must be either ontology, class or object value");
            OntCollection res = OntCC.newCol();
            for (int p : pm.oprops(eid)) res.addAllTyped(OPropertyId.newId(p));
            return res;
        }
    }

    static class FunTProps0 extends BuiltInFunction {
        FunTProps0() {
            super("tprops", 0, T.ELEMENT_WISE);
        }

        @Override
        public Object call(LocalContext lc) {
            // Same as oprops/0 but lists pm.tprops, each wrapped as a TPropertyId.
            Object cx = getCurrentValue();
            BoxWorker pm = lc.getWorker();
            int eid;

            if (cx instanceof ClassId) eid = ((ClassId) cx).id();
            else if (cx instanceof OntologyId) eid = ((OntologyId) cx).id();
            else if (cx instanceof ObjectId) eid = ((ObjectId) cx).id();
            else
                throw new RuntimeException("The context value must be either ontology, class or object value");
            OntCollection res = OntCC.newCol();
            for (int p : pm.tprops(eid)) res.addAllTyped(TPropertyId.newId(p));
            return res;
        }
    }

    static class FunClasses0 extends BuiltInFunction {
        FunClasses0() {
            super("classes", 0, T.ELEMENT_WISE);
        }

        @Override
        public Object call(LocalContext lc) {
            // For a class, ontology or object id, lists what pm.classes returns, wrapped as
            // ClassId values; classesDirect below uses pm.classesDirect for the same kinds of
            // context.
            Object cx = getCurrentValue();
            int eid;

            if (cx instanceof ClassId) eid = ((ClassId) cx).id();
            else if (cx instanceof OntologyId) eid = ((OntologyId) cx).id();
            else if (cx instanceof ObjectId) eid = ((ObjectId) cx).id();
            else
                throw new RuntimeException("The context value of classes/0 must be either a class, ontology, or object value");

            int[] classes = lc.getWorker().classes(eid);
            OntCollection res = OntCC.newCol();
            for (int c : classes) res.addAllTyped(ClassId.newId(c));
            return res;
        }
    }

    static class FunGetDirectSubClasses0 extends BuiltInFunction {
        FunGetDirectSubClasses0() {
            super("subclassesDirect", 0, T.ELEMENT_WISE);
        }

        @Override
        public Object call(LocalContext lc) {

            // The context must be a class, and what pm.subclassesDirect gives for it is listed;
            // subclasses/0 below calls pm.subclasses instead.
            OntCollection res = OntCC.newCol();
            for (int c : lc.getWorker().subclassesDirect(ontclassM())) res.addAllTyped(ClassId.newId(c));
            return res;
        }
    }

   static class FunSubClasses0 extends BuiltInFunction {
        FunSubClasses0() {
            super("subclasses", 0, T.ELEMENT_WISE);
        }

        @Override
        public Object call(LocalContext lc) {

            OntCollection res = OntCC.newCol();
            for (int i: lc.getWorker().subclasses(ontclassM())) res.addAllTyped(ClassId.newId(i));
            return res;
       }
   }


    static class FunObjectsDirect0 extends BuiltInFunction {
        FunObjectsDirect0() {
            super("objectsDirect", 0, T.ELEMENT_WISE);
        }

        @Override
        public Object call(LocalContext lc) {
            // Lists the objects pm.objectsDirect gives for the context class; addObjects wraps the
            // ids together with the worker.
            int cls = ontclassM();
            OntCollection res = OntCC.newCol();
            BoxWorker pm = lc.getWorker();
            res.addObjects(pm, pm.objectsDirect(cls));
            return res;
        }
    }

    static class FunClassesDirect0 extends BuiltInFunction {
        FunClassesDirect0() {
            super("classesDirect", 0, T.ELEMENT_WISE);
        }

        @Override
        public Object call(LocalContext lc) {
            // Reads the context through context() and reports a context of the wrong kind through
            // WrongContext, which names the accepted kinds.
            Object cx = context();
            int eid;

            if (cx instanceof ClassId) eid = ((ClassId) cx).id();
            else if (cx instanceof OntologyId) eid = ((OntologyId) cx).id();
            else if (cx instanceof ObjectId) eid = ((ObjectId) cx).id();
            else throw new LibrettoFunction.WrongContext("a class, ontology, or object value");

            int[] classes = lc.getWorker().classesDirect(eid);
            OntCollection res = OntCC.newCol();
            for (int c : classes) res.addAllTyped(ClassId.newId(c));
            return res;
        }
    }

    static class FunOpropsDirect0 extends BuiltInFunction {
        FunOpropsDirect0() {
            super("opropsDirect", 0, T.ELEMENT_WISE);
        }

        @Override
        public Object call(LocalContext lc) {
            // Lists pm.opropsDirect for the context class; tpropsDirect below does the same with
            // pm.tpropsDirect.
            int cls = ontclassM();
            OntCollection res = OntCC.newCol();
            for (int op : lc.getWorker().opropsDirect(cls)) res.addAllTyped(OPropertyId.newId(op));
            return res;
        }
    }

    static class FunTpropsDirect0 extends BuiltInFunction {
        FunTpropsDirect0() {
            super("tpropsDirect", 0, T.ELEMENT_WISE);
        }

        @Override
        public Object call(LocalContext lc) {
            int cls = ontclassM();
            OntCollection res = OntCC.newCol();
            for (int p : lc.getWorker().tpropsDirect(cls)) res.addAllTyped(TPropertyId.newId(p));
            return res;
        }
    }

    static class FunSubclassOf1 extends BuiltInFunction {
        FunSubclassOf1() {
            super("subclassof", 1, T.ELEMENT_WISE);
        } //subclassof

        @Override
        public Object call(LocalContext lc) {
            // A filter like instanceof: the context class is returned when RHelper finds it a
            // subclass of the class in argument 1, and null is returned otherwise.
            if (RHelper.isSubclassOf(lc.getWorker(), ontclassM(), ontclassM(1)))
                return getCurrentValue();
            else
                return null;
        }
    }

    static class FunDelete0 extends BuiltInFunction {
        FunDelete0() {
            super("delete", 0, T.ELEMENT_WISE);
        } //delete

        @Override
        public Object call(LocalContext lc) {
            // Deletes any entity. For an ontology, its prefix is looked up by full name before the
            // deletion, while the ontology can still be named, and that prefix is removed from the
            // mapping afterwards. The result is always true, and failures surface as exceptions.
            Object cx = getCurrentValue();
            if (!(cx instanceof EntityId)) throw new RuntimeException("The context value of delete must be an entity");
            int id = ((EntityId) cx).id();
            BoxWorker pm = lc.getWorker();
            if (pm.entity(id) == Entity.ONTOLOGY) {
                String prefix = lc.getHandler().getPrefixByURI(pm.name(id));
                pm.write().delete(id);
                if (prefix != null) lc.getHandler().getMapping().remove(prefix);
            } else
                pm.write().delete(id);
            return true;
        }
    }

    static class FunDomain0 extends BuiltInFunction {
        FunDomain0() {
            super("domain", 0, T.ELEMENT_WISE);
        } //domain

        @Override
        public Object call(LocalContext lc) {
            // Tries the context as a tproperty and then as an oproperty. The domain class is
            // returned, or null when the property has no domain.
            Integer prop = Helper.checkEntity(getCurrentValue(), Entity.TPROPERTY);
            if (prop == null) {
                prop = Helper.checkEntity(getCurrentValue(), Entity.OPROPERTY);
                if (prop == null) throw new RuntimeException("The context value must be a property entity in domain/0");
            }
            Integer dom = lc.getWorker().domain(prop);
            if (dom != null)
                return ClassId.newId(dom);
            else
                return null;
        }
    }

   static class FunRange0 extends BuiltInFunction {
        FunRange0() {
            super("range", 0, T.ELEMENT_WISE);
        } //range

        @Override
        public Object call(LocalContext lc) {
            // The kind of property decides the kind of result: an oproperty's range is wrapped as
            // a ClassId and a tproperty's range as a TypeId. A property with no range gives null.
            Integer prop = Helper.checkEntity(getCurrentValue(), Entity.TPROPERTY);
            if (prop == null) {
                prop = Helper.checkEntity(getCurrentValue(), Entity.OPROPERTY);
                if (prop == null) throw new RuntimeException("The context value must be a property entity in domain/0");
                Integer range = lc.getWorker().range(prop);
                if (range != null)
                    return ClassId.newId(range);
            } else {
                Integer range = lc.getWorker().range(prop);
                if (range != null)
                    return TypeId.newId(range);
            }
            return null;
        }
    }

   /**
    * maxCard is read from the property's telnerio maxcard annotation. It returns -1 when the
    * annotation is absent, and a non-numeric annotation makes Integer.valueOf throw
    * NumberFormatException.
    */
   static class FunMaxCard0 extends BuiltInFunction {
        FunMaxCard0() {
            super("maxCard", 0, T.ELEMENT_WISE);
        } //maxCard

        @Override
        public Object call(LocalContext lc) {
            Object cx = getCurrentValue();
            Integer prop = Helper.checkEntity(cx, Entity.TPROPERTY);
            if (prop == null) {
                prop = Helper.checkEntity(cx, Entity.OPROPERTY);
            }
            if (prop == null)
                throw new RuntimeException("The context value must be a property entity");
            String v = lc.getWorker().anno(prop, "http://telnerio.org/#maxcard");
            return (v == null) ? -1 : Integer.valueOf(v);
        }
    }

    /**
     * minCard is read from the telnerio mincard annotation. It returns 0 when the annotation is
     * absent.
     */
    static class FunMinCard0 extends BuiltInFunction {
        FunMinCard0() {
            super("minCard", 0, T.ELEMENT_WISE);
        } //minCard

        @Override
        public Object call(LocalContext lc) {
            Object cx = getCurrentValue();
            Integer prop = Helper.checkEntity(cx, Entity.TPROPERTY);
            if (prop == null) {
                prop = Helper.checkEntity(cx, Entity.OPROPERTY);
            }
            if (prop == null)
                throw new RuntimeException("The context value must be a property entity");
            String v = lc.getWorker().anno(prop, "http://telnerio.org/#mincard");
            return (v == null) ? 0 : Integer.valueOf(v);
        }
    }


    // ============= Map functions ===================

    static class FunKeys0 extends BuiltInFunction {
        FunKeys0() {
            super("keys", 0, T.ELEMENT_WISE, null);
        } //keys

        @Override
        public Object call(LocalContext lc) {
            // Lists the keys of a map object or the annotation names of an entity, after first
            // unwrapping the context from any ObjectContainer. For an object, the tproperty keys
            // come before the oproperty keys. An object that lc.isMap rejects gives an empty
            // collection instead of an error. ObjectId is tested first, so an object is always
            // handled as a map.
            OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
            Object e = getCurrentValue();
            e = ObjectContainer.getObject(e);
            if (e instanceof ObjectId) {
                Integer id = ((ObjectId) e).id();
                if (lc.isMap(e)) {
                    BoxWorker pm = lc.getWorker();
                    result.addAllTyped(MapHelper.getTKeys(pm, id));
                    result.addAllTyped(MapHelper.getOKeys(pm, id));
                }
            } else if (e instanceof EntityId) {
                Integer id = ((EntityId) e).id();
                result.addAllTyped(Arrays.asList(lc.getWorker().annames(id)));
            } else
                throw new RuntimeException("Context should be an object or an annotated entity");
            return result;
        }
    }

    static class FunRemoveKey1 extends BuiltInFunction { //removeKey
        FunRemoveKey1() {
            super("removeKey", 1, T.ELEMENT_WISE);
        }

        @Override
        public Object call(LocalContext lc) {
            // For an object, the key goes to lc.removeMapKey, and any exception from it is
            // dropped, so the call still returns the object. For an entity, the key name is
            // expanded to a full name and annotated with a null value.
            String keyname = getStringArg(1);
            if (keyname == null) throw new RuntimeException("Key name not found in the 1st argument");
            Object map = getCurrentValue();
            if (map instanceof ObjectId) {
                try {
                    lc.removeMapKey((ObjectId) map, keyname);
                } catch (Exception ex) {
                }
            } else if (map instanceof EntityId) {
                String key = Helper.getFullByName(lc, keyname);
                lc.getWorker().write().annotate(((EntityId) map).id(), key, null);
            } else
                throw new RuntimeException("The context value "+map+" is neither object, nor entity");
            return map;
        }
    }

    static class FunPut2 extends BuiltInFunction { //put
        FunPut2() {
            super("put", 2, T.ELEMENT_WISE);
        }

        @Override
        public Object call(LocalContext lc) {
            // Sets one key. On an object, the key is cleared first with errors ignored and then
            // set to argument 2, so the new value takes the old one's place. On an entity,
            // argument 2 becomes an annotation string: a collection is joined with single spaces,
            // so [a, b, c] becomes "a b c", and any other value uses toString.
            String keyname = getStringArg(1);
            if (keyname == null) throw new RuntimeException("Key name not found in the 1st argument");
            Object obj = getArg(2);
            Object map = getCurrentValue();
            if (map instanceof ObjectId) {
                try {
                    lc.removeMapKey((ObjectId) map, keyname);
                } catch (Exception ex) {
                }
                lc.setMapValue((ObjectId) map, keyname, obj);
            } else if (map instanceof EntityId) {
                String key = Helper.getFullByName(lc, keyname);
                String v = "";
                if (obj instanceof OntCollection) {
                    for (Object a : (OntCollection) obj) {
                        if (!v.equals("")) v += " ";
                        v += a.toString();
                    }
                    obj = v;
                }
                lc.getWorker().write().annotate(((EntityId) map).id(), key, obj.toString());
            } else
                throw new RuntimeException("The context value of put/2 must be an object or an entity");
            return map;
        }
    }

    static class FunGet1 extends BuiltInFunction {
        FunGet1() {
            super("get", 1, T.ELEMENT_WISE, null);
        } //get

        @Override
        public Object call(LocalContext lc) {
            // For an object, getMapKeyValues returns the values stored under the key. For an
            // entity, the annotation is read first with the key as given. Only when that read
            // gives null is it read again with the key expanded by getFullByName, so a key written
            // in short form can still match.
            Object e = getCurrentValue();
            e = ObjectContainer.getObject(e);
            String key = (String) getStringArg(1);
            if (key == null) throw new RuntimeException("Key name not found in the 1st argument of get/1");
            if (e instanceof ObjectId) {
                return lc.getMapKeyValues((ObjectId) e, key);
            } else if (e instanceof EntityId) {
                Integer id = ((EntityId) e).id();
                String a = lc.getWorker().anno(id, key);
                if (a == null) {
                    String ekey = Helper.getFullByName(lc, key);
                    return lc.getWorker().anno(id, ekey);
                } else {
                    return a;
                }
            } else
                throw new RuntimeException("Context should be an object or an annotated entity");
        }
    }


    /**
     * Obtains quoted entity of either type: quoted class, quoted property, or quoted ontology.
     *
     * @param obj should be a Token having a type QUOTED_EXP
     * @return quoted entity
     */
    @Deprecated
    public static Token getQuotedEntity(Object obj) {
        Token ot;
        try {
            ot = (Token) obj;
        } catch (Exception ex) {
            throw new RuntimeException("The context value must be a quoted entity");
        }
        if (ot.getType() != TokenType.QUOTED_EXP) throw new RuntimeException("The context value must be a quoted entity");
        Sequence seq = ot.getSeq();
        // Exactly one token may be quoted; a quoted expression with no tokens or with several
        // tokens is rejected as invalid.
        if (seq.size() != 1) throw new RuntimeException("Invalid quoted entity");
        return seq.get(0);
    }

    @Deprecated
    private static Token createQuotedEntity(Token entity) {
        // Puts one token as the only element of a new QUOTED_EXP token's sequence, which is the
        // shape getQuotedEntity unwraps.
        Token qu = new Token(TokenType.QUOTED_EXP, 0, null);
        qu.getSeq().addToken(entity);
        return qu;
    }

    @Deprecated
    public static Token createQuotedClass(LocalContext lc, int id) {
        // Builds a quoted class name from an id: the class's local name together with the prefix
        // bound to its ontology's URI. An empty prefix is stored as null, so the token then
        // carries no prefix. Ids that are not classes, and ontologies without a prefix, are
        // rejected.
        BoxWorker pm = lc.getWorker();
        String fullName = pm.name(id);
        if (pm.entity(id) != Entity.ONTCLASS)
            throw new RuntimeException("Name \"" + fullName + "\" is not a class URI");
        String uri = pm.name(pm.ontology(id));
        String prefix = lc.getHandler().getPrefixByURI(uri);
        if (prefix == null)
            throw new RuntimeException("Ontology with prefix \"" + prefix + "\"  not created or declared");
        Token cls = new Token(TokenType.CLASS_NAME, pm.local(id), null);
        cls.setPrefix(prefix.isEmpty() ? null : prefix);
        return createQuotedEntity(cls);
    }
   @Deprecated
    public static Token createQuotedProperty(LocalContext lc, int id) {
        // Same as createQuotedClass for oproperties and tproperties, using a PROP_NAME token in
        // place of CLASS_NAME.
        BoxWorker pm = lc.getWorker();
        Entity entity = pm.entity(id);
        if (entity != Entity.OPROPERTY && entity != Entity.TPROPERTY)
            throw new RuntimeException('\"' + pm.name(id) + "\" is not a valid property URI");
        String uri = pm.name(pm.ontology(id));
        String prefix = lc.getHandler().getPrefixByURI(uri);
        if (prefix == null) throw new RuntimeException("Ontology with prefix \"" + prefix + "\" is not defined");
        Token prp = new Token(TokenType.PROP_NAME, pm.local(id), null);
        prp.setPrefix(prefix.isEmpty() ? null : prefix);
        return createQuotedEntity(prp);
    }

    @Deprecated
    public static Token createQuotedOntology(LocalContext lc, OntologyId ont) {
        // Represents an ontology as an ASTERISK token that carries the AST_NS ordinal and the
        // ontology's prefix; the empty prefix is again stored as null.
        String uri = lc.getWorker().name(ont.id());
        String prefix = lc.getHandler().getPrefixByURI(uri);
        if (prefix == null) throw new RuntimeException("Ontology with URI \"" + uri + "\" is not declared");
        Token on = new Token(TokenType.ASTERISK, Asterisk.AST_NS.ordinal(), null);
        on.setPrefix(prefix.equals("") ? null : prefix);
        return createQuotedEntity(on);
    }


    static class FunType0 extends BuiltInFunction {
        FunType0() {
            super("type", 0, T.ELEMENT_WISE);
        }

        /**
         * Names the Java type of a value: Integer, String, Double, Expr for a parser Token, and
         * Object for everything else, including Long, Bool, dates, null and entity values.
         */
        private static String decode(Object obj) {
            if (obj instanceof Integer) return "Integer";
            else if (obj instanceof String) return "String";
            else if (obj instanceof Double) return "Double";
            else if (obj instanceof Token) return "Expr";
            else return "Object";
        }

        @Override
        public Object call(LocalContext lc) {
            return decode(getCurrentValue());
        }
    }

    static class FunToString1 extends BuiltInFunction {
        FunToString1() {
            super("toString", 1, T.STATIC);
        }

        @Override
        public Object call(LocalContext lc) {
            // Static form: converts argument 1 with toString; toString/0 below does the same for
            // the context value.
            Object obj = getSingleArg(1);
            return obj.toString();
        }
    }

    static class FunToInt1 extends BuiltInFunction {
        FunToInt1() {
            super("toInt", 1, T.STATIC);
        }

        @Override
        public Object call(LocalContext lc) {
            // Strings go through Integer.decode, which also reads hex and octal forms, so "0x1F"
            // gives 31 and "010" gives 8. A Long is narrowed with intValue, which keeps its low 32
            // bits, so 4294967297L becomes 1. Text that decode cannot read throws
            // NumberFormatException.
            Object obj = getSingleArg(1);
            Integer i;
            if (obj instanceof String) i = Integer.decode((String) obj);
            else if (obj instanceof Integer) i = (Integer) obj;
            else if (obj instanceof Long) i = ((Long) obj).intValue();
            else throw new RuntimeException("1st argument must be either a string, an integer or a long");
            return i;
        }
    }


    static class FunToLong1 extends BuiltInFunction {
        FunToLong1() {
            super("toLong", 1, T.STATIC);
        }

        @Override
        public Object call(LocalContext lc) {
            // Strings are parsed as plain decimal by Long.parseLong, so "0x1F" fails here although
            // toInt accepts it. A parse error is rethrown as a RuntimeException with the same
            // message, and an Integer widens without loss.
            Object obj = getSingleArg(1);
            Long l;
            if (obj instanceof String)
                try {
                    l = Long.parseLong((String) obj);
                } catch (Exception ex) {
                    throw new RuntimeException(ex.getMessage());
                }
            else if (obj instanceof Integer) l = ((Integer) obj).longValue();
            else if (obj instanceof Long) l = (Long) obj;
            else throw new RuntimeException("1st argument must be either a string, an integer or a long");
            return l;
        }
    }

    static class FunToDouble1 extends BuiltInFunction {
        FunToDouble1() {
            super("toDouble", 1, T.STATIC);
        }

        @Override
        public Object call(LocalContext lc) {
            // Double.valueOf accepts forms such as "1e3", which gives 1000.0. Long is not among
            // the accepted types here, unlike in toInt and toLong.
            Object obj = getSingleArg(1);
            Double f;
            if (obj instanceof String) f = Double.valueOf((String) obj);
            else if (obj instanceof Integer) f = ((Integer) obj).doubleValue();
            else if (obj instanceof Double) f = (Double) obj;
            else throw new RuntimeException("1st argument must be either a string, an integer or a double");
            return f;
        }
    }

    static class FunToDate1 extends BuiltInFunction {
        FunToDate1() {
            super("toDate", 1, T.STATIC);
        }

        @Override
        public Object call(LocalContext lc) {
            // Parses the string through lc.getNormalizedDate, the same routine the value setters
            // above use for date-ranged properties.
            String str = (String) getStringArg(1);
            if (str == null) throw new RuntimeException("1st argument must be a string");
            return lc.getNormalizedDate(str);
        }
    }

    static class FunToBool1 extends BuiltInFunction {
        FunToBool1() {
            super("toBoolean", 1, T.STATIC);
        }

        @Override
        public Object call(LocalContext lc) {
            // Matching is case-insensitive after toLowerCase. true and t give Bool.TRUE, and
            // false, f and fail give Bool.FALSE, so "T" and "FAIL" both work. Any other text,
            // including "yes" or "1", throws.
            String str = getStringArg(1);
            if (str == null) throw new RuntimeException("Unable to rekognize boolean value \"" + str + "\"");
            str = str.toLowerCase();
            Bool bl;
            if (str.equals("true") || str.equals("t")) bl = Bool.TRUE;
            else if (str.equals("false") || str.equals("f") || str.equals("fail")) bl = Bool.FALSE;
            else throw new RuntimeException("Unable to rekognize boolean value \"" + str + "\"");
            return bl;
        }
    }

    static class FunToOntology1 extends BuiltInFunction {
        FunToOntology1() {
            super("toOntology", 1, T.STATIC);
        }

        @Override
        public Object call(LocalContext lc) {
            // Each toX/1 function hands its string argument to Helper.getEntityByString together
            // with the wanted entity kind; toEntity passes null as the kind.
            String str = (String) getStringArg(1);
            return Helper.getEntityByString(lc, str, Entity.ONTOLOGY);
        }
    }

    static class FunToObject1 extends BuiltInFunction {
        FunToObject1() {
            super("toObject", 1, T.STATIC);
        }

        @Override
        public Object call(LocalContext lc) {
            String str = (String) getStringArg(1);
            return Helper.getEntityByString(lc, str, Entity.ONTOBJECT);
        }
    }

    static class FunToTProperty1 extends BuiltInFunction {
        FunToTProperty1() {
            super("toTProperty", 1, T.STATIC);
        }

        @Override
        public Object call(LocalContext lc) {
            String str = (String) getStringArg(1);
            return Helper.getEntityByString(lc, str, Entity.TPROPERTY);
        }
    }

    static class FunToOProperty1 extends BuiltInFunction {
        FunToOProperty1() {
            super("toOProperty", 1, T.STATIC);
        }

        @Override
        public Object call(LocalContext lc) {
            String str = (String) getStringArg(1);
            return Helper.getEntityByString(lc, str, Entity.OPROPERTY);
        }
    }

    static class FunToClass1 extends BuiltInFunction {
        FunToClass1() {
            super("toClass", 1, T.STATIC);
        }

        @Override
        public Object call(LocalContext lc) {
            String str = (String) getStringArg(1);
            return Helper.getEntityByString(lc, str, Entity.ONTCLASS);
        }
    }

    static class FunToType1 extends BuiltInFunction {
        FunToType1() {
            super("toType", 1, T.STATIC);
        }

        @Override
        public Object call(LocalContext lc) {
            String str = (String) getStringArg(1);
            return Helper.getEntityByString(lc, str, Entity.TYPE);
        }
    }

    static class FunToEntity1 extends BuiltInFunction {
        FunToEntity1() {
            super("toEntity", 1, T.STATIC);
        }

        @Override
        public Object call(LocalContext lc) {
            String str = (String) getStringArg(1);
            return Helper.getEntityByString(lc, str, null);
        }
    }



    static class FunToString0 extends BuiltInFunction {
        FunToString0() {
            super("toString", 0, T.ELEMENT_WISE);
        }

        @Override
        public Object call(LocalContext lc) {
            // Element-wise form of toString/1, applied to the context value.
            Object obj = getCurrentValue();
            return obj.toString();
        }
    }

    static class FunToInt0 extends BuiltInFunction {
        FunToInt0() {
            super("toInt", 0, T.ELEMENT_WISE);
        }

        @Override
        public Object call(LocalContext lc) {
            // Unlike toInt/1, only a string context is accepted here, so an Integer context is
            // rejected rather than returned. Parsing uses Integer.decode, as in toInt/1.
            Object obj = getCurrentValue();
            if (!(obj instanceof String)) {
                throw new RuntimeException("The context value must be a string");
            }
            String str = (String) obj;
            return Integer.decode(str);
        }
    }

    static class FunToLong0 extends BuiltInFunction {
        FunToLong0() {
            super("toLong", 0, T.ELEMENT_WISE);
        }

        @Override
        public Object call(LocalContext lc) {
            // A parse failure is wrapped with the original exception as its cause, so its stack
            // trace is kept.
            Object obj = getCurrentValue();
            if (!(obj instanceof String)) {
                throw new RuntimeException("The context value must be a string");
            }
            String str = (String) obj;
            try {
                Long l = Long.parseLong(str);
                return l;
            } catch (Exception ex) {
                throw new RuntimeException(ex.getMessage(), ex);
            }
        }
    }

    static class FunToDouble0 extends BuiltInFunction {
        FunToDouble0() {
            super("toDouble", 0, T.ELEMENT_WISE);
        }

        @Override
        public Object call(LocalContext lc) {
            Object obj = getCurrentValue();
            if (!(obj instanceof String)) {
                throw new RuntimeException("The context value must be a string");
            }
            String str = (String) obj;
            return Double.valueOf(str);
        }
    }

    static class FunToDate0 extends BuiltInFunction {
        FunToDate0() {
            super("toDate", 0, T.ELEMENT_WISE);
        }

        @Override
        public Object call(LocalContext lc) {
            Object obj = getCurrentValue();
            if (!(obj instanceof String)) {
                throw new RuntimeException("The context value must be a string");
            }
            String str = (String) obj;
            return lc.getNormalizedDate(str);
        }
    }

    static class FunToBool0 extends BuiltInFunction {
        FunToBool0() {
            super("toBoolean", 0, T.ELEMENT_WISE);
        }

        @Override
        public Object call(LocalContext lc) {
            // Same matching as toBoolean/1; the error message shows the lowercased text.
            Object obj = getCurrentValue();
            if (!(obj instanceof String)) {
                throw new RuntimeException("The context value must be a string");
            }
            String str = ((String) obj).toLowerCase();
            Bool bl;
            if (str.equals("true") || str.equals("t")) bl = Bool.TRUE;
            else if (str.equals("false") || str.equals("f") || str.equals("fail")) bl = Bool.FALSE;
            else throw new RuntimeException("Unable to rekognize boolean value \"" + str + "\"");
            return bl;
        }
    }

    static class FunToOntology0 extends BuiltInFunction {
        FunToOntology0() {
            super("toOntology", 0, T.ELEMENT_WISE);
        }

        @Override
        public Object call(LocalContext lc) {
            // Each toX/0 function checks that the context is a string and then resolves it exactly
            // as the matching toX/1 resolves its argument.
            Object obj = getCurrentValue();
            if (!(obj instanceof String)) {
                throw new RuntimeException("The context value must be a string");
            }
            String str = (String) obj;
            return Helper.getEntityByString(lc, str, Entity.ONTOLOGY);
        }
    }

    static class FunToObject0 extends BuiltInFunction {
        FunToObject0() {
            super("toObject", 0, T.ELEMENT_WISE);
        }

        @Override
        public Object call(LocalContext lc) {
            Object obj = getCurrentValue();
            if (!(obj instanceof String)) {
                throw new RuntimeException("The context value must be a string");
            }
            String str = (String) obj;
            return Helper.getEntityByString(lc, str, Entity.ONTOBJECT);
        }
    }

    static class FunToTProperty0 extends BuiltInFunction {
        FunToTProperty0() {
            super("toTProperty", 0, T.ELEMENT_WISE);
        }

        @Override
        public Object call(LocalContext lc) {
            Object obj = getCurrentValue();
            if (!(obj instanceof String)) {
                throw new RuntimeException("The context value must be a string");
            }
            String str = (String) obj;
            return Helper.getEntityByString(lc, str, Entity.TPROPERTY);
        }
    }

    static class FunToOProperty0 extends BuiltInFunction {
        FunToOProperty0() {
            super("toOProperty", 0, T.ELEMENT_WISE);
        }

        @Override
        public Object call(LocalContext lc) {
            Object obj = getCurrentValue();
            if (!(obj instanceof String)) {
                throw new RuntimeException("The context value must be a string");
            }
            String str = (String) obj;
            return Helper.getEntityByString(lc, str, Entity.OPROPERTY);
        }
    }

    static class FunToClass0 extends BuiltInFunction {
        FunToClass0() {
            super("toClass", 0, T.ELEMENT_WISE);
        }

        @Override
        public Object call(LocalContext lc) {
            Object obj = getCurrentValue();
            if (!(obj instanceof String)) {
                throw new RuntimeException("The context value must be a string");
            }
            String str = (String) obj;
            return Helper.getEntityByString(lc, str, Entity.ONTCLASS);
        }
    }

    static class FunToType0 extends BuiltInFunction {
        FunToType0() {
            super("toType", 0, T.ELEMENT_WISE);
        }

        @Override
        public Object call(LocalContext lc) {
            Object obj = getCurrentValue();
            if (!(obj instanceof String)) {
                throw new RuntimeException("The context value must be a string");
            }
            String str = (String) obj;
            return Helper.getEntityByString(lc, str, Entity.TYPE);
        }
    }

    static class FunToEntity0 extends BuiltInFunction {
        FunToEntity0() {
            super("toEntity", 0, T.ELEMENT_WISE);
        }

        @Override
        public Object call(LocalContext lc) {
            Object obj = getCurrentValue();
            if (!(obj instanceof String)) {
                throw new RuntimeException("The context value must be a string");
            }
            String str = (String) obj;
            return Helper.getEntityByString(lc, str, null);
        }
    }

   static class FunProps0 extends BuiltInFunction {
        FunProps0() {
            super("props", 0, T.ELEMENT_WISE);
        }

        @Override
        public Object call(LocalContext lc) {
            // For a class, ontology or object id, lists the oproperties first and then the
            // tproperties, in one collection.
            Object cx = getCurrentValue();
            int eid;
            if (cx instanceof ClassId) eid = ((ClassId) cx).id();
            else if (cx instanceof OntologyId) eid = ((OntologyId) cx).id();
            else if (cx instanceof ObjectId) eid = ((ObjectId) cx).id();
            else throw new RuntimeException("The context value must be either ontology, class or object value");
            BoxWorker pm = lc.getWorker();
            OntCollection result = OntCC.newCol();
            for (int op : pm.oprops(eid)) result.add(OPropertyId.newId(op));
            for (int tp : pm.tprops(eid)) result.add(TPropertyId.newId(tp));
            return result;
        }
    }


    static class FunValues0 extends BuiltInFunction {
        FunValues0() {
            super("values", 0, T.ELEMENT_WISE);
        } //values

        @Override
        public Object call(LocalContext lc) {
            // A context that is not an object gives null, not an empty collection. Otherwise every
            // tproperty value that lc.getAllTPropValues gathers for the object goes into a data
            // collection.
            OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
            Object e = getCurrentValue();
            if (!(e instanceof ObjectId)) return null;
            e = ObjectContainer.getObject(e);
            result.addAllTyped(lc.getAllTPropValues((ObjectId) e));
            return result;
        }
    }

    static class FunObjects0 extends BuiltInFunction { //objects
        FunObjects0() {
            super("objects", 0, T.ELEMENT_WISE);
        }

        @Override
        public Object call(LocalContext lc) {
            // The result depends on the context. For a class or an ontology it is the objects
            // pm.objects lists for it. For an object it is the values of all its oproperties,
            // through lc.getAllOPropValues. Any other context gives null.
            OntCollection result = OntCC.newCol(CollectionType.OBJECT_COL);
            Object e = getCurrentValue();
            if (e instanceof ClassId) {
                BoxWorker pm = lc.getWorker();
                result.addObjects(pm, pm.objects(((ClassId) e).id()));
            } else if (e instanceof OntologyId) {
                BoxWorker pm = lc.getWorker();
                result.addObjects(pm, pm.objects(((OntologyId) e).id()));
            } else if (e instanceof ObjectId) {
                e = ObjectContainer.getObject(e);
                result.addAllTyped(lc.getAllOPropValues((ObjectId) e));
            } else return null;
            return result;
        }

    }

    static class FunValues1 extends BuiltInFunction {
        FunValues1() {
            super("values", 1, T.ELEMENT_WISE);}

        @Override
        public Object call(LocalContext lc) {
            // Reads the values of the property in argument 1 for the context object into a
            // collection typed by the property kind: an object collection for an oproperty, a data
            // collection for a tproperty. The argument must be an entity whose kind is one of
            // these two property kinds.
            Object arg = getSingleArg(1);
            if (!(arg instanceof EntityId))
                throw new RuntimeException("The 1st argument must be a property entity in values/1");
            Integer id = ((EntityId) arg).id();
            org.telnerio.box.Entity ent = lc.getWorker().entity(id);
            if (ent != org.telnerio.box.Entity.OPROPERTY && ent != org.telnerio.box.Entity.TPROPERTY)
                throw new RuntimeException("The 1st argument is not a property entity in values/1");
            PropertyId prop;
            try {
                if (ent == org.telnerio.box.Entity.TPROPERTY) prop = TPropertyId.newId(id);
                else prop = OPropertyId.newId(id);
            } catch (Exception ee) {
                return null;
            }
            OntCollection result = OntCC.newCol(prop instanceof OPropertyId ? CollectionType.OBJECT_COL : CollectionType.DATA_COL);
            Object e = getCurrentValue();
            if (e instanceof ObjectId) {
                // Any exception while reading is swallowed, and the collection built so far is
                // returned, possibly empty. A context that is not an object also gives an empty
                // collection.
                try {
                    BoxWorker pm = lc.getWorker();
                    if (prop instanceof OPropertyId) {
                        int[] co = pm.objects(((ObjectId) e).id(), prop.id());
                        for (int oo : co) result.add(ObjectId.newId(pm, oo));
                    } else {
                        String[] strings = pm.strings(((ObjectId) e).id(), prop.id());
                        result.addAll(Arrays.asList(strings));
                    }
                } catch (Exception ee) {
                }

            }
            return result;
        }
    }

    static class FunObjects1 extends BuiltInFunction {
        FunObjects1() {
            super("objects", 1, T.ELEMENT_WISE);
        } //objects

        @Override
        public Object call(LocalContext lc) {
            // Same steps as values/1, registered under the name objects with one argument.
            Object arg = getSingleArg(1);
            if (!(arg instanceof EntityId))
                throw new RuntimeException("The 1st argument must be a property entity");
            Integer id = ((EntityId) arg).id();
            org.telnerio.box.Entity ent = lc.getWorker().entity(id);
            if (ent != org.telnerio.box.Entity.OPROPERTY && ent != org.telnerio.box.Entity.TPROPERTY)
                throw new RuntimeException("The 1st argument is not a property entity");
            PropertyId prop;
            try {
                if (ent == org.telnerio.box.Entity.TPROPERTY) prop = TPropertyId.newId(id);
                else prop = OPropertyId.newId(id);
            } catch (Exception ee) {
                return null;
            }
            OntCollection result = OntCC.newCol(prop instanceof OPropertyId ? CollectionType.OBJECT_COL : CollectionType.DATA_COL);
            Object e = getCurrentValue();
            if (e instanceof ObjectId) {
                try {
                    BoxWorker pm = lc.getWorker();
                    if (prop instanceof OPropertyId) {
                        int[] co = pm.objects(((ObjectId) e).id(), prop.id());
                        for (int oo : co) result.add(ObjectId.newId(pm, oo));
                    } else {
                        String[] strings = pm.strings(((ObjectId) e).id(), prop.id());
                        result.addAll(Arrays.asList(strings));
                    }
                } catch (Exception ee) {
                }

            }
            return result;
        }
    }
    static class FunOwners0 extends BuiltInFunction {
        FunOwners0() {
            super("owners", 0, T.ELEMENT_WISE);
        } //owners

        @Override
        public Object call(LocalContext lc) {
            // Lists who refers to the context object. lc.getOwners returns a flat list that is
            // read three entries at a time: owner object id, oproperty id, and index of the value
            // within that property. Each triple becomes a temporary map with the keys o, p and i.
            // For [5, 7, 0, 9, 7, 2] the result holds two maps, one with o 5, p 7, i 0 and one
            // with o 9, p 7, i 2.
            Object obj = getCurrentValue();
            OntCollection res = OntCC.newCol();
            if (!(obj instanceof ObjectId)) throw new RuntimeException("The context value must be an object");
            int oi = ((ObjectId) obj).id();
            List<Integer> owners = lc.getOwners(oi);
            int i = 0;
            while (i < owners.size()) {
                int ow = owners.get(i);
                i++;
                int pw = owners.get(i);
                i++;
                int iw = owners.get(i);
                i++;
                ObjectId map = lc.createTempMap();
                res.addAllTyped(map);
                lc.setMapValue(map, "o", ObjectId.newId(lc.getWorker(), ow));
                lc.setMapValue(map, "p", OPropertyId.newId(pw));
                lc.setMapValue(map, "i", iw);
            }
            return res;
        }
    }

    static class FunOwnersProps0 extends BuiltInFunction {
        FunOwnersProps0() {
            super("ownersProps", 0, T.ELEMENT_WISE);
        } //ownersProps

        @Override
        public Object call(LocalContext lc) {
            // Same as owners/0 but accepts any context. An object is passed to lc.getOwners by its
            // id, another named entity by its full name, and anything else by its toString. The
            // owner is wrapped with the ObjectId constructor directly rather than with
            // ObjectId.newId.
            Object obj = getCurrentValue();
            BoxWorker pm = lc.getWorker();
            OntCollection res = OntCC.newCol();
            if (!(obj instanceof ObjectId)) {
                if (obj instanceof NamedEntityId) obj = pm.name(((NamedEntityId) obj).id());
                else obj = obj.toString();
            } else obj = ((ObjectId) obj).id();
            List<Integer> owners = lc.getOwners(obj);
            int i = 0;
            while (i < owners.size()) {
                int ow = owners.get(i);
                i++;
                int pw = owners.get(i);
                i++;
                int iw = owners.get(i);
                i++;
                ObjectId map = lc.createTempMap();
                res.addAllTyped(map);
                lc.setMapValue(map, "o", new ObjectId(ow));
                lc.setMapValue(map, "p", OPropertyId.newId(pw));
                lc.setMapValue(map, "i", iw);
            }
            return res;
        }
    }




    static class FunDeleteForced0 extends BuiltInFunction { //deleteForced
        FunDeleteForced0() {
            super("deleteForced", 0, T.ELEMENT_WISE);
        }

        @Override
        public Object call(LocalContext lc) {
            // The object's full name is read before lc.objectForceDelete removes the object, and
            // that name is the call's result.
            Object obj = getCurrentValue();
            if (!(obj instanceof ObjectId)) throw new RuntimeException("The context value must be an object");
            int oi = ((ObjectId) obj).id();
            String delname = lc.getWorker().name(oi);
            lc.objectForceDelete(oi);
            return delname;
        }
    }

}
