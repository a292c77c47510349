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

public class ModelFuncs {

	public static void init(FunctionTable funs) {
		// Each built-in is registered under its name and arity, so same-named functions with
		// different arities, such as entity/1 and entity/0, are separate entries.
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
		funs.pushFunction(new FunId0());
		funs.pushFunction(new FunById0());
		funs.pushFunction(new FunOntologies0());
		funs.pushFunction(new FunPrefixes0());
		funs.pushFunction(new FunPrefix0());
		funs.pushFunction(new FunGeneratePrefixes0());
		funs.pushFunction(new FunNewOntology2());
		funs.pushFunction(new FunPrefix2());
		funs.pushFunction(new FunNewClass1());
		funs.pushFunction(new FunNewObject1());
		funs.pushFunction(new FunObj0());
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

	/**
	 * Puts onto the data stack an entity with URI obtained by appending the context value to the URI
	 * of the 1st argument. The 1st argument must be an ontology
	 *
	 */
	static class FunEntity1 extends BuiltInFunction{

		FunEntity1(){
			super("entity", 1, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext lc) {
			// The context value is the local name; the ontology URI U and name N form the entity
			// URI U#N.
			String name = getCurrentString("entity/1");
			Object obj = getArg(1);
			if (!(obj instanceof OntologyId))
				throw new RuntimeException("The 1st argument must be an ontology in entity/1");
			int oid = ((OntologyId)obj).id();
			String uri = lc.getWorker().name(oid) + "#" + name;
			// The id is looked up from the composed URI and handed to getEntityById, which builds
			// the entity value for it.
			return Helper.getEntityById(lc, lc.getWorker().id(uri), null, "entity/0");
		}

	}

	/**
	 * Puts onto the data stack an entity with URI, given from context values
	 */
	static class FunEntity0 extends BuiltInFunction{

		FunEntity0(){
			super("entity", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext lc) {
			String uri = getCurrentString("entity/0");
			return Helper.getEntityById(lc, lc.getWorker().id(uri), null, "entity/0");
		}

	}

	/**
	 * The box id of the context entity
	 */
	static class FunId0 extends BuiltInFunction{

		FunId0(){
			super("id", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext lc) {
			return entityM();
		}

	}

	/**
	 * The entity with the box id given by the context value. An Integer context is used directly,
	 * and anything else is parsed from its text. If parsing fails, id stays null.
	 */
	static class FunById0 extends BuiltInFunction{

		FunById0(){
			super("by-id", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext lc) {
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
			return Helper.getEntityById(lc, id, null, "by-id/0");
		}

	}

	static class FunInstanceof1 extends BuiltInFunction{

		FunInstanceof1(){
			super("instanceof", 1, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext lc) {
			Object obj = getCurrentValue();
			// The context value is returned when it is an instance of the class, and null
			// otherwise. The function therefore works as a filter over the context values.
			Integer oid = Helper.checkEntity(obj, Entity.ONTOBJECT);
			Integer cid = Helper.checkEntity(getSingleArg(1), Entity.ONTCLASS);
			if (cid == null)
				throw new RuntimeException("The 1st argument must be a class entity in instanceof/1");
			if (RHelper.isInstanceOf(lc.getWorker(), oid, cid))
				return obj; else
				return null;
		}

	}

	/**
	 * Creates new anonymous individual with the same direct classes as the initial object, and copies all
	 * property values and annotations into it from the initial object. The old object is not deleted.
	 *
	 * The 1st argument must be an ontology, specifying where to place the new object.
	 *
	 */
	static class FunClone1 extends BuiltInFunction {

		FunClone1(){
			super("clone", 1, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext lc) {
			BoxWorker worker = lc.getWorker();
			BoxWriter writer = worker.write();
			Integer onid = Helper.checkEntity(getSingleArg(1), Entity.ONTOLOGY);
			Integer obid = Helper.checkEntity(getCurrentValue(), Entity.ONTOBJECT);
			if (onid == null)
				throw new RuntimeException("Ontology entity not found in the 1st argument of clone/1");
			if (obid == null)
				throw new RuntimeException("Context object not found in clone/1");
			// The copy is anonymous, gets only the direct classes and all stored property values,
			// and is placed in the ontology from the 1st argument. Owners of the original keep
			// pointing to the original.
			Integer nob = Helper.createAnonym(writer, onid);
			if (nob == null)
				throw new RuntimeException("Failed to create a new object in ontology " + worker.name(onid));
			for (int cl: worker.classesDirect(obid)) {
				writer.addObjectClass(nob, cl);
			}
			for (int tp: worker.tprops(obid)) {
				for (String val: worker.strings(obid, tp))
					writer.addString(nob, tp, val);
			}
			for (int op: worker.oprops(obid)) {
				for (int val: worker.objects(obid, op))
					writer.addObject(nob, op, val);
			}
			for (String key: worker.annames(obid)) {
				String val = worker.anno(obid, key);
				// Annotation names without a value are skipped.
				if (val != null)
					writer.annotate(nob, key, val);
			}
			return ObjectId.newId(worker, nob);
		}

	}

	/**
	 * Creates new anonymous individual with the same direct classes as the initial object, and copies all
	 * property values and annotations into it from the initial object. The old object is deleted, and all
	 * its owners get the new object as property value instead of it.
	 *
	 * The 1st argument must be an ontology, specifying where to place the new object. If the object
	 * already belongs to this ontology, it is returned unchanged.
	 *
	 */
	static class FunMove1 extends BuiltInFunction {

		FunMove1(){
			super("move", 1, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext lc) {
			BoxWorker worker = lc.getWorker();
			BoxWriter writer = worker.write();
			Integer onid = Helper.checkEntity(getSingleArg(1), Entity.ONTOLOGY);
			Integer obid = Helper.checkEntity(getCurrentValue(), Entity.ONTOBJECT);
			if (onid == null)
				throw new RuntimeException("Ontology entity not found in the 1st argument of move/1");
			if (obid == null)
				throw new RuntimeException("Context object not found in move/1");
			// An object already in the target ontology is returned as is: no copy is made and
			// nothing is deleted.
			if (onid == worker.ontology(obid))
				return getCurrentValue();
			Integer nob = Helper.createAnonym(writer, onid);
			if (nob == null)
				throw new RuntimeException("Failed to create a new object in ontology " + worker.name(onid));
			for (int cl: worker.classesDirect(obid)) {
				writer.addObjectClass(nob, cl);
			}
			for (int tp: worker.tprops(obid)) {
				for (String val: worker.strings(obid, tp))
					writer.addString(nob, tp, val);
			}
			for (int op: worker.oprops(obid)) {
				for (int val: worker.objects(obid, op))
					writer.addObject(nob, op, val);
			}
			for (String key: worker.annames(obid)) {
				String val = worker.anno(obid, key);
				if (val != null)
					writer.annotate(nob, key, val);
			}
			// Every owner holding the old object through any object property gets the new object
			// at the same position. The slot at i is removed and the new object is inserted at i,
			// so the length stays the same and the indices in the values array read before the
			// loop stay valid.
			for (int owner: worker.owners(obid)) {
				for (int oprop: worker.oprops(owner)) {
					int[] values = worker.objects(owner, oprop);
					for (int i = 0; i < values.length; i++) {
						if (values[i] == obid) {
							writer.removeValue(owner, oprop, i);
							writer.addObject(owner, oprop, i, nob);
						}
					}
				}
			}
			// The old object is deleted only after all owners point to the new one.
			writer.delete(obid);
			return ObjectId.newId(worker, nob);
		}

	}

	/**
	 * Moves the context object together with all objects reachable from it through object properties
	 * within the same ontology. For each of these objects a new anonymous object is created, classes,
	 * property values and annotations are copied, references between moved objects are redirected to
	 * the new objects, and external owners get the new objects as values instead of the old ones.
	 * The new object for the context object is returned.
	 *
	 */
	static class FunMoveAll1 extends BuiltInFunction {

		FunMoveAll1(){
			super("move-all", 1, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext lc) {
			BoxWorker worker = lc.getWorker();
			BoxWriter writer = worker.write();
			Integer onid = Helper.checkEntity(getSingleArg(1), Entity.ONTOLOGY);
			Integer obid = Helper.checkEntity(getCurrentValue(), Entity.ONTOBJECT);
			if (onid == null)
				throw new RuntimeException("Ontology entity not found in the 1st argument of move-all/1");
			if (obid == null)
				throw new RuntimeException("Context object not found in move-all/1");
			Integer oold = worker.ontology(obid);
			/* I obtain a list of all objects mentioned */
			Set<Integer> cloud = new HashSet<>();
			Set<Integer> tohandle = new HashSet<>();
			tohandle.add(obid);
			while (!tohandle.isEmpty()) {
				// Any element may be taken next; the order of traversal does not affect which
				// objects end up in cloud.
				int elem = tohandle.iterator().next();
				tohandle.remove(elem);
				if (cloud.contains(elem))
					continue;
				cloud.add(elem);
				for (int val: worker.objects(elem))
					if (worker.ontology(val) == oold)
						tohandle.add(val);
			}
			Map<Integer, Integer> oldnew = new HashMap<>();
			for (int elem: cloud) {
				Integer nob = Helper.createAnonym(writer, onid);
				if (nob == null)
					throw new RuntimeException("Failed to create a new object in ontology "
							+ worker.name(onid));
				// The link from old object to new object is used both for redirecting references
				// between moved objects and for rewriting external owners, and its value is the
				// returned result.
				oldnew.put(elem, nob); // <<- creates the link old object -- new object
				int[] classes = worker.classesDirect(elem);
				for (int cl: classes) {
					writer.addObjectClass(nob, cl);
				}
			}
			// The values are copied once every new object is in its classes, so a reference to
			// any of them fits its property's range.
			for (int elem: cloud) {
				int nob = oldnew.get(elem);
				int[] tprops = worker.tprops(elem);
				for (int tp: tprops) {
					String[] vals = worker.strings(elem, tp);
					for (String val: vals)
						writer.addString(nob, tp, val);
				}
				int[] oprops = worker.oprops(elem);
				for (int op: oprops) {
					int[] vals = worker.objects(elem, op);
					// Values that are themselves being moved are looked up in oldnew, so
					// references inside the moved group point to the new copies.
					for (int val: vals) {
						if (cloud.contains(val))
							val = oldnew.get(val);
						writer.addObject(nob, op, val);
					}
				}
				String[] annames = worker.annames(elem);
				for (String key: annames) {
					String val = worker.anno(elem, key);
					writer.annotate(nob, key, val);
				}
			}
			// Only owners outside the moved group are rewritten; owners inside the group were
			// replaced by their copies already. The slot at i is removed and the new object
			// inserted at i, keeping the value position.
			for (int elem: cloud) {
				int[] owners = worker.owners(elem);
				for (int owner: owners)
					if (!cloud.contains(owner)) {
						int[] oprops = worker.oprops(owner);
						for (int oprop: oprops) {
							int[] values = worker.objects(owner, oprop);
							for (int i = 0; i < values.length; i++) {
								if (values[i] == elem) {
									writer.removeValue(owner, oprop, i);
									writer.addObject(owner, oprop, i, oldnew.get(elem));
								}
							}
						}
					}
			}
			// The old objects lose their values first, so none still refers to another when deleted.
			for (int elem: cloud)
				writer.removeValues(elem);
			for (int elem: cloud)
				writer.delete(elem);
			return ObjectId.newId(worker, oldnew.get(obid));
		}

	}




	/**
	 * If the context value is a string, then returns an object with the corresponding name from the telnerio context
	 */
	static class FunGetObject0 extends BuiltInFunction{

		FunGetObject0(){
			super("get-object", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext lc) {
			String s;
			try{
				// A non-string context value fails the cast and is reported as a wrong argument.
				s = (String) getCurrentValue();
			} catch (Exception e) {
				throw new RuntimeException("The context value must be a string (an object full name)");
			}
			BoxWorker worker = lc.getWorker();
			return ObjectId.newId(worker, worker.resolve(s, Entity.ONTOBJECT));
		}

	}

	/**
	 * Returns an object by the 1st argument, which is either an object full name or an object integer identifier
	 */
	static class FunGetObject1 extends BuiltInFunction{

		FunGetObject1(){
			super("get-object", 1, T.STATIC);
		}

		@Override
		public Object call(LocalContext lc) {
			BoxWorker worker = lc.getWorker();
			Object arg = getSingleArg(1);
			if (arg instanceof Integer) {
				int id = (Integer)arg;
				// A numeric id must belong to an existing object; any other entity kind is
				// rejected.
				if (worker.entity(id) != Entity.ONTOBJECT)
					throw new IllegalArgumentException("Object with id " + id + " is not found");
				return ObjectId.newId(worker, id);
			}
			else if (arg instanceof String)
				return ObjectId.newId(worker, worker.resolve((String) arg, Entity.ONTOBJECT));
			else
				throw new IllegalArgumentException("The argument value must be an object full name or an object"
						+ " integer identifier");
		}

	}

	/**
	 * Renames the context entity (within its ontology) or ontology; the 1st argument is the new name.
	 * Returns the context value.
	 */
	static class FunRename1 extends BuiltInFunction{

		FunRename1(){
			super("rename", 1, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext lc) {
			Object cls = getCurrentValue();
			String name = getStringArg(1);
			BoxWorker worker = lc.getWorker();
			if (cls instanceof NamedEntityId) {
				int id = ((NamedEntityId)cls).id();
				// A named entity keeps its ontology: the new name is turned into a full name
				// inside the entity's current ontology. An ontology is renamed to the argument
				// string exactly as given.
				worker.write().rename(id, worker.name(worker.ontology(id), name));
			}
			else if (cls instanceof OntologyId) {
				int id = ((OntologyId)cls).id();
				String old = worker.name(id);
				worker.write().rename(id, name);
				lc.getHandler().replaceMappedOntology(old, name);
			}
			else
				throw new IllegalArgumentException("Only entities or ontology can be renamed");
			return cls;
		}

	}

	/**
	 * Returns the full URI of the entity
	 */
	static class FunName0 extends BuiltInFunction{

		FunName0(){
			super("name", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext lc) {
			Object cls = getCurrentValue();
			BoxWorker worker = lc.getWorker();
			if (cls instanceof EntityId)
				return worker.name(((EntityId)cls).id());
			else
				throw new RuntimeException("The context value must be an entity");
		}

	}

	/**
	 * Returns the URI of the entity without namespace part (and '#')
	 */
	static class FunLocal0 extends BuiltInFunction{

		FunLocal0(){
			super("local", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext lc) {
			Object cls = getCurrentValue();
			BoxWorker worker = lc.getWorker();
			if (cls instanceof NamedEntityId) {
				NamedEntityId n = (NamedEntityId)cls;
				return worker.local(n.id());
			}
			else if (cls instanceof OntologyId) {
				throw new RuntimeException("Ontologies do not have local names");
			}
			else
				throw new RuntimeException("The context value must be a named entity");
		}

	}

	/**
	 * Returns the short URI of the entity (with the prefix of the URI's ontology and ':') like 'dbo:Person'
	 */
	static class FunShort0 extends BuiltInFunction{

		FunShort0(){
			super("short", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext lc) {
			Object cls = getCurrentValue();
			BoxWorker worker = lc.getWorker();
			if (cls instanceof NamedEntityId) {
				NamedEntityId n = (NamedEntityId)cls;
				int ont = worker.ontology(n.id());
				String uri = worker.name(ont);
				String name = worker.local(n.id());
				String prefix = lc.getHandler().getPrefixByURI(uri);
				// An entity whose ontology has no prefix mapping has no short form. The empty
				// prefix gives the bare local name; any other prefix gives "prefix:local".
				if (prefix == null)
					throw new RuntimeException("The short name does not exist for entity "
							+ worker.name(n.id()));
				if (prefix.equals(""))
					return name;
				else
					return prefix + ":" + name;
			}
			else if (cls instanceof OntologyId) {
				throw new RuntimeException("Ontologies do not have short names");
			}
			else
				throw new RuntimeException("The context value must be a named entity");
		}

	}


	/**
	 * <code>-- ontologies/0</code>
	 * <p>
	 * Returns the collection of URIs of all currently stored ontologies and of all mapped ontologies
	 */
	static class FunOntologies0 extends BuiltInFunction{

		FunOntologies0(){
			super("ontologies", 0, T.STATIC);
		}

		@Override
		public Object call(LocalContext lc) {
			BoxWorker worker = lc.getWorker();
			int[] onts = worker.ontologies();
			OntCollection oc = OntCC.newCol();
			// A set, so a URI that is both stored and mapped appears once; the order of the result
			// is not defined.
			HashSet<String> hs = new HashSet<String>();
			Map<String, String> mapping = lc.getHandler().getMapping();
			hs.addAll(mapping.values());
			for (int o: onts) {
				String s = worker.name(o);
				hs.add(s);
			}
			oc.addAllTyped(hs);
			return oc;
		}

	}

	/**
	 * <code>-- prefixes/0</code>
	 * <p>
	 * Returns the collection of all currently stored prefixes, associated with the URI of the
	 * corresponding ontology
	 */
	static class FunPrefixes0 extends BuiltInFunction{

		FunPrefixes0(){
			super("prefixes", 0, T.STATIC);
		}

		@Override
		public Object call(LocalContext lc) {
			lc.getWorker();
			OntCollection oc = OntCC.newCol();
			Map<String, String> mapping = lc.getHandler().getMapping();
			// Each mapping entry becomes a key-value map with keys "prefix" and "name".
			for (String k: mapping.keySet()) {
				oc.addAllTyped(lc.createKeyValueMap(k, mapping.get(k), "prefix", "name"));
			}
			return oc;
		}

	}

	/**
	 * <code>-- prefix/0</code>
	 * <p>
	 * Returns the short prefix of the target ontology; can be used both for URI, and for ontology object
	 */
	static class FunPrefix0 extends BuiltInFunction{

		FunPrefix0(){
			super("prefix", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext lc) {
			Object pfx = getCurrentValue();
			if (pfx instanceof OntologyId) {
				// A string is checked as a URI against the mapping. Values that are neither an
				// ontology nor a string give null.
				return lc.checkMapURI(lc.getWorker().name(((OntologyId)pfx).id()));
			}
			else if (pfx instanceof String)
				return lc.checkMapURI((String)pfx);
			else
				return null;
		}

	}

	/**
	 * <code>-- generate-prefixes/0</code>
	 * <p>
	 * Generates short prefixes for all loaded ontologies & returns the collection of prefixes.
	 */
	static class FunGeneratePrefixes0 extends BuiltInFunction{

		FunGeneratePrefixes0(){
			super("generate-prefixes", 0, T.STATIC);
		}

		@Override
		public Object call(LocalContext lc) {
			BoxWorker worker = lc.getWorker();
			Map<String, String> mapping = lc.getHandler().getMapping();
			// Generated prefixes are added to the live mapping in place, and the existing mapping
			// is passed to the generator. The result lists the prefixes, not the URIs.
			mapping.putAll(NameHelper.generatePrefixes(worker, mapping));
			return OntCC.newCol().addAllTyped(mapping.keySet());
		}

	}

	/**
	 * <code>prefix? uri? -- new-ontology/2</code>
	 * <p>
	 * Creates new ontology with a prefix and given URI; prefix can already exist. Returns the ontology object.
	 */
	static class FunNewOntology2 extends BuiltInFunction{

		FunNewOntology2(){
			super("new-ontology", 2, T.STATIC);
		}

		@Override
		public Object call(LocalContext lc) {
			String prefix = getStringArg(1);
			String uri = getStringArg(2);
			// The empty prefix is allowed. Any other prefix must start with an underscore or a
			// word character, followed by underscores, word characters, digits or hyphens; for
			// example "dbo" or "my-ont" pass, while "-x" fails.
			if (!prefix.equals("") && !LocalContext.checkSyntax(prefix, "[_\\w][_\\d\\w-]*"))
				throw new RuntimeException("Prefix \"" + prefix + "\" has invalid syntax in new-ontology/2");
			// The ontology for the URI is found or created; a null result means neither succeeded.
			OntologyId ont = lc.getOntology(uri);
			if (ont == null)
				throw new RuntimeException("Failed to find/create ontology \"" + uri + "\" in new-ontology/2");
			// An existing prefix is silently remapped to the new URI.
			lc.getHandler().getMapping().put(prefix, uri);
			return ont;
		}

	}

	/**
	 * <code>prefix? uripref? -- prefix/2</code>
	 * <p>
	 * Creates new prefix for the ontology with given prefix or URI 'uripref'; prefix can already exist.
	 * Returns the named ontology.
	 */
	static class FunPrefix2 extends BuiltInFunction{

		FunPrefix2(){
			super("prefix", 2, T.STATIC);
		}

		@Override
		public Object call(LocalContext lc) {
			String prefix = getStringArg(1);
			if (!prefix.equals("") && !LocalContext.checkSyntax(prefix, "[_\\w][_\\d\\w-]*"))
				throw new RuntimeException("Prefix \"" + prefix + "\" has invalid syntax in prefix/2");
			String uripref = getStringArg(2);
			// uripref is first tried as a known prefix. Only if it is not one is it checked as a
			// mapped URI and used directly.
			String uri = lc.getHandler().getMapping().get(uripref);
			if (uri == null && lc.checkMapURI(uripref) != null)
				uri = uripref;
			if (uri == null)
				throw new RuntimeException("Ontology with prefix/uri \"" + uripref + "\" not found in prefix/2");
			// Adds or overwrites the mapping, so one ontology may be reachable under several
			// prefixes.
			lc.getHandler().getMapping().put(prefix, uri);
			return lc.getOntology(uri);
		}

	}

	/**
	 * <code>ontology/0</code>
	 * <p>
	 * Returns the ontology of the current value, which must be a named entity
	 */
	static class FunOntology0 extends BuiltInFunction{

		FunOntology0(){
			super("ontology", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext lc) {
			Object cls = getCurrentValue();
			BoxWorker worker = lc.getWorker();
			if (cls instanceof NamedEntityId) {
				int id = ((NamedEntityId)cls).id();
				return OntologyId.newId(worker.ontology(id));
			}
			else
				throw new IllegalArgumentException("The context value (" + cls + ") is not a named entity");
		}

	}

	/**
	 * Target ontology is given by the context value;
	 * creates a new class with the name given by the 1st argument and returns this class.
	 */
	static class FunNewClass1 extends BuiltInFunction{

		FunNewClass1(){
			super("new-class", 1, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext lc) {
			OntologyId ont = getOntology(lc, getCurrentValue());
			BoxWorker worker = lc.getWorker();
			String name = getStringArg(1);
			// The class name is made into a full name inside the ontology given by the context
			// value.
			return ClassId.newId(worker.write().newClass(worker.name(ont.id(), name)));
		}

	}

	/**
	 * The 1st argument is the name of the new object. So if the 1st argument is a string, it must be an
	 * telnerio URI of the new object. If it is an Ontology value, creates a new anonymous object in the given
	 * ontology and returns the corresponding value
	 *
	 */
	static class FunNewObject1 extends BuiltInFunction{

		FunNewObject1(){
			super("new-object", 1, T.STATIC);
		}

		@Override
		public Object call(LocalContext lc) {
			Object ont = getSingleArg(1);
			String name = null;
			// A non-empty string is split as a qualified name. Without a prefix the whole string
			// names the ontology and the object gets a generated name. With a prefix, the prefix
			// names the ontology and the local part becomes the object name.
			if (ont instanceof String && !ont.equals("")) {
				String qn = (String)ont;
				String[] nm = Helper.getQName(qn, "new-object/1");
				if (nm[0] == null)
					ont = nm[1];
				else {
					ont = nm[0];
					name = nm[1];
				}
			}
			// A plain integer cannot identify an ontology here and is rejected before the lookup.
			if (ont instanceof Integer)
				throw new RuntimeException("The 1st argument must be either string "
						+ "or ontology datatype value");
			Integer oid = Helper.getOntologyByAll(lc, ont).id();
			BoxWorker worker = lc.getWorker();
			if (name == null)
				name = worker.write().newName(oid);
			else
				name = worker.name(oid) + '#' + name;
			int id = worker.write().newObject(name);
			return ObjectId.newId(worker, id);
		}

	}

	/**
	 * obj/0 creates a lightweight object, the same kind used for temporary maps such as prefixes/0
	 * entries.
	 */
	static class FunObj0 extends BuiltInFunction{

		FunObj0(){
			super("obj", 0, T.STATIC);
		}

		@Override
		public Object call(LocalContext lc) {
			BoxWorker worker = lc.getWorker();
			return ObjectId.newId(worker, worker.write().newLWObject());
		}

	}

	/**
	 * The context value is the ontology of the new property, the 1st argument is its local name,
	 * like 'son', the 2nd and 3rd arguments are the domain and range classes. Creates new object
	 * property in the given ontology, and returns the quoted expression for it with the corresponding prefix.
	 */
	static class FunNewOprop3 extends BuiltInFunction{

		FunNewOprop3(){
			super("new-oprop", 3, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			OntologyId ont = getOntology(konto, getCurrentValue());
			String name = getStringArg(1);
			int domain = getCurClass(getSingleArg(2), konto);
			int range = getCurClass(getSingleArg(3), konto);
			BoxWorker worker = konto.getWorker();
			BoxWriter writer = worker.write();
			int op = writer.newOProperty(worker.name(ont.id(), name));
			writer.setDomain(op, domain);
			writer.setRange(op, range);
			// The minimal cardinality annotation starts at 0; min-card/0 reads it back.
			writer.annotate(op, "http://telnerio.org/#mincard", String.valueOf(0));
			return createQuotedProperty(konto, op);
		}
	}

	/**
	 * The context value is the ontology of the new property, the 1st argument is its local name,
	 * like 'age', the 2nd argument is the domain class and the 3rd argument is the range type.
	 * Creates new datatype property in the given ontology, and returns it.
	 */
	static class FunNewTprop3 extends BuiltInFunction{

		FunNewTprop3(){
			super("new-tprop", 3, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			OntologyId ont = getOntology(konto, getCurrentValue());
			String name = getStringArg(1);
			Object dd = getSingleArg(2);
			if (!(dd instanceof ClassId))
				throw new RuntimeException("Invalid domain (2nd argument)");
			int domain = ((ClassId)dd).id();
			Object rr = getSingleArg(3);
			if (!(rr instanceof TypeId))
				throw new RuntimeException("Invalid range (3rd argument)");
			int range = ((TypeId)rr).id();
			BoxWorker worker = konto.getWorker();
			BoxWriter writer = worker.write();
			int tp = writer.newTProperty(worker.name(ont.id(), name));
			writer.setDomain(tp, domain);
			writer.setRange(tp, range);
			// Same minimal cardinality default as for object properties.
			writer.annotate(tp, "http://telnerio.org/#mincard", String.valueOf(0));
			return TPropertyId.newId(tp);
		}
	}

	/**
	 * The context value is an object, the 1st argument is a class. The object gets this class
	 * and the context object is returned.
	 */
	static class FunAddObjectClass1 extends BuiltInFunction {

		FunAddObjectClass1(){
			super("add-object-class", 1, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			Object oo = getCurrentValue();
			Object oc = getSingleArg(1);
			if (!(oc instanceof ClassId))
				throw new RuntimeException("The 1st argument must be a class value in add-object-class/1");
			BoxWorker worker = konto.getWorker();
			if (oo instanceof ObjectId) {
				worker.write().addObjectClass(((ObjectId) oo).id(), ((ClassId) oc).id());
			}
			else {
				throw new RuntimeException("Context object not found in add-object-class/1");
			}
			return oo;
		}

	}

	/**
	 * The context value is an object, the 1st argument is a property and the 2nd argument can be
	 * a single value or a collection. Then all values are added to the collection of values of the
	 * property for a given object.
	 */
	static class FunAddValues2 extends BuiltInFunction {

		FunAddValues2(){
			super("add-values", 2, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			Object obj = getCurrentValue();
			Object prop = getSingleArg(1);
			// Read as a whole rather than as a single value, so a collection argument adds all its
			// elements; wrapInCol turns a single value into a one-element collection.
			Object vals = getArg(2); // <<<-- not single; since collections
			BoxWorker worker = konto.getWorker();
			BoxWriter w = worker.write();
			OntCollection ovals = Helper.wrapInCol(vals);
			if (obj instanceof ObjectId) {
				int oid = ((ObjectId) obj).id();
				if (prop instanceof OPropertyId) {
					int oprop = ((OPropertyId) prop).id();
					if (ovals.isDataCol())
						throw new RuntimeException("The attempt to assign the oproperty "
								+ worker.name(oprop) + " a non-object value");
					for (Object o: ovals) {
						int vid = ((ObjectId)o).id();
						w.addObject(oid, oprop, vid);
					}
				}
				else
				if (prop instanceof TPropertyId) {
					int tprop = ((TPropertyId) prop).id();
					if (ovals.isObjCol())
						throw new RuntimeException("The attempt to assign the tproperty "
								+ worker.name(tprop) + " a non-object value");
					// Prerecognition of the need for data normalisation
					boolean isDate = false;
					Integer t = worker.range(tprop);
					if (t != null
							&& worker.name(t).equals("http://telnerio.org/#date"))
						isDate = true;
					for (Object o: ovals) {
						String s = o.toString();
						// One-element out buffer required by getNormalizedDate; its content is not
						// used here.
						String[] dummyStr = new String[1];
						if (isDate) {
							Date d = konto.getNormalizedDate(s, dummyStr);
							if (d == null) {
								throw new LocalContext.InvalidDateException(s);
							}
							s = DateHelper.format(d);
						}
						w.addString(oid, tprop, s);
					}
				}
				else {
					throw new RuntimeException("Property not found in the 1st argument ");
				}
			}
			else
				throw new RuntimeException("The attempt to apply add-values/2 "
						+ "to a non-object context element");
			return obj;
		}

	}

	/**
	 * The context value is an object, the 1st argument is a property (or a property name) and the 2nd
	 * argument can be a single value or a collection. Then the old values of the property for a given
	 * object are replaced by these values.
	 */
	static class FunSetValues2 extends BuiltInFunction {

		FunSetValues2(){
			super("set-values", 2, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			Object obj = getCurrentValue();
			Object prop = getSingleArg(1);
			Object vals = getArg(2); // <<<-- not single; since collections
			BoxWorker worker = konto.getWorker();
			BoxWriter w = worker.write();
			OntCollection ovals = Helper.wrapInCol(vals);
			if (obj instanceof ObjectId) {
				int oid = ((ObjectId) obj).id();
				// A string property name is resolved to a full name first. If no entity exists
				// under that name, a setter registered for the name is looked for. When one is
				// found, it receives the object and the whole value collection instead of a direct
				// write, and the function returns at once.
				if (prop instanceof String) {
					String name = (String)prop;
					String s = Helper.getFullByName(konto, name, "set-values/2");
					Integer id = worker.id(s);
					if (id == null) {
						String[] nm = Helper.getQName(name, "add-values/2");
						if (nm[1] == null || nm[1].equals(""))
							throw new RuntimeException("Wrong name in add-values/2");
						String uri = konto.getHandler().getUriByPrefix(nm[0], "add-values/2");
						int fnum = konto.getLE().getSetter(konto, uri, name);
						// fnum of -1 means no setter exists; prop then stays a string and ends in
						// the "Property not found" error below.
						if (fnum != -1) {
							konto.getInterp().calcSGetter((ObjectId)obj,ovals,fnum);
							return obj;
						}
					}
					else {
						// An existing entity is accepted only as an object or datatype property.
						// Other entity kinds raise an error that names the kind found.
						if (worker.entity(id) == Entity.OPROPERTY)
							prop = OPropertyId.newId(id);
						else if (worker.entity(id) == Entity.TPROPERTY)
							prop = TPropertyId.newId(id);
						else
							throw new RuntimeException("Property not found in 1st argument ("
									+ worker.entity(id) + ")");
					}
				}
				if (prop instanceof OPropertyId) {
					int oprop = ((OPropertyId) prop).id();
					// The kind of the value collection is checked before the old values are
					// removed, so a mismatched collection leaves the property unchanged.
					if (ovals.isDataCol())
						throw new RuntimeException("The attempt to assign the oproperty "
								+ worker.name(oprop) + " a non-object value");
					// set-values replaces the property's values: all old values go first, then the
					// new ones are added in collection order.
					w.removeValues(oid, oprop);
					for (Object o: ovals) {
						int vid = ((ObjectId)o).id();
						w.addObject(oid, oprop, vid);
					}
				}
				else
				if (prop instanceof TPropertyId) {
					int tprop = ((TPropertyId) prop).id();
					if (ovals.isObjCol())
						throw new RuntimeException("The attempt to assign the tproperty "
								+ worker.name(tprop) + " a non-object value");
					// Prerecognition of the need for data normalisation
					boolean isDate = false;
					Integer t = worker.range(tprop);
					if (t != null
							&& worker.name(t).equals("http://telnerio.org/#date"))
						isDate = true;
					w.removeValues(oid, tprop);
					for (Object o: ovals) {
						String s = o.toString();
						String[] dummyStr = new String[1];
						if (isDate) {
							Date d = konto.getNormalizedDate(s, dummyStr);
							if (d == null) {
								throw new LocalContext.InvalidDateException(s);
							}
							s = DateHelper.format(d);
						}
						w.addString(oid, tprop, s);
					}
				}
				else {
					throw new RuntimeException("Property not found in the 1st argument ");
				}
			}
			else
				throw new RuntimeException("The attempt to apply add-values/2 "
						+ "to a non-object context element");
			return obj;
		}

	}

	/**
	 * The context value is an object, the 1st argument is a property and the 2nd argument can be
	 * a single value or a collection, and the 3rd argument is an integer specifying the position where to insert
	 * values. Then all values are added to the collection of values of the property for a given object.
	 */
	static class FunAddValues3 extends BuiltInFunction {

		FunAddValues3(){
			super("add-values", 3, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			Object obj = getCurrentValue();
			Object prop = getSingleArg(1);
			Object vals = getArg(2); // <<<-- not single; since collections
			// The 3rd argument is the insert position in the property's value list.
			int idx = getIntegerArg(3);
			BoxWorker worker = konto.getWorker();
			BoxWriter w = worker.write();
			OntCollection ovals = Helper.wrapInCol(vals);
			if (obj instanceof ObjectId) {
				int oid = ((ObjectId) obj).id();
				if (prop instanceof OPropertyId) {
					int oprop = ((OPropertyId) prop).id();
					if (ovals.isDataCol())
						throw new RuntimeException("The attempt to assign the oproperty "
								+ worker.name(oprop) + " a non-object value");
					for (Object o: ovals) {
						int vid = ((ObjectId)o).id();
						w.addObject(oid, oprop, idx, vid);
						idx++;
					}
				}
				else
				if (prop instanceof TPropertyId) {
					int tprop = ((TPropertyId) prop).id();
					if (ovals.isObjCol())
						throw new RuntimeException("The attempt to assign the tproperty "
								+ worker.name(tprop) + " a non-object value");
					// Prerecognition of the need for data normalisation
					boolean isDate = false;
					Integer t = worker.range(tprop);
					if (t != null
							&& worker.name(t).equals("http://telnerio.org/#date"))
						isDate = true;
					for (Object o: ovals) {
						String s = o.toString();
						String[] dummyStr = new String[1];
						if (isDate) {
							Date d = konto.getNormalizedDate(s, dummyStr);
							if (d == null) {
								throw new LocalContext.InvalidDateException(s);
							}
							s = DateHelper.format(d);
						}
						w.addString(oid, tprop, idx, s);
						// The insert position advances after each value so datatype values keep
						// their collection order. Example: inserting [x, y] at 2 puts x at 2 and y
						// at 3.
						idx++;
					}
				}
				else {
					throw new RuntimeException("Property not found in the 1st argument ");
				}
			}
			else
				throw new RuntimeException("The attempt to apply add-values/2 "
						+ "to a non-object context element");
			return obj;
		}

	}

	/**
	 * Assumes, that both the context value and the 1st argument are classes. The 1st argument class is
	 * added as a subclass of the context class and the context class is returned
	 */
	static class FunAddSubclass1 extends BuiltInFunction {

		FunAddSubclass1(){
			super("add-subclass", 1, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			Object sup = getCurrentValue();
			Object sub = getSingleArg(1);
			if (!(sup instanceof ClassId))
				throw new RuntimeException("The context value must be a class in add-subclass/1");
			if (!(sub instanceof ClassId))
				throw new RuntimeException("The 1st argument must be a class in add-subclass/1");
			BoxWorker worker = konto.getWorker();
			worker.write().addSubclass(((ClassId)sup).id(), ((ClassId)sub).id());
			return sup;
		}

	}

	/**
	 * Assumes, that both the context value and the 1st argument are classes. The inclusion of the
	 * 1st argument class into the context class is removed. The context class is returned
	 */
	static class FunRemoveSubclass1 extends BuiltInFunction {

		FunRemoveSubclass1(){
			super("remove-subclass", 1, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			Object sup = getCurrentValue();
			Object sub = getSingleArg(1);
			if (!(sup instanceof ClassId))
				throw new RuntimeException("The context value must be a class in add-subclass/1");
			if (!(sub instanceof ClassId))
				throw new RuntimeException("The 1st argument must be a class in add-subclass/1");
			BoxWorker worker = konto.getWorker();
			worker.write().removeSubclass(((ClassId)sup).id(), ((ClassId)sub).id());
			return sup;
		}

	}
	/**
	 * The context value is an object, the 1st argument is a property, the 2nd argument is a closure
	 * condition. Then all values of the given property satisfying the condition are removed from
	 * the property collection of a given object.
	 */
	static class FunRemoveValues2 extends BuiltInFunction {

		FunRemoveValues2(){
			super("remove-values", 2, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			Object obj = getCurrentValue();
			Object prop = getSingleArg(1);
			Object cond = getSingleArg(2); // <<<-- the condition must be unevaluated
			BoxWorker worker = konto.getWorker();
			BoxWriter w = worker.write();
			if (obj instanceof ObjectId) {
				int oid = ((ObjectId) obj).id();
				if (!(cond instanceof Token))
					throw new RuntimeException("The condition not found in the 2nd argument ");
				Token tcd = (Token) cond;
				if (tcd.getType() != TokenType.CLOSURE)
					throw new RuntimeException("The closure not found in the 2nd argument ");
				// The closure carries its own context array; slot 0 is set to the context object
				// so the condition can refer to it. The environment is pushed before any
				// evaluation and popped after both passes.
				Object[] argsargs = (Object[])tcd.getObj();
				argsargs[0] = getCurrentValue();
				@SuppressWarnings("unchecked")
				HashMap<String, Integer> varsinargs
					= (HashMap<String, Integer>)tcd.getSub(0).getInfo();
				konto.getVars().pushEnv(argsargs, varsinargs);
				try {
				if (prop instanceof OPropertyId) {
					int oprop = ((OPropertyId) prop).id();
					int[] vals = worker.objects(oid, oprop);
					Object prev = OntCC.newCol();
					int j = 0;
					// The first pass only evaluates the condition and overwrites each slot with a
					// mark (1 remove, 0 keep) after its value is read. Nothing is removed until
					// every value has been tested, so the index and previous value seen by the
					// condition always match the unchanged collection.
					for (int i = 0; i < vals.length; i++) {
						ObjectId o = ObjectId.newId(worker,vals[i]);
						// Evaluates the condition with the index and the previous value
						Object res = konto.getInterp().eval(o, tcd, i, prev);
						if (Interp.isFalse(res)) {
							vals[i] = 0; // 0 - not to remove
						}
						else {
							vals[i] = 1; // 1 - to remove
						}
						prev = o;
					}
					// Removal runs from the last index down so that removing one value never
					// shifts the positions of values still waiting to be removed. Example: values
					// [a, b, c] marked [1, 0, 1] lose index 2 first and then index 0, leaving [b].
					for (int i = vals.length-1; i >= 0; i--) {
						if (vals[i] == 1) { // 1 - to delete
							w.removeValue(oid, oprop, i);
						}
					}
				}
				else
				if (prop instanceof TPropertyId) {
					int tprop = ((TPropertyId) prop).id();
					String[] vals = worker.strings(oid, tprop);
					Object prev = OntCC.newCol();
					int j = 0;
					// Same two-pass scheme for datatype values: null marks a value to keep, the
					// empty string marks one to remove. Only the null test matters in the second
					// loop, so any non-null mark means removal.
					for (int i = 0; i < vals.length; i++) {
						String s = vals[i];
						// Evaluates the condition with the index and the previous value
						Object res = konto.getInterp().eval(s, tcd, i, prev);
						if (Interp.isFalse(res)) {
							vals[i] = null; // null - not to remove
						}
						else {
							vals[i] = ""; // "" - to remove
						}
						prev = s;
					}
					for (int i = vals.length-1; i >= 0; i--) {
						if (vals[i] != null) { // "" - to delete
							w.removeValue(oid, tprop, i);
						}
					}
				}
				else {
					throw new RuntimeException("Property not found in the 1st argument ");
				}
				} finally {
					konto.getVars().popEnv();
				}
			}
			else
				throw new RuntimeException("The attempt to apply add-values/2 "
						+ "to a non-object context element");
			return obj;
		}

	}

	/**
	 * The context value is an object, the 1st argument is a property. Then all values
	 * of the given property are removed from the property collection of a given object.
	 */
	static class FunRemoveValues1 extends BuiltInFunction {

		FunRemoveValues1(){
			super("remove-values", 1, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			Object obj = getCurrentValue();
			Object prop = getSingleArg(1);
			BoxWorker worker = konto.getWorker();
			BoxWriter w = worker.write();
			if (obj instanceof ObjectId) {
				int oid = ((ObjectId) obj).id();
				if (prop instanceof OPropertyId) {
					int oprop = ((OPropertyId) prop).id();
					w.removeValues(oid, oprop);
				}
				else
				if (prop instanceof TPropertyId) {
					int tprop = ((TPropertyId) prop).id();
					w.removeValues(oid, tprop);
				}
				else {
					throw new RuntimeException("Property not found in the 1st argument ");
				}
			}
			else
				throw new RuntimeException("The attempt to apply add-values/2 "
						+ "to a non-object context element");
			return obj;
		}

	}

	/**
	 * The context value is an object. Then all property values for a given object are removed.
	 */
	static class FunRemoveValues0 extends BuiltInFunction {

		FunRemoveValues0(){
			super("remove-values", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			Object obj = getCurrentValue();
			BoxWorker worker = konto.getWorker();
			BoxWriter w = worker.write();
			if (obj instanceof ObjectId) {
				int oid = ((ObjectId) obj).id();
				w.removeValues(oid);
			}
			else
				throw new RuntimeException("The attempt to apply add-values/2 "
						+ "to a non-object context element");
			return obj;
		}

	}

	/**
	 * The context value is an object, the 1st argument is a property, the 2nd argument is a closure
	 * condition and the 3rd argument is a closure evaluated into the new values. Each property value
	 * satisfying the condition is replaced by the corresponding new values.
	 *
	 * The context value is returned
	 */
	static class FunReplaceValues3 extends BuiltInFunction {

		FunReplaceValues3(){
			super("replace-values", 3, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			Object obj = getCurrentValue();
			Object prop = getSingleArg(1);
			Object cond = getSingleArg(2); // <<<-- the condition must be unevaluated
			Object newvl = getSingleArg(3); // <<<-- the new value expression must be unevaluated
			BoxWorker worker = konto.getWorker();
			BoxWriter w = worker.write();
			if (obj instanceof ObjectId) {
				int oid = ((ObjectId) obj).id();
				if (!(cond instanceof Token))
					throw new RuntimeException("The condition not found in the 2nd argument ");
				if (!(newvl instanceof Token))
					throw new RuntimeException("The new value expression not found in the 3rd argument ");
				Token tcd = (Token) cond;
				if (tcd.getType() != TokenType.CLOSURE)
					throw new RuntimeException("The closure not found in the 2nd argument ");
				Token newval = (Token) newvl;
				if (newval.getType() != TokenType.CLOSURE)
					throw new RuntimeException("The closure not found in the 3rd argument ");
				Object[] condcontext = (Object[])tcd.getObj();
				condcontext[0] = getCurrentValue();
				@SuppressWarnings("unchecked")
				HashMap<String, Integer> varsincond
					= (HashMap<String, Integer>)tcd.getSub(0).getInfo();
				Object[] newvalcontext = (Object[])newval.getObj();
				@SuppressWarnings("unchecked")
				HashMap<String, Integer> varsinnewval
					= (HashMap<String, Integer>)newval.getSub(0).getInfo();
				// The condition environment stays pushed for the whole loop. The new-value closure
				// gets its own environment pushed and popped around each single evaluation, so the
				// two closures' variables do not mix.
				konto.getVars().pushEnv(condcontext, varsincond);
				try {
				if (prop instanceof OPropertyId) {
					int oprop = ((OPropertyId) prop).id();
					int[] vals = worker.objects(oid, oprop);
					OntCollection[] rslts = new OntCollection[vals.length];
					Object prev = OntCC.newCol();
					int j = 0;
					for (int i = 0; i < vals.length; i++) {
						ObjectId o = ObjectId.newId(worker,vals[i]);
						// Evaluates the condition with the index and the previous value
						Object res = konto.getInterp().eval(o, tcd, i, prev);
						if (Interp.isFalse(res)) {
							rslts[i] = null; // null - not to replace
						}
						else {
							konto.getVars().pushEnv(newvalcontext, varsinnewval);
							// Slot 0 of the new-value closure's context carries the value being
							// replaced, so the new-value expression can refer to it.
							newvalcontext[0] = o;
							rslts[i] = Helper.wrapInCol(konto.getInterp().eval(o, newval, i, prev));
							konto.getVars().popEnv();
						}
						prev = o;
					}
					// Replacement runs from the last index down. Each removed value is replaced in
					// place by its new values, so inserting several values at i shifts only
					// positions above i, and those are already done. Example: values [a, b, c]
					// with b matching and new values [x, y] give remove at 1, x at 1, y at 2, so
					// the result is [a, x, y, c]. An empty result just deletes the matching value.
					for (int i = vals.length-1; i >= 0; i--) {
						if (rslts[i] != null) { // non-null value means 'replace'
							w.removeValue(oid, oprop, i);
							j = i;
							// The check runs only for values being replaced, after the old value
							// is already removed. A non-object result therefore aborts with
							// earlier replacements (higher indices) already written.
							if (rslts[i].isDataCol())
								throw new RuntimeException("Invalid new values "
										+ "(data values instead of objects) ");
							for (Object ooo: rslts[i]) {
								w.addObject(oid, oprop, j, ((ObjectId)ooo).id());
								j++;
							}
						}
					}
				}
				else
				if (prop instanceof TPropertyId) {
					int tprop = ((TPropertyId) prop).id();
					// Stored strings are converted to values typed by the property's range, so the
					// condition and new-value closures see typed values rather than raw strings.
					// New values are written back through toString.
					OntCollection vals = konto.typedCollection(
							Arrays.asList(worker.strings(oid, tprop)), (TPropertyId)prop);
					OntCollection[] rslts = new OntCollection[vals.size()];
					Object prev = OntCC.newCol();
					int j = 0;
					for (int i = 0; i < vals.size(); i++) {
						Object s = vals.get(i);
						// Evaluates the condition with the index and the previous value
						Object res = konto.getInterp().eval(s, tcd, i, prev);
						if (Interp.isFalse(res)) {
							rslts[i] = null; // null - not to replace
						}
						else {
							konto.getVars().pushEnv(newvalcontext, varsinnewval);
							newvalcontext[0] = s;
							OntCollection oc = Helper.wrapInCol(
									konto.getInterp().eval(s, newval, i, prev));
							OntCC.newCol();
							rslts[i] = oc;
							konto.getVars().popEnv();
						}
						prev = s;
					}
					for (int i = vals.size()-1; i >= 0; i--) {
						if (rslts[i] != null) { // non-null value means 'replace'
							w.removeValue(oid, tprop, i);
							j = i;
							if (rslts[i].isObjCol())
								throw new RuntimeException("Invalid new values "
										+ "(data values instead of objects) ");
							for (Object oo: rslts[i]) {
								w.addString(oid, tprop, j, oo.toString());
								j++;
							}
						}
					}
				}
				else {
					throw new RuntimeException("Property not found in the 1st argument ");
				}
				} finally {
					konto.getVars().popEnv();
				}
			}
			else
				throw new RuntimeException("The attempt to apply add-values/2 "
						+ "to a non-object context element");
			return obj;
		}

	}

	/**
	 * The context element in this case must be an object expression. This function removes an object
	 * from a given class, like %test:Rossija. Returns the object itself
	 */
	static class FunRemoveObjectClass1 extends BuiltInFunction {

		FunRemoveObjectClass1(){
			super("remove-object-class", 1, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			Object obj = getCurrentValue();
			// The object is removed from the class through the local context.
			int cl = getCurClass(getSingleArg(1), konto);
			if (!(obj instanceof ObjectId))
				throw new RuntimeException("The context value must be an object in remove-object-class/1");
			int oi = ((ObjectId)obj).id();
			konto.objectRemoveFromClass(cl, oi);
			return obj;
		}

	}

	/**
	 * Turns an object value or a quoted entity into an entity id. An asterisk gives an ontology,
	 * an object name gives an object, a class name gives a class. Property names are accepted only
	 * when includeProps is true; every other token type is an error.
	 */
	static int extractStructureEntity(LocalContext konto, Object cx, boolean includeProps) {
		if (cx instanceof ObjectId)
			return ((ObjectId)cx).id();
		Token tk = getQuotedEntity(cx);
		TokenType type = tk.getType();
		if (type == TokenType.ASTERISK)
			return getOntology(konto, cx).id();
		else if (type == TokenType.OBJ_NAME)
			return getEntity(konto, tk);
		else if (type == TokenType.CLASS_NAME)
			return getCurClass(cx, konto);
		else if (includeProps && type == TokenType.PROP_NAME)
			return getEntity(konto, tk);
		else
			throw new RuntimeException("The context value must be either a quoted or object expression ("
				+ type + ')');
	}

	/**
	 * Returns the collection of object properties of the context class to the data stack;
	 * actually, the context value may also contain the object or ontology instead of a class
	 */
	static class FunOProps0 extends BuiltInFunction {

		FunOProps0(){
			super("oprops", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			Object cx = getCurrentValue();
			BoxWorker worker = konto.getWorker();
			int eid;
			if (cx instanceof ClassId)
				eid = ((ClassId) cx).id();
			else if (cx instanceof OntologyId)
				eid = ((OntologyId) cx).id();
			else if (cx instanceof ObjectId)
				eid = ((ObjectId) cx).id();
			else
				throw new RuntimeException("The context value for oprops/0 must be "
						+ "either ontology, class or object value");
			// Class, ontology and object ids all go to the same lookup; the kind of the context
			// value only decides which id is used.
			int oprops[] = worker.oprops(eid);
			OntCollection res = OntCC.newCol();
			for (int p: oprops)
				res.addAllTyped(OPropertyId.newId(p));
			return res;
		}

	}

	/**
	 * Returns the collection of datatype properties of the context class to the data stack;
	 * actually, the context value may also contain the object or ontology instead of a class
	 */
	static class FunTProps0 extends BuiltInFunction {

		FunTProps0(){
			super("tprops", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			Object cx = getCurrentValue();
			BoxWorker worker = konto.getWorker();
			int eid;
			if (cx instanceof ClassId)
				eid = ((ClassId) cx).id();
			else if (cx instanceof OntologyId)
				eid = ((OntologyId) cx).id();
			else if (cx instanceof ObjectId)
				eid = ((ObjectId) cx).id();
			else
				throw new RuntimeException("The context value for oprops/0 must be "
						+ "either ontology, class or object value");
			int tprops[] = worker.tprops(eid);
			OntCollection res = OntCC.newCol();
			for (int p: tprops)
				res.addAllTyped(TPropertyId.newId(p));
			return res;
		}

	}

	/**
	 * Finds all classes of the context object
	 */
	static class FunClasses0 extends BuiltInFunction {

		FunClasses0(){
			super("classes", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			Object cx = getCurrentValue();
			int eid;
			if (cx instanceof ClassId)
				eid = ((ClassId) cx).id();
			else if (cx instanceof OntologyId)
				eid = ((OntologyId) cx).id();
			else if (cx instanceof ObjectId)
				eid = ((ObjectId) cx).id();
			else
				throw new RuntimeException("The context value of classes/0 must be "
						+ "either a class, ontology, or object value");
			int[] classes = konto.getWorker().classes(eid);
			OntCollection res = OntCC.newCol();
			for (int c: classes)
				res.addAllTyped(ClassId.newId(c));
			return res;
		}
	}


	/**
	 * Returns the collection of direct subclasses of the context class
	 */
	static class FunGetDirectSubClasses0 extends BuiltInFunction {

		FunGetDirectSubClasses0(){
			super("subclasses-direct", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			// The context value is a class; the subclasses come back as quoted class
			// tokens.
			int cls = getCurClass(getCurrentValue(), konto);
			OntCollection res = OntCC.newCol();
			for (int c: konto.getWorker().subclassesDirect(cls))
				res.addAllTyped(createQuotedClass(konto, c));
			return res;
		}

	}

	/**
	 * Returns the collection of all subclasses of the context class
	 */
	static class FunSubClasses0 extends BuiltInFunction {

		FunSubClasses0(){
			super("subclasses", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			int cls = getCurClass(getCurrentValue(), konto);
			OntCollection res = OntCC.newCol();
			for (int i: konto.getWorker().subclasses(cls))
				res.addAllTyped(createQuotedClass(konto, i));
			return res;
		}

	}

	/**
	 * Returns the collection of direct objects of the context class
	 */
	static class FunObjectsDirect0 extends BuiltInFunction {

		FunObjectsDirect0(){
			super("objects-direct", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			int cls = getCurClass(getCurrentValue(), konto);
			OntCollection res = OntCC.newCol();
			BoxWorker worker = konto.getWorker();
			res.addObjects(worker, worker.objectsDirect(cls));
			return res;
		}

	}

	/**
	 * Returns the collection of all direct classes of the context object
	 */
	static class FunClassesDirect0 extends BuiltInFunction {

		FunClassesDirect0(){
			super("classes-direct", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			Object cx = getCurrentValue();
			int eid;
			if (cx instanceof ClassId)
				eid = ((ClassId) cx).id();
			else if (cx instanceof OntologyId)
				eid = ((OntologyId) cx).id();
			else if (cx instanceof ObjectId)
				eid = ((ObjectId) cx).id();
			else
				throw new RuntimeException("The context value of classes-direct/0 must be "
						+ "either a class, ontology, or object value");
			int[] classes = konto.getWorker().classesDirect(eid);
			OntCollection res = OntCC.newCol();
			for (int c: classes)
				res.addAllTyped(ClassId.newId(c));
			return res;
		}

	}

	/**
	 * Returns the collection of direct object properties of the context class
	 */
	static class FunOpropsDirect0 extends BuiltInFunction {

		FunOpropsDirect0(){
			super("oprops-direct", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			int cls = getCurClass(getCurrentValue(), konto);
			OntCollection res = OntCC.newCol();
			for (int op: konto.getWorker().opropsDirect(cls))
				res.addAllTyped(createQuotedProperty(konto, op));
			return res;
		}

	}

	/**
	 * Returns the collection of direct datatype properties of the context class
	 */
	static class FunTpropsDirect0 extends BuiltInFunction {

		FunTpropsDirect0(){
			super("tprops-direct", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			int cls = getCurClass(getCurrentValue(), konto);
			OntCollection res = OntCC.newCol();
			for (int p: konto.getWorker().tpropsDirect(cls))
				res.addAllTyped(createQuotedProperty(konto, p));
			return res;
		}

	}

	/**
	 * Whether the context class is subclass of the 1st argument
	 */
	static class FunSubclassOf1 extends BuiltInFunction {

		FunSubclassOf1(){
			super("subclassof", 1, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			int cls1 = getCurClass(getCurrentValue(), konto);
			int cls2 = getCurClass(getSingleArg(1), konto);
			// Filter form: the context value itself is returned when its class is a subclass of
			// the argument class, and null otherwise.
			if (RHelper.isSubclassOf(konto.getWorker(), cls1, cls2))
				return getCurrentValue();
			else
				return null;
		}

	}

	/**
	 * Deletes target entity (of any kind supported in telnerio) and returns 'true' after deletion.
	 *
	 * In case of ontologies, this handler also removes the prefix in mapping, which maps to the deleted
	 * ontology
	 */
	static class FunDelete0 extends BuiltInFunction {

		FunDelete0(){
			super("delete", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			Object cx = getCurrentValue();
			if (!(cx instanceof EntityId))
				throw new RuntimeException("The context value of delete must be an entity");
			int id = ((EntityId)cx).id();
			BoxWorker worker = konto.getWorker();
			if (worker.entity(id) == Entity.ONTOLOGY) {
				// The prefix is looked up from the ontology name before the delete call. When none
				// is found, the mapping stays as it is.
				String prefix = konto.getHandler().getPrefixByURI(worker.name(id));
				worker.write().delete(id);
				konto.getHandler().getMapping().remove(prefix);
			}
			else
				worker.write().delete(id);
			return true;
		}

	}

	/**
	 * Returns the domain class of the context property
	 */
	static class FunDomain0 extends BuiltInFunction {

		FunDomain0(){
			super("domain", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			// The property is tried as a datatype property first, then as an object property;
			// anything else is an error. A property without a domain gives null.
			Integer prop = Helper.checkEntity(getCurrentValue(), Entity.TPROPERTY);
			if (prop == null) {
				prop = Helper.checkEntity(getCurrentValue(), Entity.OPROPERTY);
				if (prop == null) {
					throw new RuntimeException("The context value must be a property entity in domain/0");
				}
			}
			Integer dom = konto.getWorker().domain(prop);
			if (dom != null)
				return ClassId.newId(dom);
			else
				return null;
		}

	}

	/**
	 * Returns the range of the context property: a class for object properties, a type for datatype ones
	 */
	static class FunRange0 extends BuiltInFunction {

		FunRange0(){
			super("range", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			// An object property's range becomes a class value, a datatype property's range a type
			// value. A missing range gives null.
			Integer prop = Helper.checkEntity(getCurrentValue(), Entity.TPROPERTY);
			if (prop == null) {
				prop = Helper.checkEntity(getCurrentValue(), Entity.OPROPERTY);
				if (prop == null) {
					throw new RuntimeException("The context value must be a property entity in domain/0");
				}
				else {
					Integer range = konto.getWorker().range(prop);
					if (range != null)
						return ClassId.newId(range);
				}
			}
			else {
				Integer range = konto.getWorker().range(prop);
				if (range != null)
					return TypeId.newId(range);
			}
			return null;
		}

	}

	/**
	 * Returns maximal number of values for this given property (or -1, if the cardinality is not
	 * restricted)
	 */
	static class FunMaxCard0 extends BuiltInFunction {

		FunMaxCard0(){
			super("max-card", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext lc) {
			Object cx = getCurrentValue();
			Integer prop = Helper.checkEntity(cx, Entity.TPROPERTY);
			if (prop == null) {
				prop = Helper.checkEntity(cx, Entity.OPROPERTY);
			}
			if (prop == null) {
				throw new RuntimeException("The context value must be a property entity");
			}
			String v = lc.getWorker().anno(prop, "http://telnerio.org/#maxcard");
			// Without a maxcard annotation the result is -1, meaning unrestricted. A non-numeric
			// annotation throws NumberFormatException.
			return v == null ? -1 : Integer.valueOf(v);
		}

	}

	/**
	 * Returns minimal number of values for this given property (or 0, if the cardinality is not
	 * restricted)
	 */
	static class FunMinCard0 extends BuiltInFunction {

		FunMinCard0(){
			super("min-card", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext lc) {
			Object cx = getCurrentValue();
			Integer prop = Helper.checkEntity(cx, Entity.TPROPERTY);
			if (prop == null) {
				prop = Helper.checkEntity(cx, Entity.OPROPERTY);
			}
			if (prop == null) {
				throw new RuntimeException("The context value must be a property entity");
			}
			String v = lc.getWorker().anno(prop, "http://telnerio.org/#mincard");
			// Without a mincard annotation the result is 0.
			return v == null ? 0 : Integer.valueOf(v);
		}

	}

	/**
	 * When the context value is a map object, returns the list of all its keys. If the context value
	 * is another entity, then the list of all its annotation names is returned.
	 */
	static class FunKeys0 extends BuiltInFunction {

		FunKeys0(){
			super("keys", 0, T.ELEMENT_WISE, null);
		}

		@Override
		public Object call(LocalContext konto) {
			// A non-map object gives an empty collection. A map object gives its datatype keys
			// followed by its object keys.
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			// The context value is unwrapped from its container before the type tests.
			Object e = ObjectContainer.getObject(getCurrentValue());
			if (e instanceof ObjectId) {
				Integer id = ((ObjectId)e).id();
				if (konto.isMap(e)) {
					BoxWorker worker = konto.getWorker();
					result.addAllTyped(MapHelper.getTKeys(worker, id));
					result.addAllTyped(MapHelper.getOKeys(worker, id));
				}
			}
			else if (e instanceof EntityId) {
				Integer id = ((EntityId)e).id();
				result.addAllTyped(Arrays.asList(konto.getWorker().annames(id)));
			} else
				throw new RuntimeException(
					"Context should be an object or an annotated entity");
			return result;
		}
	}

	/**
	 * The 1st argument is the key name. For a map object the key is removed from the map; for
	 * other entities the annotation with this key is removed.
	 *
	 * The context value is returned
	 *
	 */
	static class FunRemoveKey1 extends BuiltInFunction {

		FunRemoveKey1(){
			super("remove-key", 1, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext lc) {
			String keyname = getStringArg(1);
			if (keyname == null)
				throw new RuntimeException("Key name not found in the 1st argument");
			Object map = getCurrentValue();
			if (map instanceof ObjectId) {
				// All exceptions are ignored, so removing a key the map does not hold leaves the
				// map unchanged without an error.
				try {
					lc.removeMapKey((ObjectId)map, keyname);
				} catch (Exception e) {}
			}
			else if (map instanceof EntityId) {
				String key = Helper.getFullByName(lc, keyname, "remove-key/1");
				// Writing a null annotation value removes the annotation with this key.
				lc.getWorker().write().annotate(((EntityId)map).id(), key, null);
			}
			else
				throw new RuntimeException("The context value "
						+ map + " is neither object, nor entity in remove-key/1");
			return map;
		}

	}

	/**
	 * The 1st argument is the key name, the 2nd argument - value. For a map object the old value of
	 * the key is replaced; for other entities the annotation with this key is set.
	 *
	 * The context value is returned
	 *
	 */
	static class FunPut2 extends BuiltInFunction {

		FunPut2(){
			super("put", 2, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext lc) {
			String keyname = getStringArg(1);
			if (keyname == null)
				throw new RuntimeException("Key name not found in the 1st argument");
			Object obj = getArg(2);
			Object map = getCurrentValue();
			if (map instanceof ObjectId) {
				// Any existing value under the key is removed first, so put replaces rather than
				// appends. Exceptions are ignored, so a key that is not present yet is not an
				// error.
				try {
					lc.removeMapKey((ObjectId)map, keyname);
				} catch (Exception e) {}
				lc.setMapValue((ObjectId)map, keyname, obj);
			}
			else if (map instanceof EntityId) {
				String key = Helper.getFullByName(lc, keyname, "put/2");
				String v = "";
				// A collection value is stored in the annotation as its elements joined by single
				// spaces. Example: [a, b, c] becomes "a b c".
				if (obj instanceof OntCollection) {
					for (Object a: (OntCollection)obj) {
						if (!v.equals(""))
							v += " ";
						v += a.toString();
					}
					obj = v;
				}
				lc.getWorker().write().annotate(((EntityId)map).id(), key, obj.toString());
			}
			else
				throw new RuntimeException("The context value of put/2 "
						+ "must be an object or an entity");
			return map;
		}

	}

	/**
	 * When the context value is an object, the values of the given map key are returned. If the context
	 * value is another entity, then an annotation with this name is searched. First, an annotation key
	 * precisely with this name is sought. If such an annotation does not exist, the name is expanded
	 * to the full name and sought again.
	 */
	static class FunGet1 extends BuiltInFunction {

		FunGet1(){
			super("get", 1, T.ELEMENT_WISE, null);
		}

		@Override
		public Object call(LocalContext konto) {
			Object e = ObjectContainer.getObject(getCurrentValue());
			String key = getStringArg(1);
			if (key == null) {
				throw new RuntimeException("Key name not found in the 1st argument of get/1");
			}
			if (e instanceof ObjectId) {
				return konto.getMapKeyValues((ObjectId)e, key);
			}
			else if (e instanceof EntityId) {
				Integer id = ((EntityId)e).id();
				// The key is first tried exactly as given. Only if that finds nothing is it
				// expanded to a full name and tried again.
				String a = konto.getWorker().anno(id, key);
				if (a == null) {
					String ekey = Helper.getFullByName(konto, key, "get/1");
					return konto.getWorker().anno(id, ekey);
				}
				else
					return a;
			}
			else
				throw new RuntimeException("Context should be an object or an annotated entity");
		}
	}


	/**
	 * Accepts a class value or a quoted class name and returns the id of the class.
	 */
	static int getCurClass(Object cx, LocalContext konto) {
		if (cx instanceof ClassId)
			return ((ClassId)cx).id();
		Token tk = getQuotedEntity(cx);
		if (tk.getType() == TokenType.CLASS_NAME)
			return getEntity(konto, tk);
		else
			throw new RuntimeException("The context value must be a quoted class expression");
	}

	static int getEntity(LocalContext konto, Token tok) {
		return konto.getWorker().id(konto.getFullName(tok));
	}

	/**
	 * An ontology value is returned as is. Otherwise a quoted asterisk of the namespace kind is
	 * required, and its URI is resolved through the prefix mapping.
	 */
	public static OntologyId getOntology(LocalContext konto, Object cls) {
		if (cls instanceof OntologyId)
			return (OntologyId)cls;
		Token ast = getQuotedEntity(cls);
		int tp = ast.getValue();
		if (ast.getType() == TokenType.ASTERISK && tp == Asterisk.AST_NS.ordinal()) {
			String uri = konto.getTokenURI(ast);
			if (uri == null)
				throw new RuntimeException("Ontology for " + ast.toString() + " not found");
			return OntologyId.newId(konto.getWorker().id(uri));
		}
		else
			throw new RuntimeException("Quoted ontology entity (asterisk expression) not found");
	}

	/**
	 * Accepts only a quoted expression holding exactly one token, and returns that inner token.
	 * Any other type fails the cast and is reported as a missing quoted entity.
	 */
	public static Token getQuotedEntity(Object obj) {
		Token ot;
		try {
			ot = (Token)obj;
		}
		catch(Exception e) {
			throw new RuntimeException("The context value must be a quoted entity");
		}
		if (ot.getType() != TokenType.QUOTED_EXP)
			throw new RuntimeException("The context value must be a quoted entity");
		Sequence seq = ot.getSeq();
		// A quoted expression with zero or several tokens is rejected, because callers expect a
		// single entity.
		if (seq.size() != 1)
			throw new RuntimeException("Invalid quoted entity");
		return seq.get(0);
	}

	/**
	 * Creates a new quoted expression containing entity
	 */
	private static Token createQuotedEntity(Token entity) {
		// Wraps a single token in a new quoted expression; the result has exactly the one-token
		// form getQuotedEntity expects.
		Token qu = new Token(TokenType.QUOTED_EXP, 0, null);
		qu.getSeq().addToken(entity);
		return qu;
	}


	@Deprecated
	public static Token createQuotedClass(LocalContext konto, int id) {
		BoxWorker worker = konto.getWorker();
		String fullName = worker.name(id);
		if (worker.entity(id) != Entity.ONTCLASS)
			throw new RuntimeException("Name \"" + fullName + "\" is not a class URI");
		String uri = worker.name(worker.ontology(id));
		String prefix = konto.getHandler().getPrefixByURI(uri);
		if (prefix == null)
			throw new RuntimeException("Ontology with prefix \"" + prefix + "\"  not created or declared");
		Token cls = new Token(TokenType.CLASS_NAME, worker.local(id), null);
		// The empty prefix is stored as null so the token carries no prefix at all.
		cls.setPrefix(prefix.isEmpty() ? null : prefix);
		return createQuotedEntity(cls);
	}

	/**
	 * Same as createQuotedClass, but for objects; the ontology must have a prefix mapping.
	 */
	private static Token createQuotedObject(LocalContext konto, int id) {
		BoxWorker worker = konto.getWorker();
		Entity entity = worker.entity(id);
		if (entity != Entity.ONTOBJECT)
			throw new RuntimeException('\"' + worker.name(id) + "\" is not an object URI");
		String uri = worker.name(worker.ontology(id));
		String prefix = konto.getHandler().getPrefixByURI(uri);
		if (prefix == null)
			throw new RuntimeException("Ontology with URI \"" + uri + "\" not created or declared");
		Token cls = new Token(TokenType.OBJ_NAME, worker.local(id), null);
		cls.setPrefix(prefix.isEmpty() ? null : prefix);
		return createQuotedEntity(cls);
	}

	/**
	 * Creates a quoted property like '~dbo:subject' from the property entity identifier
	 */
	public static Token createQuotedProperty(LocalContext konto, int id) {
		BoxWorker worker = konto.getWorker();
		Entity entity = worker.entity(id);
		if (entity != Entity.OPROPERTY && entity != Entity.TPROPERTY)
			throw new RuntimeException('"' + worker.name(id) + "\" is not a valid property URI");
		String uri = worker.name(worker.ontology(id));
		String prefix = konto.getHandler().getPrefixByURI(uri);
		if (prefix == null)
			throw new RuntimeException("Ontology with prefix \"" + prefix + "\" is not defined");
		Token prp = new Token(TokenType.PROP_NAME, worker.local(id), null);
		prp.setPrefix(prefix.isEmpty() ? null : prefix);
		return createQuotedEntity(prp);
	}

	@Deprecated
	public static Token createQuotedOntology(LocalContext konto, OntologyId ont) {
		String uri = konto.getWorker().name(ont.id());
		String prefix = konto.getHandler().getPrefixByURI(uri);
		if (prefix == null)
			throw new RuntimeException("Ontology with URI \"" + uri + "\" is not declared");
		Token on = new Token(TokenType.ASTERISK,  Asterisk.AST_NS.ordinal(), null);
		on.setPrefix(prefix.equals("") ? null : prefix);
		return createQuotedEntity(on);
	}



	/**
	 * Returns the name of the Java type of the context value: "Integer", "String", "Double",
	 * "Expr" for expressions, and "Object" for everything else.
	 */
	static class FunType0 extends BuiltInFunction {

		FunType0(){
			super("type", 0, T.ELEMENT_WISE);
		}

		private static String decode(Object obj) {
			// Checked in this order, and only these four types get their own name; every other
			// value, including Long and Bool, reports "Object".
			if (obj instanceof Integer)
				return "Integer";
			else if (obj instanceof String)
				return "String";
			else if (obj instanceof Double)
				return "Double";
			else if (obj instanceof Token)
				return "Expr";
			else
				return "Object";
		}

		@Override
		public Object call(LocalContext konto) {
			return decode(getCurrentValue());
		}

	}


	/**
	 * Represents any datatype value in the string form
	 */
	static class FunToString1 extends BuiltInFunction {

		FunToString1(){
			super("to-string", 1, T.STATIC);
		}

		@Override
		public Object call(LocalContext konto) {
			Object obj = getSingleArg(1);
			return obj.toString();
		}

	}

	/**
	 * Represents any string or datatype value in the Java int form; decimal, with 0 or 0x prefixes
	 */
	static class FunToInt1 extends BuiltInFunction {

		FunToInt1(){
			super("to-int", 1, T.STATIC);
		}

		@Override
		public Object call(LocalContext konto) {
			Object obj = getSingleArg(1);
			Integer i;
			if (obj instanceof String)
				i = Integer.decode((String)obj);
			else if (obj instanceof Integer)
				i = (Integer)obj;
			else if (obj instanceof Long)
				i = ((Long)obj).intValue();
			else
				throw new RuntimeException("1st argument of to-int/1 must be either a string, an integer or a long");
			return i;
		}

	}

	/**
	 * Represents any string or datatype value in the Java long form
	 */
	static class FunToLong1 extends BuiltInFunction {

		FunToLong1(){
			super("to-long", 1, T.STATIC);
		}

		@Override
		public Object call(LocalContext konto) {
			Object obj = getSingleArg(1);
			Long l;
			if (obj instanceof String) {
				try {
					// Plain decimal only, no hex prefix. A parse error is rethrown with the
					// function name added to its message.
					l = Long.parseLong((String)obj);
				}
				catch(Exception e) {
					throw new RuntimeException(e.getMessage() + " in to-long/1");
				}
			}
			else if (obj instanceof Integer)
				l = ((Integer)obj).longValue();
			else if (obj instanceof Long)
				l = (Long)obj;
			else
				throw new RuntimeException("1st argument of to-long/1 must be either a string, an integer or a long");
			return l;
		}

	}

	/**
	 * Represents any string or datatype value in the Java double form
	 */
	static class FunToDouble1 extends BuiltInFunction {

		FunToDouble1(){
			super("to-double", 1, T.STATIC);
		}

		@Override
		public Object call(LocalContext konto) {
			Object obj = getSingleArg(1);
			Double f;
			// A malformed string throws NumberFormatException from Double.valueOf; a Long argument
			// is rejected.
			if (obj instanceof String)
				f = Double.valueOf((String)obj);
			else if (obj instanceof Integer)
				f = ((Integer)obj).doubleValue();
			else if (obj instanceof Double)
				f = (Double)obj;
			else
				throw new RuntimeException("1st argument of to-double/1 must be either a string, an integer or a double");
			return f;
		}

	}

	/**
	 * Represents a string value in the normalized date form
	 */
	static class FunToDate1 extends BuiltInFunction {

		FunToDate1(){
			super("to-date", 1, T.STATIC);
		}

		@Override
		public Object call(LocalContext konto) {
			String str = getStringArg(1);
			if (str == null)
				throw new RuntimeException("1st argument of to-date/1 must be a string");
			else
				return konto.getNormalizedDate(str);
		}

	}

	/**
	 * Represents string value (true, t) or (false, f, fail) in lower or upper cases
	 * to the standard false/true datatype values
	 */
	static class FunToBool1 extends BuiltInFunction {

		FunToBool1(){
			super("to-boolean", 1, T.STATIC);
		}

		@Override
		public Object call(LocalContext konto) {
			String str = getStringArg(1);
			if (str == null)
				throw new RuntimeException("Unable to rekognize boolean value \"" + str + "\"");
			// Matching ignores case: "T", "True" and "t" all give true, and "FAIL" gives false.
			str = str.toLowerCase();
			Bool bl;
			if (str.equals("true") || str.equals("t"))
				bl = Bool.TRUE;
			else if (str.equals("false") || str.equals("f") || str.equals("fail"))
				bl = Bool.FALSE;
			else
				throw new RuntimeException("Unable to rekognize boolean value \"" + str + "\"");
			return bl;
		}

	}

	/**
	 * Retrieves the ontology by the name given in the 1st argument
	 */
	static class FunToOntology1 extends BuiltInFunction {

		FunToOntology1(){
			super("to-ontology", 1, T.STATIC);
		}

		@Override
		public Object call(LocalContext konto) {
			String str = getStringArg(1);
			return Helper.getEntityByString(konto, str, Entity.ONTOLOGY, "to-ontology/1");
		}

	}

	/**
	 * Retrieves the object by the name given in the 1st argument
	 */
	static class FunToObject1 extends BuiltInFunction {

		FunToObject1(){
			super("to-object", 1, T.STATIC);
		}

		@Override
		public Object call(LocalContext konto) {
			String str = getStringArg(1);
			return Helper.getEntityByString(konto, str, Entity.ONTOBJECT, "to-object/1");
		}

	}

	/**
	 * Retrieves the datatype property by the name given in the 1st argument
	 */
	static class FunToTProperty1 extends BuiltInFunction {

		FunToTProperty1(){
			super("to-tproperty", 1, T.STATIC);
		}

		@Override
		public Object call(LocalContext konto) {
			String str = getStringArg(1);
			return Helper.getEntityByString(konto, str, Entity.TPROPERTY, "to-tproperty/1");
		}
	}

	/**
	 * Retrieves the object property by the name given in the 1st argument
	 */
	static class FunToOProperty1 extends BuiltInFunction {

		FunToOProperty1(){
			super("to-oproperty", 1, T.STATIC);
		}

		@Override
		public Object call(LocalContext konto) {
			String str = getStringArg(1);
			return Helper.getEntityByString(konto, str, Entity.OPROPERTY, "to-oproperty/1");
		}
	}

	/**
	 * Retrieves the class by the name given in the 1st argument
	 */
	static class FunToClass1 extends BuiltInFunction {

		FunToClass1(){
			super("to-class", 1, T.STATIC);
		}

		@Override
		public Object call(LocalContext konto) {
			String str = getStringArg(1);
			return Helper.getEntityByString(konto, str, Entity.ONTCLASS, "to-class/1");
		}
	}

	/**
	 * Retrieves the type by the name given in the 1st argument
	 */
	static class FunToType1 extends BuiltInFunction {

		FunToType1(){
			super("to-type", 1, T.STATIC);
		}

		@Override
		public Object call(LocalContext konto) {
			String str = getStringArg(1);
			return Helper.getEntityByString(konto, str, Entity.TYPE, "to-type/1");
		}
	}

	/**
	 * Retrieves the entity of any kind by the name given in the 1st argument
	 */
	static class FunToEntity1 extends BuiltInFunction {

		FunToEntity1(){
			super("to-entity", 1, T.STATIC);
		}

		@Override
		public Object call(LocalContext konto) {
			String str = getStringArg(1);
			return Helper.getEntityByString(konto, str, null, "to-entity/1");
		}

	}

	/**
	 * Returns the Java string representation of the context value
	 */
	static class FunToString0 extends BuiltInFunction{

		FunToString0(){
			super("to-string", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			Object obj = getCurrentValue();
			return obj.toString();
		}

	}

	/**
	 * Represents string as int
	 */
	static class FunToInt0 extends BuiltInFunction{

		FunToInt0(){
			super("to-int", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			Object obj = getCurrentValue();
			if (!(obj instanceof String))
				throw new RuntimeException("The context value of to-int/0 must be a string");
			String str = (String)obj;
			// Same Integer.decode rules as to-int/1, so hex and octal prefixes are accepted.
			return Integer.decode(str);
		}

	}

	/**
	 * Represents string as long
	 */
	static class FunToLong0 extends BuiltInFunction{

		FunToLong0(){
			super("to-long", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			Object obj = getCurrentValue();
			if (!(obj instanceof String))
				throw new RuntimeException("The context value of to-long/0 must be a string");
			String str = (String)obj;
			try {
				Long l = Long.parseLong(str);
				return l;
			}
			catch(Exception e) {
				throw new RuntimeException(e.getMessage() + " in to-long/1");
			}
		}

	}

	/**
	 * Represents string as double
	 */
	static class FunToDouble0 extends BuiltInFunction{

		FunToDouble0(){
			super("to-double", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			Object obj = getCurrentValue();
			if (!(obj instanceof String))
				throw new RuntimeException("The context value of to-double/0 must be a string");
			String str = (String)obj;
			return Double.valueOf(str);
		}

	}

	/**
	 * Represents the context string in the normalized date form
	 */
	static class FunToDate0 extends BuiltInFunction {

		FunToDate0(){
			super("to-date", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			Object obj = getCurrentValue();
			if (!(obj instanceof String))
				throw new RuntimeException("The context value of to-date/0 must be a string");
			String str = (String)obj;
			return konto.getNormalizedDate(str);
		}

	}

	/**
	 * Represents string (true, t) or (false, f, fail) in lower or upper cases
	 * to the standard false/true datatype values
	 */
	static class FunToBool0 extends BuiltInFunction {

		FunToBool0(){
			super("to-boolean", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			Object obj = getCurrentValue();
			if (!(obj instanceof String))
				throw new RuntimeException("The context value of to-boolean/0 must be a string");
			String str = ((String)obj).toLowerCase();
			Bool bl;
			if (str.equals("true") || str.equals("t"))
				bl = Bool.TRUE;
			else if (str.equals("false") || str.equals("f") || str.equals("fail"))
				bl = Bool.FALSE;
			else
				throw new RuntimeException("Unable to rekognize boolean value \"" + str + "\"");
			return bl;
		}

	}

	/**
	 * Retrieves the ontology by the name given in the context string
	 */
	static class FunToOntology0 extends BuiltInFunction {

		FunToOntology0(){
			super("to-ontology", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			Object obj = getCurrentValue();
			if (!(obj instanceof String))
				throw new RuntimeException("The context value of to-ontology/0 must be a string");
			String str = (String)obj;
			// A null entity kind in the to-entity variants accepts an entity of any kind.
			return Helper.getEntityByString(konto, str, Entity.ONTOLOGY, "in to-ontology/1");
		}

	}

	/**
	 * Retrieves the object by the name given in the context string
	 */
	static class FunToObject0 extends BuiltInFunction {

		FunToObject0(){
			super("to-object", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			Object obj = getCurrentValue();
			if (!(obj instanceof String))
				throw new RuntimeException("The context value of to-object/0 must be a string");
			String str = (String)obj;
			return Helper.getEntityByString(konto, str, Entity.ONTOBJECT, "in to-object/1");
		}

	}

	/**
	 * Retrieves the datatype property by the name given in the context string
	 */
	static class FunToTProperty0 extends BuiltInFunction {

		FunToTProperty0(){
			super("to-tproperty", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			Object obj = getCurrentValue();
			if (!(obj instanceof String))
				throw new RuntimeException("The context value of to-tproperty/0 must be a string");
			String str = (String)obj;
			return Helper.getEntityByString(konto, str, Entity.TPROPERTY, "in to-tproperty/1");
		}

	}

	/**
	 * Retrieves the object property by the name given in the context string
	 */
	static class FunToOProperty0 extends BuiltInFunction {

		FunToOProperty0(){
			super("to-oproperty", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			Object obj = getCurrentValue();
			if (!(obj instanceof String))
				throw new RuntimeException("The context value of to-oproperty/0 must be a string");
			String str = (String)obj;
			return Helper.getEntityByString(konto, str, Entity.OPROPERTY, "in to-oproperty/1");
		}

	}

	/**
	 * Retrieves the class by the name given in the context string
	 */
	static class FunToClass0 extends BuiltInFunction {

		FunToClass0(){
			super("to-class", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			Object obj = getCurrentValue();
			if (!(obj instanceof String))
				throw new RuntimeException("The context value of to-class/0 must be a string");
			String str = (String)obj;
			return Helper.getEntityByString(konto, str, Entity.ONTCLASS, "in to-class/1");
		}

	}

	/**
	 * Retrieves the type by the name given in the context string
	 */
	static class FunToType0 extends BuiltInFunction {

		FunToType0(){
			super("to-type", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			Object obj = getCurrentValue();
			if (!(obj instanceof String))
				throw new RuntimeException("The context value of to-type/0 must be a string");
			String str = (String)obj;
			return Helper.getEntityByString(konto, str, Entity.TYPE, "in to-type/1");
		}

	}

	/**
	 * Retrieves the entity by a full or short name given in the context string
	 */
	static class FunToEntity0 extends BuiltInFunction {

		FunToEntity0(){
			super("to-entity", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			Object obj = getCurrentValue();
			if (!(obj instanceof String))
				throw new RuntimeException("The context value of to-entity/0 must be a string");
			String str = (String)obj;
			return Helper.getEntityByString(konto, str, null, "in to-entity/1");
		}

	}

	/**
	 * Returns the collection of quoted object and datatype properties of the context object
	 */
	static class FunProps0 extends BuiltInFunction{

		FunProps0(){
			super("props", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			Object e = getCurrentValue();
			if (e instanceof ObjectId) {
				// Any exception, for example a property whose ontology has no prefix mapping, is
				// swallowed. The result then holds only the properties added before the failure. A
				// non-object context gives an empty collection.
				try {
					getPropUris(konto, result, (ObjectId)e);
				} catch (Exception ee) {}
			}
			return result;
		}

		static void getPropUris(LocalContext konto, OntCollection result, ObjectId oo) {
			BoxWorker worker = konto.getWorker();
			// Object properties come first, then datatype properties, each as a quoted property
			// token.
			for (int op: worker.oprops(oo.id()))
				result.add(createQuotedProperty(konto, op));
			for (int tp: worker.tprops(oo.id()))
				result.add(createQuotedProperty(konto, tp));
		}

	}

	/**
	 * Returns the collection of all datatype property values of the context object,
	 * or null if the context value is not an object
	 */
	static class FunValues0 extends BuiltInFunction{

		FunValues0(){
			super("values", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			Object e = getCurrentValue();
			if (!(e instanceof ObjectId))
				return null;
			// The context value is unwrapped from its container before its datatype values are
			// read. A non-object context gives null rather than an empty collection.
			e = ObjectContainer.getObject(e);
			result.addAllTyped(lc.getAllTPropValues((ObjectId)e));
			return result;
		}

	}

	/**
	 * Returns the collection of all objects of the context class, or all object property values
	 * of the context object; null for other context values
	 */
	static class FunObjects0 extends BuiltInFunction{

		FunObjects0(){
			super("objects", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.OBJECT_COL);
			Object e = getCurrentValue();
			// A class gives all of its objects; an object gives all of its object property values;
			// anything else gives null.
			if (e instanceof ClassId) {
				int classId = ((ClassId)e).id();
				BoxWorker worker = lc.getWorker();
				result.addObjects(worker, worker.objects(classId));
			} else if (!(e instanceof ObjectId))
				return null;
			else {
				e = ObjectContainer.getObject(e);
				result.addAllTyped(lc.getAllOPropValues((ObjectId)e));
			}
			return result;
		}

	}

	/**
	 * Given the 1st argument, which is a property entity, this function returns the actual objects
	 * or datatype values of this property for the current object, or an empty collection,
	 * if nothing is found or the context value is not an object.
	 */
	static class FunValues1 extends BuiltInFunction{

		FunValues1(){
			super("values", 1, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			Object arg = getSingleArg(1);
			if (!(arg instanceof EntityId))
				throw new RuntimeException(
					"The 1st argument must be a property entity in values/1");
			Integer id = ((EntityId)arg).id();
			Entity ent = konto.getWorker().entity(id);
			if (ent != Entity.OPROPERTY  && ent != Entity.TPROPERTY)
				throw new RuntimeException(
						"The 1st argument is not a property entity in values/1");
			PropertyId prop;
			// Exceptions while wrapping the property id give null instead of a collection.
			try {
				if (ent == Entity.TPROPERTY)
					prop = TPropertyId.newId(id);
				else
					prop = OPropertyId.newId(id);
			}
			catch(Exception ee) { return null; }
			OntCollection result = OntCC.newCol(prop instanceof OPropertyId ? CollectionType.OBJECT_COL : CollectionType.DATA_COL);
			Object e = getCurrentValue();
			if (e instanceof ObjectId) {
				// Exceptions while reading values are swallowed, so the result may be empty or
				// partial. A non-object context gives an empty collection.
				try {
					BoxWorker worker = konto.getWorker();
					if (prop instanceof OPropertyId) {
						int[] co = worker.objects(((ObjectId) e).id(), prop.id());
						for (int oo: co)
							result.add(ObjectId.newId(worker, oo));
					}
					else {
						String[] strings = worker.strings(((ObjectId) e).id(), prop.id());
						result.addAll(Arrays.asList(strings));
					}
				} catch (Exception ee) {}
			}
			return result;
		}
	}

	/**
	 * Given the 1st argument, which is a property entity, this function returns the actual objects
	 * or datatype values of this property for the current object, or an empty collection,
	 * if nothing is found or the context value is not an object.
	 */
	static class FunObjects1 extends BuiltInFunction{

		FunObjects1(){
			super("objects", 1, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext konto) {
			Object arg = getSingleArg(1);
			if (!(arg instanceof EntityId))
				throw new RuntimeException(
					"The 1st argument must be a property entity in values/1");
			Integer id = ((EntityId)arg).id();
			Entity ent = konto.getWorker().entity(id);
			if (ent != Entity.OPROPERTY  && ent != Entity.TPROPERTY)
				throw new RuntimeException(
						"The 1st argument is not a property entity in values/1");
			PropertyId prop;
			try {
				if (ent == Entity.TPROPERTY)
					prop = TPropertyId.newId(id);
				else
					prop = OPropertyId.newId(id);
			}
			catch(Exception ee) { return null; }
			OntCollection result = OntCC.newCol(prop instanceof OPropertyId ? CollectionType.OBJECT_COL : CollectionType.DATA_COL);
			Object e = getCurrentValue();
			if (e instanceof ObjectId) {
				try {
					BoxWorker worker = konto.getWorker();
					if (prop instanceof OPropertyId) {
						int[] co = worker.objects(((ObjectId) e).id(), prop.id());
						for (int oo: co)
							result.add(ObjectId.newId(worker, oo));
					}
					else {
						String[] strings = worker.strings(((ObjectId) e).id(), prop.id());
						result.addAll(Arrays.asList(strings));
					}
				} catch (Exception ee) {}
			}
			return result;
		}
	}

	static class FunOwners0 extends BuiltInFunction {

		FunOwners0(){
			super("owners", 0, T.ELEMENT_WISE);
		}

		/**
		 * Handler for the expression
		 *
		 *  <i>p(x)  -- </i> <code>o:. :: owners/0</code>
		 *
		 * for all <i>p(x,y)</i>
		 *
		 */
		@Override
		public Object call(LocalContext konto) {
			Object obj = getCurrentValue(); // Maybe null If the variable is not initialiased
			OntCollection res = OntCC.newCol();
			if(!(obj instanceof ObjectId))
				throw new RuntimeException("The context value must be an object in owners/0");
			int oi = ((ObjectId) obj).id();
			List<Integer> owners = konto.getOwners(oi);
			// The list holds triples: owner, property, index
			for (int i = 0; i < owners.size();){
				int ow = owners.get(i++);
				int pw = owners.get(i++);
				int iw = owners.get(i++);
				ObjectId map = konto.createTempMap();
				res.addAllTyped(map);
				konto.setMapValue(map, "o", new ObjectId(ow));
				konto.setMapValue(map, "p", createQuotedProperty(konto, pw));
				konto.setMapValue(map, "i", iw);
			}
			return res;
		}

	}

	static class FunOwnersProps0 extends BuiltInFunction {

		FunOwnersProps0(){
			super("owners-props", 0, T.ELEMENT_WISE);
		}

		/**
		 * Handler for the expression
		 *
		 *  <i>p(x)  -- </i> <code>{o,p,i}:. :: owners-props/0</code>
		 *
		 * for all <i>p(x,y)</i>
		 *
		 */
		@Override
		public Object call(LocalContext konto) {
			Object obj = getCurrentValue(); // Maybe null If the variable is not initialiased
			BoxWorker worker = konto.getWorker();
			OntCollection res = OntCC.newCol();
			// A value that is not an object is passed to getOwners as a name: the full name for
			// named entities, the string form otherwise.
			if (!(obj instanceof ObjectId)) {
				if (obj instanceof NamedEntityId)
					obj = worker.name(((NamedEntityId)obj).id());
				else
					obj = obj.toString();
			}
			else {
				obj = ((ObjectId) obj).id();
			}
			List<Integer> owners = konto.getOwners(obj);
			// The list holds triples: owner, property, index
			for (int i = 0; i < owners.size();){
				int ow = owners.get(i++);
				int pw = owners.get(i++);
				int iw = owners.get(i++);
				ObjectId map = konto.createTempMap();
				res.addAllTyped(map);
				konto.setMapValue(map, "o", new ObjectId(ow));
				konto.setMapValue(map, "p", createQuotedProperty(konto, pw));
				konto.setMapValue(map, "i", iw);
			}
			return res;
		}

	}

	static class FunDeleteForced0 extends BuiltInFunction {

		FunDeleteForced0(){
			super("delete-forced", 0, T.ELEMENT_WISE);
		}

		/**
		 * Handler for the expression
		 *
		 * <i>o:. -- </i> <code>delete-forced/0</code>
		 *
		 * for object prop(<i>o, p<sub>1</sub>,..,p<sub>n</sub></i>)
		 *
		 */
		@Override
		public Object call(LocalContext konto) {
			Object obj = getCurrentValue(); // Maybe null If the variable is not initialiased
			if (!(obj instanceof ObjectId))
				throw new RuntimeException("The context value must be an object in delete-forced/0");
			int oi = ((ObjectId)obj).id();
			// The name is read before the forced delete, because the returned name has to come
			// from the entity while it still exists.
			String delname = konto.getWorker().name(oi);
			konto.objectForceDelete(oi);
			return delname;
		}

	}


}
