/*
 * Ties one interpreter session to a Handler, a BoxWorker store and a VarTable, and builds the
 * Parser, Interp and Modifier that all refer back to it. Most methods turn tokens or URIs into
 * ontology, class, object and property ids through the worker, creating entities when the keyword
 * allows, and write property values with type checks. Map objects are read and written through
 * MapHelper as per-map t-keys and o-keys, and a property write on a map that fails falls back to
 * such a key. Date text is parsed by a hand-written scanner whose result also picks a pattern from
 * a fixed table, so that dates can be stored or converted between zones. The constructor must
 * finish first, because it registers the special variables on the shared handler and resolves the
 * built-in type ids that later checks compare against.
 */
package org.telnerio.libretto;

import java.io.Reader;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.telnerio.box.BoxWorker;
import org.telnerio.box.BoxWriter;
import org.telnerio.box.Entity;
import org.telnerio.box.exception.RangeException;
import org.telnerio.box.helper.DateHelper;
import org.telnerio.box.helper.MapHelper;
import org.telnerio.box.helper.TempHelper;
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
import org.telnerio.libretto.getchar.CharStream;
import org.telnerio.libretto.helper.Helper;
import org.telnerio.libretto.metalang.EmbeddedLanguage;
import org.telnerio.libretto.parser.KeyWord;
import org.telnerio.libretto.parser.Parser;
import org.telnerio.libretto.parser.Token;
import org.telnerio.libretto.parser.VarTable;

public class LocalContext {
	private final Handler handler;
	private final BoxWorker worker;
	private final VarTable vars;
	private final Parser parser;
	private final Interp interp;
	private final Modifier modifier;

	/**
	 * Ids of the built-in type entities, resolved once in the constructor; isEntityType,
	 * entityType and addPropValues compare property ranges against them.
	 */
	public final int INT_ID;
	public final int STRING_ID;
	public final int LONG_ID;
	public final int DOUBLE_ID;
	public final int BOOLEAN_ID;
	public final int DATE_ID;
	public final int ONTOLOGY_ID;
	public final int TPROPERTY_ID;
	public final int OPROPERTY_ID;
	public final int CLASS_ID;
	public final int TYPE_ID;
	public final int FUNCTION_ID;
	public final int EXPR_ID;
	/**
	 * The XML entity ids are not final and stay 0, Java's default, until xmlStart runs.
	 */
	public int XELEM_ID;
	public int XATTR_ID;
	public int XCD_ID;
	public int XCOMM_ID;
	public int XDOC_ID;
	public int XTEXT_ID;
	public int XPATTR_ID;
	public int XPVAL_ID;
	public int XPCOM_ID;
	public int XPROOT_ID;
	public int XPNAME_ID;
	public int XPCONT_ID;
	public int XPTEXT_ID;

	/**
	 * Name of the last special variable the constructor registers; its slot number is stored in
	 * handler.localVar.
	 */
	public static String LOCAL_VAR = "_var";
	/**
	 * Not assigned in this class, so a caller must set a list before addToEmbeddedExp appends to
	 * it.
	 */
	public List<Token> embeddedExp;


	/**
	 * Starts with an empty VarTable, so the special variables below are always registered for it.
	 */
	public LocalContext(final Handler handler, final BoxWorker worker) {
		this(handler, worker, new VarTable());
	}

	public LocalContext(final Handler handler,
	                    final BoxWorker worker, final VarTable vars) {
		this.handler = handler;
		this.worker = worker;
		this.vars = vars;
		// Registration happens only when the table lacks _0, so a VarTable shared by several
		// contexts keeps the slot numbers first written into the handler.
		if (vars.checkVar("_0") == -1) {
			handler.specialVarsBase = vars.putNewVar("_0");
			vars.putNewVar("_1");
			vars.putNewVar("_2");
			vars.putNewVar("_3");
			vars.putNewVar("_4");
			vars.putNewVar("_5");
			vars.putNewVar("_6");
			vars.putNewVar("_7");
			vars.putNewVar("_8");
			vars.putNewVar("_9");
			handler.matchVarNumber = vars.putNewVar("_m0");
			vars.putNewVar("_m1");
			vars.putNewVar("_m2");
			vars.putNewVar("_m3");
			vars.putNewVar("_m4");
			vars.putNewVar("_m5");
			vars.putNewVar("_m6");
			vars.putNewVar("_m7");
			vars.putNewVar("_m8");
			vars.putNewVar("_m9");
			handler.indexVarNumber = vars.putNewVar("_i");
			handler.thisVarNumber = vars.putNewVar("_this");
			handler.prevVarNumber = vars.putNewVar("_prev");
			handler.localVar = vars.putNewVar(LOCAL_VAR);
			// 24 is the number of names registered above: ten positional, ten match, plus _i,
			// _this, _prev and the local variable.
			handler.specialVarsNumber = 24;
		}

		// Order matters: the parser needs this context, Interp needs the parser, Modifier needs
		// Interp, and Interp is then given the Modifier so that the two refer to each other.
		parser = new Parser(this);
		interp = new Interp(this, vars, handler.getFunctions(), parser);
		modifier = new Modifier(this, interp);
		interp.setModifier(modifier);
		
		// The default zone is stored under its lower-cased ID, so zone lookups by lower-case name
		// find it.
		handler.timeZones.put(handler.defaultTZ.getID().toLowerCase(), handler.defaultTZ);
		// Each embedded language the handler knows is added to the parser created above.
		for (EmbeddedLanguage l: handler.getLangs()) {
			this.addEmbeddedLanguage(l);
		}

		BoxWorker w = getWorker();
		INT_ID = w.id("http://telnerio.org/#int");
		STRING_ID = w.id("http://telnerio.org/#string");
		LONG_ID = w.id("http://telnerio.org/#long");
		DOUBLE_ID = w.id("http://telnerio.org/#double");
		BOOLEAN_ID = w.id("http://telnerio.org/#boolean");
		DATE_ID = w.id("http://telnerio.org/#date");
		ONTOLOGY_ID = w.id("http://telnerio.org/#ontology");
		TPROPERTY_ID = w.id("http://telnerio.org/#tproperty");
		OPROPERTY_ID = w.id("http://telnerio.org/#oproperty");
		CLASS_ID = w.id("http://telnerio.org/#class");
		TYPE_ID = w.id("http://telnerio.org/#type");
		FUNCTION_ID = w.id("http://telnerio.org/#function");
		EXPR_ID = w.id("http://telnerio.org/#expr");

	}

	// resolves the ids of the XML ontology entities
	public void xmlStart() {
		BoxWorker w = worker;
		// Any code that compares entities against the X ids must run after this method, because
		// before it they all equal 0.
		XELEM_ID = w.id("http://xml.telnerio.org/#Element");
		XATTR_ID = w.id("http://xml.telnerio.org/#Attribute");
		XCD_ID = w.id("http://xml.telnerio.org/#CDATA");
		XCOMM_ID = w.id("http://xml.telnerio.org/#Comment");
		XDOC_ID = w.id("http://xml.telnerio.org/#Document");
		XTEXT_ID = w.id("http://xml.telnerio.org/#Text");
		XPATTR_ID = w.id("http://xml.telnerio.org/#attributes");
		XPVAL_ID = w.id("http://xml.telnerio.org/#value");
		XPCOM_ID = w.id("http://xml.telnerio.org/#Comment");
		XPROOT_ID = w.id("http://xml.telnerio.org/#root");
		XPNAME_ID = w.id("http://xml.telnerio.org/#name");
		XPCONT_ID = w.id("http://xml.telnerio.org/#content");
		XPTEXT_ID = w.id("http://xml.telnerio.org/#text");
	}

	public Handler getHandler() {
		return handler;
	}

	public final BoxWorker getWorker() {
		return worker;
	}

	public VarTable getVars() {
		return vars;
	}

	public Interp getInterp() {
		return interp;
	}

	public Parser getParser() {
		return parser;
	}

	public Modifier getModifier() {
		return modifier;
	}

	/**
	 * putVar supplies the slot for the name, and the value is stored in that slot.
	 */
	public final void setVar(String var, Object val) {
		int varnum = vars.putVar(var);
		vars.putVarValue(varnum, val);
	}

	public final void setVar(int n, Object val) {
		int varnum = vars.checkVar("_" + n);
		// The ? parameter variable _n is registered by the constructor.
		vars.putVarValue(varnum, val);
	}

	/**
	 * The prefix is turned into a URI through the handler's mapping and then found or created by
	 * getOntology.
	 */
	public OntologyId getOntologyFromMap(String pr) {
		return getOntology(handler.getUriByPrefix(pr, ""));
	}

	/**
	 * Stores the ontology's name under the prefix, so getOntologyFromMap with the same prefix
	 * resolves back to it.
	 */
	public void putOntologyInMap(String pr, OntologyId ont) {
		handler.getMapping().put(pr, worker.name(ont.id()));
	}

	/**
	 * Reverse lookup by linear scan: returns the first prefix, in map iteration order, whose URI
	 * equals the argument, or null when none does.
	 */
	public String checkMapURI(String uri) {
		Map<String, String> mapping = getHandler().getMapping();
		for (String k: mapping.keySet()) {
			if (mapping.get(k).equals(uri)) {
				return k;
			}
		}
		return null;
	}

	/**
	 * Find-or-create: a null URI gives null, an existing ontology gives its id, and any other URI
	 * makes a new ontology; the map URI first makes MapHelper set up its entities.
	 */
	public OntologyId getOntology(String uri) {
		if (uri == null) {
			return null;
		}
		BoxWorker worker = this.worker;
		if (uri.equals("http://telnerio.org/map")) {
			MapHelper.initIfNeed(worker);
		}
		if (worker.entity(uri) == Entity.ONTOLOGY) {
			return OntologyId.newId(worker.id(uri));
		}
		return OntologyId.newId(worker.write().newOntology(uri));
	}


	/**
	 * The token's own URI wins; otherwise the prefix is looked up in the handler mapping, with a
	 * null or empty prefix using the "" entry, and an unmapped prefix yields null.
	 */
	public final String getTokenURI(Token tok) {
		if (tok.getUri() != null) {
			return tok.getUri();
		}
		String prefix = tok.getPrefix();
		String uri;
		if (prefix != null && !prefix.isEmpty()) {
			uri = handler.getMapping().get(prefix);
		} else {
			uri = handler.getMapping().get("");
		}
		return uri;
	}

	/**
	 * Joins with '#': a prefix mapped to U and the name x give "U#x"; a null URI gives "null#x" by
	 * string concatenation.
	 */
	public final String getFullName(Token dt) {
		return getTokenURI(dt) + '#' + dt.getName();
	}

	/**
	 * Returns null unless the URI names an entity of kind TYPE.
	 */
	public TypeId getDatatype(String uri) {
		BoxWorker worker = this.worker;
		if (worker.entity(uri) == Entity.TYPE) {
			return TypeId.newId(worker.id(uri));
		}
		return null;
	}

	public Integer getEntity(String uri) {
		return worker.id(uri);
	}

	/**
	 * Resolves the ontology by name and wraps each of its objects; a null URI is rejected up
	 * front.
	 */
	public Collection<ObjectId> getAllOntObjects(String ontouri) {
		if (ontouri == null) {
			throw new RuntimeException("Ontology not found (null)");
		}
		BoxWorker worker = this.worker;
		int[] objects = worker.objects(worker.resolve(ontouri));
		Collection<ObjectId> ret = new ArrayList<ObjectId>(objects.length);
		for (int obj : objects) {
			ret.add(ObjectId.newId(worker, obj));
		}
		return ret;
	}

	/**
	 * Looks the name up inside the token's ontology; on any failure the name "_" makes a new
	 * object instead, temporary if the token asks for it, and other names are rethrown with the
	 * store's message.
	 */
	public ObjectId getOntObject(Token obj) {
		try {
			int ontId = worker.resolve(getTokenURI(obj), Entity.ONTOLOGY);
			int id = worker.resolve(worker.name(ontId, obj.getName()), Entity.ONTOBJECT);
			return ObjectId.newId(worker, id);
		} catch (Exception e) {
			if (obj.getName().equals("_")) {
				ObjectId o = getObject(obj, KeyWord.CREATE_OR_UPDATE);
				if (obj.isTemporaryObj()) {
					TempHelper.makeTemporary(worker, o.id());
				}
				return o;
			}
			throw new RuntimeException("TelneRio reports: " + e.getMessage());
		}
	}

	public ClassId getOntClass(String fullName) {
		return ClassId.newId(worker.resolve(fullName, Entity.ONTCLASS));
	}
	
	/**
	 * True when the entity's owning ontology id equals the given ontology's id.
	 */
	public boolean belongsTo(NamedEntityId ne, OntologyId ont) {
		return worker.ontology(ne.id()) == ont.id();
	}

	/**
	 * getOntology returns null for a null URI and otherwise finds or creates the ontology, so the
	 * first error applies only to a null name.
	 */
	public boolean belongsTo(String entity, String onto) {
		OntologyId ont = getOntology(onto);
		if (ont == null) {
			throw new RuntimeException("Ontology " + onto + " does not exist");
		}
		Integer ne = getEntity(entity);
		if (ne == null) {
			throw new RuntimeException("Entity " + entity + " does not exist");
		}
		return worker.ontology(ne) == ont.id();
	}

	/**
	 * CREATE fails when the class exists, UPDATE fails when it is missing, and any other keyword
	 * returns the existing class or creates it.
	 */
	public ClassId getClass(String name, String uri, KeyWord modifier) {
		OntologyId ont = getOntology(uri);
		String fn = worker.name(ont.id(), name);
		if (worker.entity(fn) == Entity.ONTCLASS) {
			if (modifier == KeyWord.CREATE) {
				throw new RuntimeException("Created class " + uri + '#' + name + " already exists");
			}
			return ClassId.newId(worker.id(fn));
		} else {
			if (modifier == KeyWord.UPDATE) {
				throw new RuntimeException("Class '" + name + "' not found in ontology '" + uri + '\'');
			}
			return ClassId.newId(worker.write().newClass(fn));
		}
	}

	/**
	 * Both lookups use resolve with an expected kind, so a missing ontology or class stops the
	 * call before any objects are read.
	 */
	public int[] getClassObjects(Token tok) {
		int ont = worker.resolve(getTokenURI(tok), Entity.ONTOLOGY);
		int cl = worker.resolve(worker.name(ont, tok.getName()), Entity.ONTCLASS);
		return worker.objects(cl);
	}

	public ClassId getOntClass(Token tok) {
		int ont = worker.resolve(getTokenURI(tok), Entity.ONTOLOGY);
		return ClassId.newId(worker.resolve(worker.name(ont, tok.getName()), Entity.ONTCLASS));
	}

	/**
	 * Gathers the objects of every ontology into one object collection.
	 */
	public OntCollection getAllObjects() {
		OntCollection all = OntCC.newCol(CollectionType.OBJECT_COL);
		for (int ont: worker.ontologies()) {
			all.addObjects(worker, worker.objects(ont));
		}
		return all;
	}

	/**
	 * Key tokens and names that are neither t- nor o-properties give null; the id kind follows the
	 * entity kind of the full name.
	 */
	public PropertyId getProperty(Token cur) {
		if (cur.isKey()) {
			return null;
		}
		String full_name = getFullName(cur);
		Entity entity = worker.entity(full_name);
		if (entity == Entity.TPROPERTY) {
			return TPropertyId.newId(worker.id(full_name));
		} else if (entity == Entity.OPROPERTY) {
			return OPropertyId.newId(worker.id(full_name));
		} else {
			return null;
		}
	}

	public void removePropValue(ObjectId obj, PropertyId prop, int index) {
		worker.write().removeValue(obj.id(), prop.id(), index);
	}

	public void removePropValues(ObjectId obj, PropertyId prop) {
		worker.write().removeValues(obj.id(), prop.id());
	}

	/**
	 * Values of all t-properties of the object, gathered as raw strings in property order.
	 */
	public OntCollection getAllTPropValues(ObjectId obj) {
		OntCollection result = OntCC.newCol();
		for (int tprop : worker.tprops(obj.id())) {
			result.addAllTyped(Arrays.asList(worker.strings(obj.id(), tprop)));
		}
		return result;
	}

	public OntCollection getAllOPropValues(ObjectId obj) {
		OntCollection result = OntCC.newCol();
		for (int oprop : worker.oprops(obj.id())) {
			result.addObjects(worker, worker.objects(obj.id(), oprop));
		}
		return result;
	}

	/**
	 * Checked exception used only inside addPropValues, where it is caught and rethrown as a
	 * RuntimeException with the same message.
	 */
	private class InvalidPropValueException extends Exception {
		InvalidPropValueException(String e) {
			super(e);
		}
	}

	/**
	 * True only for the ids of the five entity types; a null id gives false.
	 */
	public boolean isEntityType(Integer t) {
		if (t==null)
			return false;
		return t == CLASS_ID 
			|| t == ONTOLOGY_ID
			|| t == TPROPERTY_ID
			|| t == TYPE_ID
			|| t == OPROPERTY_ID;
	}

	/**
	 * Maps an entity's kind to the matching built-in type id; objects and other kinds give null.
	 */
	public Integer entityType(int ent) {
		Entity e = worker.entity(ent);
		switch (e) {
			case ONTOLOGY: return ONTOLOGY_ID;
			case ONTCLASS: return CLASS_ID;
			case TPROPERTY: return TPROPERTY_ID;
			case OPROPERTY: return OPROPERTY_ID;
			case TYPE: return TYPE_ID;
			default:
				return null;
		}
	}

	/**
	 * A false value writes nothing and a scalar is wrapped as a one-element collection. For a
	 * t-property a negative index means append after the existing values: with three values, -1
	 * becomes 3. For an o-property a negative index adds the count: with three values, -1 becomes
	 * 2.
	 */
	public void addPropValues(ObjectId obj, PropertyId prop, Object val, int index) {
		if (Interp.isFalse(val)) {
			return;
		}
		OntCollection col;
		if (val instanceof OntCollection) {
			col = (OntCollection) val;
		} else {
			col = OntCC.singleton(val);
		}
		try {
			worker.name(prop.id());
			LibrettoEnv le = getHandler().librettoEnv;
			if (prop instanceof TPropertyId) {
				TPropertyId tp = (TPropertyId) prop;
				boolean isDate = false;
				// range may be null; only a range named as the built-in date type switches on date
				// normalising.
				Integer t = worker.range(tp.id());
				if ((t !=null) && worker.name(t).equals("http://telnerio.org/#date")) {
					isDate = true;
				}
				if (index < 0) {
					index = worker.strings(obj.id(), tp.id()).length;
				}
				// Receives the pattern found by the date parser; the value written is built from
				// DateHelper.format instead.
				String[] dummyStr = new String[1];
				for (Object o : col) {
					// Wrapped values are unwrapped before their kind is checked.
					if (o instanceof ObjectContainer) {
						o = ((ObjectContainer) o).getObject();
					}
					if (o instanceof ObjectId ) {
						throw new InvalidPropValueException("The attempt to assign object " + worker.name(((ObjectId) o).id()) + " to t-property " + worker.name(prop.id()));  
					}
					else if (isEntityType(t)) {
						if (!(o instanceof EntityId)) {
							throw new RuntimeException("Can not cast value " + Helper.shortenString(o.toString()) + " to EntityType property " + worker.name(tp.id()));
						}
						int vid = ((EntityId) o).id();
						o = worker.name(vid); 
						int vtype = entityType(vid);
						if (vtype != t) {
							throw new InvalidPropValueException("Can not cast entity value " + o + "(" + worker.entity(vid) + ")" + " to EntityType property " + worker.name(tp.id()) + o + "(" + worker.name(t) + ")");
						}
					}
					String s = o.toString();
					// A date value, or text parsed in the default zone, is stored in DateHelper's form;
					// unparseable text throws InvalidDateException.
					if (isDate) {
						Date d = o instanceof Date ? (Date) o : getNormalizedDate(s, dummyStr);
						if (d == null) {
							throw new InvalidDateException(s);
						}
						s = DateHelper.format(d);
					}
					worker.write().addString(obj.id(), tp.id(), index, s);
					// Each written value advances the index, so a collection keeps its order in
					// the property.
					++index; 
				}
			} else {
				OPropertyId op = (OPropertyId) prop;
				if (index < 0) {
					index = worker.objects(obj.id(), op.id()).length+index; 
				}
				for (Object o : col) {
					if (o instanceof ObjectContainer) {
						o = ((ObjectContainer) o).getObject();
					}
					if (!(o instanceof ObjectId) ) {
						throw new InvalidPropValueException("The attempt to assign non-object " + o.toString() + " to o-property " + worker.name(prop.id()));
					}
					// Object values go in one at a time at increasing positions, starting from the
					// computed index.
					worker.write().addObject(obj.id(), op.id(), index, (((ObjectId) o).id()));
					++index; 
				}
			}
		} catch (IllegalArgumentException e) {
			throw new RuntimeException("Wrong type or too many property's values in " + worker.name(prop.id()));
		} catch (InvalidDateException e) {
			throw new RuntimeException("Invalid date format '" + e.getMessage() + '\'');
		} catch (InvalidPropValueException e) {
			throw new RuntimeException(e.getMessage());
		} catch (RangeException e) {
			throw new RuntimeException("Invalid class of assigned object in property " + worker.name(prop.id()));
		} catch (Exception e) {
			if (isMap(obj)) {
				String name = getKeyName(prop);
				if (col.isDataCol()) {
					prop = setTkey(name, obj);
					for (Object o : col) {
						if (o instanceof ObjectContainer) {
							o = ((ObjectContainer) o).getObject();
						}
						worker.write().addString(obj.id(), prop.id(), o.toString());
					}
				} else {
					prop = setOkey(name, obj);
					for (Object o : col) {
						if (o instanceof ObjectContainer) {
							o = ((ObjectContainer) o).getObject();
						}
						worker.write().addObject(obj.id(), prop.id(), ((ObjectId) o).id());
					}
				}
			} else {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Counts objects for an o-property and strings for any other property.
	 */
	public int getPropValNumber(ObjectId oo, PropertyId p) {
		BoxWorker worker = this.worker;
		if (p instanceof OPropertyId) {
			return worker.objects(oo.id(), p.id()).length;
		} else {
			return worker.strings(oo.id(), p.id()).length;
		}
	}

	/**
	 * A prefixed token is never a map key; otherwise the key counts as existing when the per-key
	 * t-class or o-class exists and has at least one object.
	 */
	public boolean doesKeyExist(Token cur) {
		if (cur.getPrefix() != null) {
			return false;
		}
		String key = cur.getName();
		String tcl = "http://telnerio.org/map#tcl-" + key;
		String ocl = "http://telnerio.org/map#ocl-" + key;
		return (worker.entity(tcl) == Entity.ONTCLASS && worker.objects(worker.id(tcl)).length != 0) ||
				(worker.entity(ocl) == Entity.ONTCLASS && worker.objects(worker.id(ocl)).length != 0);
	}

	/**
	 * The range's name picks the conversion; if the range cannot be read it becomes "" and the
	 * values are copied unchanged. Numeric ranges parse each String, and entity ranges look each
	 * name up with the expected type id. Any failure, including a type mismatch, becomes the
	 * general casting error: for an int range, ["7", "x"] adds 7 and then fails on "x".
	 */
	public OntCollection typedCollection(Collection col, TPropertyId tp) {
		String tptype;
		try {
			tptype = worker.name(worker.range(tp.id()));
		} catch (Exception e) {
			tptype = "";
		}
		try {
			OntCollection rcol;
			if (tptype.equals("http://telnerio.org/#int")) {
				rcol = OntCC.newCol(CollectionType.DATA_COL, col.size());
				for (Object s : col) {
					rcol.add(Integer.valueOf((String) s));
				}
				return rcol;
			} else if (tptype.equals("http://telnerio.org/#long")) {
				rcol = OntCC.newCol(CollectionType.DATA_COL, col.size());
				for (Object s : col) {
					rcol.add(Long.valueOf((String) s));
				}
				return rcol;
			} else if (tptype.equals("http://telnerio.org/#double")) {
				rcol = OntCC.newCol(CollectionType.DATA_COL, col.size());
				for (Object s : col) {
					rcol.add(Double.valueOf((String) s));
				}
				return rcol;
			} else if (tptype.equals("http://telnerio.org/#class")) {
				rcol = OntCC.newCol(CollectionType.DATA_COL, col.size());
				for (Object s : col) {
					Integer id = Helper.getEntityByURI(this, (String) s, CLASS_ID);
					if (id == null) {
						throw new RuntimeException("Type mismatch for entity " + s + " in t-property " + worker.name(tp.id()) + " (class entity expected)");
					}
					rcol.add(ClassId.newId(id));
				}
				return rcol;
			} else if (tptype.equals("http://telnerio.org/#tproperty")) {
				rcol = OntCC.newCol(CollectionType.DATA_COL, col.size());
				for (Object s : col) {
					Integer id = Helper.getEntityByURI(this, (String) s, TPROPERTY_ID);
					if (id == null) {
						throw new RuntimeException("Type mismatch for entity " + s + " in t-property " + worker.name(tp.id()) + " (tproperty entity expected)");
					}
					rcol.add(TPropertyId.newId(id));
				}
				return rcol;
			} else if (tptype.equals("http://telnerio.org/#oproperty")) {
				rcol = OntCC.newCol(CollectionType.DATA_COL, col.size());
				for (Object s : col) {
					Integer id = Helper.getEntityByURI(this, (String) s, OPROPERTY_ID);
					if (id == null) {
						throw new RuntimeException("Type mismatch for entity " + s + " in t-property " + worker.name(tp.id()) + " (oproperty entity expected)");
					}
					rcol.add(OPropertyId.newId(id));
				}
				return rcol;
			} else if (tptype.equals("http://telnerio.org/#type")) {
				rcol = OntCC.newCol(CollectionType.DATA_COL, col.size());
				for (Object s : col) {
					Integer id = Helper.getEntityByURI(this, (String) s, TYPE_ID);
					if (id == null) {
						throw new RuntimeException("Type mismatch for entity " + s + " in t-property " + worker.name(tp.id()) + " (type entity expected)");
					}
					rcol.add(TypeId.newId(id));
				}
				return rcol;
			} else if (tptype.equals("http://telnerio.org/#ontology")) {
				rcol = OntCC.newCol(CollectionType.DATA_COL, col.size());
				for (Object s : col) {
					Integer id = Helper.getEntityByURI(this, (String) s, ONTOLOGY_ID);
					if (id == null) {
						throw new RuntimeException("Type mismatch for entity " + s + " in t-property " + worker.name(tp.id()) + " (ontology entity expected)");
					}
					rcol.add(OntologyId.newId(id));
				}
				return rcol;
			} else {
				return OntCC.newCol(col);
			}
		} catch (Exception e) {
			throw new RuntimeException("The problems with values casting in property " + worker.name(tp.id()));
		}
	}

	/**
	 * Apart from UPDATE, the name "_" gets a freshly generated name from newName, so it always
	 * yields a new object; UPDATE looks "_" up literally. The keyword rules match getClass.
	 */
	ObjectId getObject(Token objectToken, KeyWord modifier) {
		OntologyId ont = getOntology(getTokenURI(objectToken));
		BoxWorker worker = this.worker;
		String shortname = objectToken.getName();
		String fullName = (shortname.equals("_") && modifier != KeyWord.UPDATE) ? worker.write().newName(ont.id()) : worker.name(ont.id(), shortname);
		if (worker.entity(fullName) == Entity.ONTOBJECT) {
			if (modifier == KeyWord.CREATE) {
				throw new RuntimeException("Created object " + objectToken.toString() + " already exists");
			}
			return ObjectId.newId(worker, worker.id(fullName));
		} else {
			if (modifier == KeyWord.UPDATE) {
				throw new RuntimeException("Object " + objectToken.toString() + " not found");
			}
			return ObjectId.newId(worker, worker.write().newObject(fullName));
		}
	}

// Map //

	ObjectId createMap() {
		int o; 
		try {
			o = getOntologyFromMap("").id();
		} catch (Exception e) {
			o = getOntologyFromMap("map").id();
		}
		return ObjectId.newId(worker, MapHelper.create(worker, o));
	}

	/**
	 * Creates a map and marks it temporary through TempHelper.
	 */
	public ObjectId createTempMap() {
		ObjectId tm = createMap();
		TempHelper.makeTemporary(worker, tm.id());
		return tm;
	}

	/**
	 * One-entry map holding the value under valuename; collections and scalars are stored as in
	 * setMapValue.
	 */
	public ObjectId createKeyMap(Object value, String valuename) {
		ObjectId map = createTempMap();
		setMapValue(map, valuename, value);
		return map;
	}

	public ObjectId createKeyValueMap(Object key, Object value, String keyname, String valuename) {
		ObjectId map = createTempMap();
		setMapValue(map, keyname, key);
		setMapValue(map, valuename, value);
		return map;
	}

	/**
	 * Returns the o-property that MapHelper gives for this key name on this map.
	 */
	OPropertyId setOkey(String name, ObjectId map) {
		return OPropertyId.newId(MapHelper.okey(worker, map.id(), name));
	}

	/**
	 * Returns the t-property that MapHelper gives for this key name on this map.
	 */
	TPropertyId setTkey(String name, ObjectId map) {
		return TPropertyId.newId(MapHelper.tkey(worker, map.id(), name));
	}

	/**
	 * Makes a new map and returns the o-key of that name on it.
	 */
	OPropertyId createOkey(String name) {
		return setOkey(name, createMap());
	}

	/**
	 * Anything that is not an ObjectId is never a map.
	 */
	public final boolean isMap(Object map) {
		return map instanceof ObjectId && MapHelper.isMap(worker, ((ObjectId) map).id());
	}

	public final boolean isTemporary(Object obj) {
		return obj instanceof ObjectId && TempHelper.isTemporary(worker, ((ObjectId) obj).id());
	}

	public String getKeyName(PropertyId key) {
		return MapHelper.name(worker, key.id());
	}

	/**
	 * The t-key is checked first, so a name that is both kinds resolves to its t-key; null when it
	 * is neither.
	 */
	public final PropertyId getMapKey(ObjectId map, String name) {
		BoxWorker worker = this.worker;
		int id = map.id();
		if (MapHelper.isTkey(worker, id, name)) {
			return TPropertyId.newId(MapHelper.tkey(worker, id, name));
		}
		if (MapHelper.isOkey(worker, id, name)) {
			return OPropertyId.newId(MapHelper.okey(worker, id, name));
		}
		return null;
	}

	/**
	 * Reads t-key strings or o-key objects; otherwise it tries a map-ontology property of that
	 * name, and a failed read gives null. The result is also null when nothing is found, when the
	 * values are empty or when the first value equals Boolean.FALSE.
	 */
	public OntCollection getMapKeyValues(ObjectId map, String name) {
		BoxWorker worker = this.worker;
		int mapId = map.id();
		Collection c = null;
		if (MapHelper.isTkey(worker, mapId, name)) {
			c = Arrays.asList(worker.strings(mapId, MapHelper.tkey(worker, mapId, name)));
		} else if (MapHelper.isOkey(worker, mapId, name)) {
			c = ObjectId.convert(worker, worker.objects(mapId, MapHelper.okey(worker, mapId, name)));
		} else {
			String fn = "http://telnerio.org/map#" + name;
			Entity entity = worker.entity(fn);
			try {
				if (entity ==  Entity.TPROPERTY) {
					c = Arrays.asList(worker.strings(mapId, worker.id(fn)));
				}
				if (entity ==  Entity.OPROPERTY) {
					c = ObjectId.convert(worker, worker.objects(mapId, worker.id(fn)));
				}
			} catch (Exception e) {
				return null;
			}
		}
		if (c == null) {
			return null;
		}
		if (c.isEmpty()) {
			return null;
		}
		if (c.iterator().next().equals(Boolean.FALSE)) {
			return null;
		}
		if (c.isEmpty()) {
			return null;
		}
		return OntCC.newCol(c);
	}

	/**
	 * Data collections are written as strings under a t-key and object collections as objects
	 * under an o-key; a collection of neither kind and a null value write nothing. A scalar
	 * ObjectId goes to an o-key, any other scalar to a t-key as its toString.
	 */
	public void setMapValue(ObjectId map, String key, Object value) {
		BoxWorker worker = this.worker;
		BoxWriter writer = worker.write();
		int mapId = map.id();
		if (value instanceof OntCollection) {
			if (((OntCollection) value).isDataCol()) {
				TPropertyId tp = setTkey(key, map);
				int propId = tp.id();
				for (Object d : (OntCollection) value) {
					writer.addString(mapId, propId, d.toString());
				}
			} else if (((OntCollection) value).isObjCol()) {
				OPropertyId op = setOkey(key, map);
				int propId = op.id();
				for (Object d : (OntCollection) value) {
					writer.addObject(mapId, propId, ((ObjectId) d).id());
				}
			}
		} else if (value != null) {
			if (value instanceof ObjectId) {
				writer.addObject(mapId, setOkey(key, map).id(), ((ObjectId) value).id());
			} else {
				writer.addString(mapId, setTkey(key, map).id(), value.toString());
			}
		}
	}

	/**
	 * Only maps are accepted; MapHelper removes the named key.
	 */
	public void removeMapKey(ObjectId map, String key) {
		if (!isMap(map)) {
			throw new RuntimeException("OntObject is not map in 'removeMapValues'");
		}
		MapHelper.removeKey(worker, map.id(), key);
	}

	/**
	 * Lists the names of t-keys only, and rejects non-maps.
	 */
	public Collection<String> getAllMapTKeys(ObjectId map) {
		BoxWorker worker = this.worker;
		if (!MapHelper.isMap(worker, map.id())) {
			throw new RuntimeException("Trying to get keys in non-map");
		}
		return Arrays.asList(MapHelper.getTKeys(worker, map.id()));
	}

	/**
	 * Creates the class in the named ontology, which is created if missing, and makes it a
	 * subclass of the map base class.
	 */
	ClassId createMapSubClass(String uri, String name) {
		BoxWorker worker = this.worker;
		int map = worker.resolve("http://telnerio.org/map#Map");
		int cl = worker.write().newClass(worker.name(getOntology(uri).id(), name));
		worker.write().addSubclass(map, cl);
		return ClassId.newId(cl);
	}

// Delete //

	private boolean belongsTo(int elem, int[] array) {
		for (int i : array) {
			if (i == elem) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Links from other objects are removed before the object itself is deleted.
	 */
	public void objectForceDelete(int dd) {
		objectForceDelink(dd);
		worker.write().delete(dd);
	}

	/**
	 * Values are scanned from last to first so that removing index i does not shift indexes still
	 * to be checked: for values [a, dd, dd] it removes 2 and then 1.
	 */
	void objectForceDelink(int dd) {
		int[] owners = worker.owners(dd);
		for (int oi : owners) {
			int[] props = worker.oprops(oi);
			for (int pi : props) {
				worker.range(pi);
				int[] values = worker.objects(oi, pi);
				for (int i = values.length - 1; i >= 0; i--) {
					int vi = values[i];
					if (vi == dd) {
						worker.write().removeValue(oi, pi, i);
					}
				}
			}
		}
	}

	/**
	 * A String is searched as a data value through t-properties and any other argument is cast to
	 * Integer and searched through o-properties. The result is flat triples of owner, property and
	 * index, with indexes descending within a property: owner 5, property 9 and values [x, dd, dd]
	 * give 5,9,2,5,9,1.
	 */
	public List<Integer> getOwners(Object dd) {
		boolean isobject = false;
		int[] owners;
		if (dd instanceof  String) {
			owners = worker.owners((String) dd);
		} else {
			isobject = true;
			owners = worker.owners((Integer) dd);
		}
		ArrayList<Integer> triples = new ArrayList<>();
		for (int oi : owners) {
			int[] props;
			if (isobject)
				props = worker.oprops(oi);
			else
				props = worker.tprops(oi);
			for (int pi : props) {
				Object[] values;
				if (isobject) {
					int[] vals = worker.objects(oi, pi);
					values = new Object[vals.length];
					for (int i = 0; i < vals.length; i++) values[i] = vals[i];
				} else {
					String[] vals = worker.strings(oi, pi);
					values = new Object[vals.length];
					for (int i = 0; i < vals.length; i++) values[i] = vals[i];
				}
				for (int i = values.length - 1; i >= 0; i--) {
					Object vi = values[i];
					if (vi.equals(dd)) {
						triples.add(oi);
						triples.add(pi);
						triples.add(i);
					}

				}
			}
		}
		return triples;
	}

	/**
	 * Values of every o- and t-property of the class are cleared from the object before its
	 * membership in the class is removed.
	 */
	public void objectRemoveFromClass(int cl, int rm) {
		int[] props = worker.oprops(cl);
		for (int p : props) {
			worker.write().removeValues(rm, p);
		}
		props = worker.tprops(cl);
		for (int p : props) {
			worker.write().removeValues(rm, p);
		}
		worker.write().removeObjectClass(rm, cl);
	}

	// DateTime //

	private static final int FORNUM = 20;
	private static final String[] formats = new String[FORNUM];
	private static final DateFormat[] dateformats = new DateFormat[FORNUM];
	/**
	 * vartz is one static zone whose raw offset parseDate overwrites for every string with an
	 * explicit offset.
	 */
	private static final TimeZone utc = new SimpleTimeZone(0, "utc");
	private static final TimeZone vartz = new SimpleTimeZone(0, "utc");
	static {
		formats[0] = "yyyy-MM-dd HH:mm:ss.SSSZ";
		formats[1] = "yyyy/MM/dd HH:mm:ss.SSSZ";
		formats[2] = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
		formats[3] = "yyyy/MM/dd'T'HH:mm:ss.SSSZ";

		formats[4] = "yyyy-MM-dd HH:mm:ss.SSS";
		formats[5] = "yyyy/MM/dd HH:mm:ss.SSS";
		formats[6] = "yyyy-MM-dd'T'HH:mm:ss.SSS";
		formats[7] = "yyyy/MM/dd'T'HH:mm:ss.SSS";

		formats[8] = "yyyy-MM-dd HH:mm:ss";
		formats[9] = "yyyy/MM/dd HH:mm:ss";
		formats[10] = "yyyy-MM-dd'T'HH:mm:ss";
		formats[11] = "yyyy/MM/dd'T'HH:mm:ss";

		formats[12] = "yyyy-MM-dd HH:mm";
		formats[13] = "yyyy/MM/dd HH:mm";
		formats[14] = "yyyy-MM-dd'T'HH:mm";
		formats[15] = "yyyy/MM/dd'T'HH:mm";

		formats[16] = "yyyy-MM-dd";
		formats[17] = "yyyy/MM/dd";
		formats[18] = "yyyy-MM-dd";
		formats[19] = "yyyy/MM/dd";

		for (int i=0; i<FORNUM; ++i) {
			dateformats[i] =
					new SimpleDateFormat(formats[i]);
		}
	}

	/**
	 * Unchecked, so it leaves the value loop in addPropValues and is caught there to build the
	 * date error message.
	 */
	public static class InvalidDateException extends RuntimeException {
		public InvalidDateException(String message) {
			super(message);
		}
	}

	public TimeZone getDefaultTZ() {
		return handler.defaultTZ;
	}

	public void setDefaultTZ(TimeZone tz) {
		handler.defaultTZ = tz;
	}

	public Map<String, TimeZone> getTimeZones() {
		return handler.timeZones;
	}

	/**
	 * Needs a digit at the current character and consumes the whole digit run: "42" gives 4 and
	 * then 4*10+2 = 42.
	 */
	private static int parseNumber(CharStream in) {
		int num = 0;
		if (!Character.isDigit(in.ch)) {
			throw new RuntimeException("");
		}
		while (Character.isDigit(in.ch)) {
			num = num * 10 + in.ch - '0';
			in.next();
		}
		return num;
	}

	/**
	 * Reads exactly one digit, used for the fixed hhmm form of zone offsets.
	 */
	private static int getDigit(CharStream in) {
		if (!in.isDigit()) {
			throw new RuntimeException("");
		}
		int n = in.ch - '0';
		in.next();
		return n;
	}


	/**
	 * Reads year, month and day split by '/' or '-', then an optional time after ' ' or 'T', and
	 * tracks which pattern matches. For a form like yyyy/MM/ddThh:mm it gives shiftz 12, shifts 1
	 * and shiftt 2, which selects pattern 15. Month and day are not range-checked here and go to
	 * GregorianCalendar as given.
	 */
	static Date parseDate(String str, TimeZone tz, String[] frm) {
		CharStream in = CharStream.createCharStream();
		in.rewindCharStream(new StringReader(str));
		int hour = 0, minute = 0, second = 0,  millisecond = 0;
		int abshour = 0, absminute = 0;
		boolean isAbsolute = false;
		boolean isAbsMinus = false;
		int shiftz = 16; // shift to the date-only formats
		int shiftt = 0;
		int shifts = 0;
		int year = parseNumber(in);
		if ((in.ch != '/') && (in.ch != '-')) {
			throw new RuntimeException("");
		}
		in.nextChk();
		int month = parseNumber(in);
		if ((in.ch != '/') && (in.ch != '-')) {
			throw new RuntimeException("");
		}
		// Only the second separator sets shifts, so the first one may be either character.
		if (in.ch == '/')
			shifts = 1; // shift to '/'
		in.nextChk();
		int day  = parseNumber(in);
		// With a separator but no digits after it the result stays date-only; a 'T' then still
		// adds 2 and selects pattern 18.
		if ((in.ch == ' ') || (in.ch == 'T')) {
			if (in.ch == 'T'){
				shiftt = 2; // shift to T
			}
			in.next();
			if (Character.isDigit(in.ch)) {
				hour = parseNumber(in);
				if (hour > 23) {
					throw new RuntimeException("");
				}
				if (in.ch != ':') {
					throw new RuntimeException("");
				}
				in.nextChk();
				minute = parseNumber(in);
				shiftz = 12;
				if (in.ch == ':') {
					in.nextChk();
					second = parseNumber(in);
					shiftz = 8;
					if (in.ch == '.') {
						in.nextChk();
						millisecond = parseNumber(in);
						shiftz=4;
					}
				}
				// A zone suffix is checked only after a time part. 'Z' means offset zero; a sign
				// must be followed by hhmm, with at most 14 hours and 59 minutes.
				if ((in.ch == '+') || (in.ch == '-')) {
					if (in.ch == '-') {
						isAbsMinus = true;
					}
					isAbsolute = true;
					in.nextChk();
					abshour = getDigit(in) * 10;
					abshour += getDigit(in);
					if (abshour > 14) {
						throw new RuntimeException("");
					}
					absminute = getDigit(in) * 10;
					absminute += getDigit(in);
					if (absminute > 59) {
						throw new RuntimeException("");
					}
					shiftz = 0;
				} else if (in.ch == 'Z') {
					shiftz = 0;
					isAbsolute = true;
				}
			}
		}
		Calendar c;
		// An explicit offset sets vartz: "+0530" gives 5*3600000 + 30*60000 = 19800000 ms, and 'Z'
		// leaves it at 0; otherwise the zone passed in is used.
		if (isAbsolute) {
			c = new GregorianCalendar(
					year, month - 1, day, hour, minute, second);
			int shift = abshour*3600000+absminute*60000;
			if (isAbsMinus)
				shift = -shift;
			vartz.setRawOffset(shift);
			c.setTimeZone(vartz);
		} else {
			c = new GregorianCalendar(
					year, month - 1, day, hour, minute, second);
			c.setTimeZone(tz);
		}
		// Milliseconds are added after the calendar computes the instant, and they are read as a
		// plain integer, so ".5" adds 5 ms while ".500" adds 500.
		Date date = new Date(c.getTimeInMillis()+millisecond);
		// Utc format
		new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(date);
		// The caller's array must have at least one element; slot 0 receives the matched pattern.
		frm[0] = formats[shiftz + shifts + shiftt];
		return date;
	}

	/**
	 * Any parse failure gives null instead of an exception.
	 */
	public static Date getNormalizedDate(String date, TimeZone tz, String[] frm) {
		try {
			return parseDate(date, tz, frm);
		} catch (Exception e) {
			return null;
		}
	}


	/**
	 * Parses in the handler's current default zone.
	 */
	public Date getNormalizedDate(String date, String[] format) {
		return getNormalizedDate(date, getDefaultTZ(), format);
	}  

	public Date getNormalizedDate(String date) {
		return getNormalizedDate(date, getDefaultTZ(), new String[1]);
	}

	/**
	 * Null zones fall back to the default. The date is read in tz1 and printed in tz2 with the
	 * pattern it was read with, so the output keeps the input's layout; a pattern with a zone part
	 * prints tz2's offset.
	 */
	String convertDate(String date, TimeZone tz1, TimeZone tz2) {
		if (tz1 == null)
			tz1 = getDefaultTZ();
		if (tz2 == null)
			tz2 = getDefaultTZ();
		String[] format = new String[1];
		Date d = getNormalizedDate(date, tz1, format);
		if (d == null) {
			throw new InvalidDateException(date);
		}
		DateFormat df = new SimpleDateFormat(format[0]);
		df.setTimeZone(tz2);		
		return df.format(d);
	}

	// Embedded languages support //

	public void addEmbeddedLanguage(EmbeddedLanguage embeddedLanguage) {
		parser.addEmbeddedLanguage(embeddedLanguage);
	}
        
	/**
	 * A temporary input stream is pushed, one path term is read, and the finally block pops it so
	 * the parser's input stack is restored even when reading throws.
	 */
	public Token getPathTerm(Reader reader) {
		CharStream inin = CharStream.createCharStream();
		inin.rewindCharStream(reader);
		parser.pushIn(inin);
		try {
			return parser.getPathTerm(null);
		} finally {
			parser.popIn();
		}
	}
        
	/**
	 * pushIn0 and pushIn1 both call parser.pushIn1 and differ only in the boolean they pass;
	 * popIn1 undoes either push.
	 */
	public void pushIn0(CharStream inin) {
		parser.pushIn1(inin, false);
	}

	public void pushIn1(CharStream inin) {
		parser.pushIn1(inin, true);
	}


	public void popIn1() {
		parser.popIn1();
	}

	/**
	 * Evaluates with the last two Interp.eval arguments null.
	 */
	public Object eval(Object o, Object quoted) {
		return interp.eval(o, quoted, null, null);
	}

	public void addToEmbeddedExp(Token tok) {
		embeddedExp.add(tok);
	}

	/**
	 * Sets the stop flag on the shared handler, so every context using that handler sees it.
	 */
	public void stop() {
		handler.stop = true;
	}
	
	/**
	 * The whole string must match the pattern, which is compiled again on each call.
	 */
	public static boolean checkSyntax(String str, String ptrn) {
		return Pattern.compile(ptrn, 0).matcher(str).matches();
	}

	
	/**
	 * Returns null when Handler.ALL_DEFAULT is off. Otherwise it returns the only ontology URI
	 * that holds the local name, null when none does, and throws when two do.
	 */
	public String checkLocalInOntologies(String local) {
		int[] ontos = worker.ontologies();
		if (!Handler.ALL_DEFAULT)
			return null;
		String uri = null;
		for (int onto: ontos) {
			String ur = worker.name(onto);
			String nm = ur + '#' + local;
			Integer n = worker.id(nm);
			if (n != null) {
				if (uri != null) {
					throw new RuntimeException("Ambiguous local name " + local + " can be interpreted as " + uri + '#' + local + " and " + nm + ". Use explicit ontology prefixes.");
				}
				uri = ur;
			}
		}
		return uri;
	}
        
	/**
	 * The shared environment is rebound to this context before it is returned, so it refers to
	 * whichever context called last.
	 */
	public LibrettoEnv getLE() {
		handler.librettoEnv.setLocalContext(this);
		return handler.librettoEnv;
	}

}
