package org.telnerio.libretto.helper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;

import org.telnerio.box.BoxWorker;
import org.telnerio.box.BoxWriter;
import org.telnerio.box.Entity;
import org.telnerio.libretto.BreakException;
import org.telnerio.libretto.ChoicePoint;
import org.telnerio.libretto.Interp;
import org.telnerio.libretto.LabelException;
import org.telnerio.libretto.LocalContext;
import org.telnerio.libretto.ReturnException;
import org.telnerio.libretto.ThroughException;
import org.telnerio.libretto.adapter.ClassId;
import org.telnerio.libretto.adapter.EntityId;
import org.telnerio.libretto.adapter.FunctionId;
import org.telnerio.libretto.adapter.OPropertyId;
import org.telnerio.libretto.adapter.ObjectId;
import org.telnerio.libretto.adapter.OntologyId;
import org.telnerio.libretto.adapter.TPropertyId;
import org.telnerio.libretto.adapter.TypeId;
import org.telnerio.libretto.collection.OntCC;
import org.telnerio.libretto.collection.OntCollection;
import org.telnerio.libretto.function.FunctionDef;
import org.telnerio.libretto.function.LibrettoFunction;
import org.telnerio.libretto.getchar.CharStream;
import org.telnerio.libretto.parser.FunctionTable;
import org.telnerio.libretto.parser.Parser;
import org.telnerio.libretto.parser.Sequence;
import org.telnerio.libretto.parser.Token;
import org.telnerio.libretto.parser.TokenType;
import org.telnerio.libretto.parser.VarTable;

public class Helper
{
	public static int SHORTEN_LENGTH = 7;

	/**
	 *	Get true if ch is letter or _.
	 */
	public static boolean isFirstNameLetter(Character ch) {
		return Character.isLetter(ch) || ch == '_';
	}

	/**
	 * Get true if ch is letter or digit or - or _.
	 */
	public static boolean isNextNameLetter(Character ch) {
		return Character.isLetterOrDigit(ch) || ch == '-' || ch == '_';
	}

	/**
	 * Check and separate a string, containing QName, into the prefix and the local name.
	 * @param str A string, containing an entity name.
	 * @param where A string, containing a description of a context.
	 * @return The answer.
	 */
	public static String[] getQName(String str, String where)
	{
		if (str == null || str.equals(""))
			throw new RuntimeException("Entity name not found in " + where);
		char[] ch = str.toCharArray();
		if (ch[0] == '*' || ch[0] == '.') {
			// A lone "*" or "." means the default ontology itself, so both parts are empty.
			if (ch.length == 1) return new String[] {"", ""};
			throw new RuntimeException("Invalid name " + shortenString(str) + where);
		}

		StringBuilder nameChars	 = new StringBuilder();
		nameChars.setLength(0);
		String nsprefix = null;
		String name = null;
		if (!isFirstNameLetter(ch[0]) && ch[0]!= ':') throw new RuntimeException("Invalid name \"" + str + "\" in " + where);
		for (int i=0; i < ch.length; i++) {
			// Only the first ':' splits the name, and later colons stay in the local part.
			// Examples: "p:Thing" gives {"p","Thing"}, ":Thing" gives {"","Thing"} and "p:*" gives
			// {"p",""}. A name with no colon gives a null prefix.
			if (ch[i] == ':' && nsprefix == null) {
				nsprefix = nameChars.toString();
				nameChars.delete(0, nameChars.length());
				if (!isNextNameLetter(ch[i]) && nsprefix == null)
					throw new RuntimeException("Something wrong in prefix of name " + shortenString(str, SHORTEN_LENGTH) + where);
				// A trailing ':' has no local part and is rejected.
				if (i == ch.length - 1) throw new RuntimeException("Invalid local part in name \"" + shortenString(str) + "\" " + where);
				if (ch[i+1] == '*' && ch.length - 1 == i+1) return new String[] {nsprefix, ""};
			} else nameChars.append(ch[i]);
		}
		name = nameChars.toString();
		return new String[] {nsprefix, name};
	}	

	/**
	 * @param str Initial string.
	 * @return String, made in according to string.
	 */
	public static String escapeString(String str) {
		char[] sr = str.toCharArray();
		StringBuilder sb = new StringBuilder();
		for(char ch: sr) {
			switch(ch) {
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\t':
					sb.append("\\t");
					break;
				case '\f':
					sb.append("\\f");
					break;
				case '\b':
					sb.append("\\b");
					break;
				case '"':
				case '\'':
				case '\\':
				case '{':
					sb.append("\\");
				default:
					sb.append(ch);
					break;
			}
		}
		return sb.toString();
	}

	/**
	 * @param str Initial string.
	 * @param quote Symbol ' or ". 
	 * @return String, made in according to string.
	 */
	public static String escapeQuote(String str, char quote) {
		char[] sr = str.toCharArray();
		StringBuilder sb = new StringBuilder();
		for(char ch: sr) {
			if (ch == quote || ch == '\\') sb.append("\\");
			sb.append(ch);
		}
		return sb.toString();
	}

	public static String getFullByName(LocalContext lc, String name, String where) {
		// Names already given as full http URIs are returned unchanged.
		if (name.startsWith("http://")) return name;
		String[] nm = getQName(name, where);
		if (nm[1] == null) throw new RuntimeException("Wrong name in " + where);
		String uri = lc.getHandler().getUriByPrefix(nm[0], where);
		// An empty local part resolves to the ontology URI itself. Otherwise the result is
		// "<uri>#local".
		if (nm[1].equals("")) return uri;
		return uri + "#" + nm[1]; 
	}

	/**
	 * @param lc Local context.
	 * @param tk A token, representing an entity.
	 * @param where Invocation place, for diagnostics.
	 * @return EntityId if the entity is found or null.
	 */
	public static EntityId getEntityByToken(LocalContext lc, Token tk, String where) {
		String prefix = tk.getPrefix();
		String name = tk.getName();
		// A missing name becomes "*", which resolves to the ontology named by the prefix, or to
		// the default ontology.
		if (name == null) name = "*";
		if (prefix != null && !prefix.equals("")) {name = prefix + ":" + name;}
		return getEntityByString(lc, name, null, where);
	}

	/**
	 * @param lc Local context.
	 * @param name Name of the entity
	 * @param type Type of entity to check (in not null).
	 * @param where Invocation place, for diagnostics.
	 * @return EntityId if the entity is found or null.
	 */
	public static EntityId getEntityByString(LocalContext lc, String name, Entity type, String where) {
		BoxWorker worker = lc.getWorker();
		Integer id = worker.id(name);
		// The name is first tried as a full URI. Only if that fails is it expanded as a QName, and
		// an expansion failure is reported with the name as given.
		if (id == null) { 
			String nn = name;
			try {name = getFullByName(lc, nn, where); } catch (Exception e) {
				throw new RuntimeException("Failed to find entity \"" + nn + "\"");
			}
			id = worker.id(name);
		}
		return getEntityById(lc, id, type, where);
	}
	
	/**
	 * @param obj Object to check.
	 * @param e Type of entity to check if not null.
	 * @return Id of the entity if it has the expected type or null.
	 */
	public static Integer checkEntity(Object obj, Entity e) {
		if (e == null) {
			return obj instanceof EntityId ? ((EntityId) obj).id() : null;
		}
		switch(e) {
		case ONTOLOGY:
			if (obj instanceof OntologyId) return ((EntityId) obj).id();
			break;
		case ONTCLASS:
			if (obj instanceof ClassId) return ((EntityId) obj).id();
			break;
		case OPROPERTY:
			if (obj instanceof OPropertyId) return ((EntityId) obj).id();
			break;				
		case TPROPERTY:
			if (obj instanceof TPropertyId) return ((EntityId) obj).id();
			break;
		case ONTOBJECT:
			if (obj instanceof ObjectId) return ((EntityId) obj).id();
			break;
		case TYPE:
			if (obj instanceof TypeId) return ((EntityId) obj).id();
			break;
			default:
		}
		return null;
	}

	/**
	 * Create anonymous unnamed entity (object entity) in the given ontology.
	 * @param lc Context(LocalContext, BoxWorker, or BoxWriter).
	 * @param ont OntologyId or internal ontology id.
	 * @return Id of created anonymous entity.
	 */
	public static Integer createAnonym(Object lc, Object ont) {
		BoxWriter writer;
		// Three kinds of context are accepted, and any other kind yields null instead of an error.
		if (lc instanceof LocalContext) {
			writer = ((LocalContext) lc).getWorker().write();
		}	
		else if (lc instanceof BoxWorker) {
			 writer = ((BoxWorker) lc).write();
		}
		else if (lc instanceof BoxWriter)
			writer = (BoxWriter) lc;
		else return null;

		int oid;
		if (ont instanceof OntologyId) 
			oid = ((OntologyId) ont).id(); 
		else if (ont instanceof Integer)
			oid  = (Integer) ont;
		else 
			return null;

		// A fresh name is generated inside the target ontology before the object is created under
		// it.
		String name = writer.newName(oid);
		return writer.newObject(name);
	}

	/**
	 * @param lc Context.
	 * @param id Id of the entity.
	 * @return EntityId.
	 */
	public static EntityId getEntityById(LocalContext lc, Integer id, Entity type, String where) {
		if (id == null)	return null;
		// If the entity's kind differs from the requested type, the result is null rather than an
		// error.
		if (type != null && type != lc.getWorker().entity(id)) return null;
		switch(lc.getWorker().entity(id)) {
		case ONTOLOGY: return OntologyId.newId(id);
		case ONTCLASS: return ClassId.newId(id);
		case OPROPERTY: return OPropertyId.newId(id);
		case TPROPERTY: return TPropertyId.newId(id);
		case ONTOBJECT:	return ObjectId.newId(lc.getWorker(), id);
		case TYPE: return TypeId.newId(id);
		}
		return null;
	}
	
	/**
	 * Checks that "name" arguments is defined.
	 * @param obj A checked argument.
	 * @param where A code, name of predicate, throwing this exception.
	 * @param comment This comment is posted at the end of exception message.
	 */
	public static void checkStatic(Object obj, String where, String comment) {
		if (obj == null)
		 throw new RuntimeException("Unknown argument in " + where + ". " + where + " is static and its argument can not depend on the context " + comment);
	}

	/**
	 * Get the short string representation of the object.
	 * @param obj The object to be printed.
	 * @return The string representation.
	 */
	public static String shortenString(Object obj) {
		return shortenString(obj, SHORTEN_LENGTH);
	}

	/**
	 * Get the shortened string representation of the object if it is too long.
	 * @param obj The object to be printed.
	 * @param length The length threshold for shortening.
	 * @return The string representation.
	 */
	public static String shortenString(Object obj, int length) {
		String str = obj.toString();
		// With the default length of 7, strings shorter than 12 chars come back whole. Longer ones
		// keep the first 4 and last 3 chars, so "abcdefghijklm" becomes "abcd..klm".
		if (str.length() < length + 5) return str;
		char[] ch = str.toCharArray();
		return String.copyValueOf(ch, 0, 4) + ".." + String.copyValueOf(ch, ch.length - 3, 3);
	}

	/**
	 * Get the id of an entity by its uri, checking its type if given.
	 * @param lc Local context.
	 * @param uri URI of the entity.
	 * @param typeId Expected entity type or null.
	 * @return Id of the entity or null.
	 */
	public static Integer getEntityByURI(LocalContext lc, String uri, Integer typeId) {
		BoxWorker worker = lc.getWorker();
		Integer id = worker.id(uri);
		if (id == null) return null;
		if (typeId != null) {
			int t = lc.entityType(id);
			if (t == typeId) return id; else return null;
		}
		return  id;
	}	

	/**
	 * Get the ontology id of an ontology by its name or return it if it is already present.
	 * A name starting with '+' creates a temporary ontology if not found.
	 * @param lc Local context.
	 * @param onto Integer id, OntologyId, prefix or URI of the ontology.
	 * @return Id of the ontology or exception Exception.
	 */
	public static OntologyId getOntologyByAll(LocalContext lc, Object onto) {
		if (onto instanceof Integer)
			return OntologyId.newId((Integer) onto);
		if (onto instanceof OntologyId) return (OntologyId) onto;
		
		if (onto instanceof String) {
			boolean create = false;
			String sonto = (String) onto;
			// A leading '+' asks for a temporary ontology to be created when the name cannot be
			// found. The '+' itself is not part of the name.
			if (sonto.length() > 0 && sonto.charAt(0) == '+') {create = true; sonto = sonto.substring(1, sonto.length());}
			// An empty string or a string shaped like a prefix is looked up in the prefix mapping.
			// Anything else is resolved as a URI.
			if (sonto.equals("") || Parser.prefixPattern.matcher(sonto).matches()) {
				String uri = lc.getHandler().getMapping().get(sonto); 
				if (uri == null) {
					if (!create) 
						throw new RuntimeException("Ontology with prefix '" + sonto + "' not found");
					else { 
						uri = Parser.createTempOntology(lc.getWorker());
						lc.getOntology(uri);
						// The new temporary ontology is registered under the given name, so later
						// lookups of that name find it.
						lc.getHandler().getMapping().put(sonto, uri);
					}
				}
				onto = uri;
			}
			int ontid;
			// This also covers a prefix that maps to a URI the worker cannot resolve.
			try {ontid = lc.getWorker().resolve((String) onto);} catch (Exception e) {
				if (!create) 
					throw new RuntimeException("Ontology with prefix '" + sonto + "' not found");
				else {
					String uri = Parser.createTempOntology(lc.getWorker());
					lc.getOntology(uri);
					lc.getHandler().getMapping().put(sonto, uri);
					ontid = lc.getWorker().resolve(uri);
				}
			}
			return OntologyId.newId(ontid);
		}
		else
		throw new RuntimeException("The 1st argument must be an ontology name or an ontology datatype valuel");
	}

	public static Token getNakedObjectCreater(Token tok1)
	{
		Token tok = tok1;
		Sequence seq;
		do
		{
			// Descends only through chains of single-element query or term tokens, and gives null
			// as soon as the chain branches or ends elsewhere.
			if (tok.getType() != TokenType.QUERY_INSTR && tok.getType() != TokenType.TERM_EXP) 
				return null;
			seq = tok.getSeq();
			if (seq.size() != 1) 
				return null;
			tok = seq.getLast();
		}
		while (tok.getType() != TokenType.MAP_OBJECT_CREATOR);

		seq = tok.getSeq();
		for (int i=0; i < seq.size(); i++) {
			Token subtok = seq.get(i);
			if (subtok.getType() == TokenType.OBJ_MODIFIER) {
				// Modifiers are removed from the token tree in place. The index steps back because
				// removal shifts the next token into slot i.
				seq.remove(i);
				i--;
			}
		}
			
		// The outer token is returned, not the object creator found inside it.
		return tok1;
	}
	/**
	 * Construct input stream for a specific protocol or file.
	 * @param filing String, describing file with a protocol.
	 * @return Correponding inputStream.
	 * @throws IOException 
	 */
	public static InputStream getProtocolStream(String filing) throws IOException {
		InputStream in = null;
		int pos = filing.indexOf("://");
		String protocol, locaddr;
		// Without a "://" scheme, the string is taken as a local file path.
		if (pos >= 0) {
			protocol = filing.substring(0, pos);
			locaddr = filing.substring(pos+3);
		} else {
			protocol = "file";
			locaddr = filing;
		}
		try {
			if (protocol.equals("file")) {
				in = new FileInputStream(locaddr);
			} else if (protocol.equals("http")) {
				// The full string, scheme included, is handed to URL.
				URL url = new java.net.URL(filing);
				in = url.openStream();
			} else if (protocol.equals("ftp")) {
			}
		} catch (Exception e)
		{
			// Only the message survives, and the original exception is not attached as the cause.
			throw new IOException(e.getMessage());
		}
		// For ftp or any other scheme, the result is null.
		return in;
	}

	/**
	 * The stream of getProtocolStream, read in the encoding enc. An unknown encoding closes the
	 * stream before the error goes on.
	 */
	public static BufferedReader getProtocolReader(String filing, String enc) throws IOException {
		InputStream is = getProtocolStream(filing);
		try {
			return new BufferedReader(new InputStreamReader(is, enc));
		} catch (IOException e) {
			is.close();
			throw e;
		}
	}

	public static Object getNormalized(Object o) {
		if (!(o instanceof OntCollection)) return o;
		OntCollection sc = (OntCollection) o;
		// A single-element collection is unwrapped to its element, and an empty one becomes FALSE.
		if (sc.size() == 1) return sc.get(0);
		if (sc.size() > 1) return sc;
		return Boolean.FALSE;
	}

	public static String shortName(LocalContext lc, Object entity) {
		if (entity instanceof String) {
			BoxWorker  worker = lc.getWorker();
			Integer cid = worker.id((String) entity);
			Integer onto = worker.ontology(cid);
			String shortname = lc.getHandler().getPrefixByURI(worker.name(onto));
			shortname += ":" + worker.local(cid);
			return shortname;
		}
		if (entity instanceof Token) {
			Token tk =  (Token) entity;
			String shortname = lc.getHandler().getPrefixByURI(lc.getTokenURI(tk));
			shortname += ":" + tk.getName();
			return shortname;
		}
		return null;
	}

	/**
	 * Generate the sha hash of the uri.
	 * @param uri URI to hash.
	 * @return Hexadecimal hash string.
	 */
	public static String sha(String uri)
	{
		try {
			// "SHA" names SHA-1 in the standard Java providers.
			MessageDigest m = MessageDigest.getInstance("SHA");
			m.update(uri.getBytes("UTF-8"));
			// With signum 1 the digest is read as a positive number. toString(16) drops leading
			// zeros, so the hex string can be shorter than the full digest length.
			return new BigInteger(1, m.digest()).toString(16); 
		} catch (Exception e)
		{
			 throw new RuntimeException(e);
		}
	}

	/**
	 * Get datatype Id.
	 * @param dt Token, naming the datatype.
	 * @return The datatype.
	 */
	public static TypeId getDatatype(LocalContext lc, Token dt)
	{
		String full_name = lc.getFullName(dt);
		TypeId tp = lc.getDatatype(full_name);
		if (tp == null) throw new RuntimeException("Datatype '" + dt.getName() + "' not found");
		return tp;
	}

	/**
	 * @param val Collectin of values.
	 * @param delim String delimiter.
	 * @return The values joined by the delimiter.
	 */
	public static String col2String(Object val, String delim) {
		String value;
		if (val instanceof OntCollection) {
			StringBuilder sb = new StringBuilder();
			int i = 0;
			for (Object o: (OntCollection) val) {
				// The delimiter goes only between elements, so an empty collection gives "".
				if (i > 0) sb.append(delim);
				sb.append(o.toString());
				i++;
			}
			value = sb.toString();
		} else value = val.toString();
		return value;
	}

	/**
	 * Given a possibly typed element or an object, transform into a typed
	 * object collection.
	 * 
	 * @param vals Value or collection of values.
	 * @return The resulting collection.
	 */
	public static OntCollection wrapInCol(Object vals) {
		OntCollection ovals;
		if (vals instanceof OntCollection) {
			// An empty collection is returned as is.
			if (((OntCollection) vals).size() == 0)
				return (OntCollection) vals;
			Object fst = ((OntCollection) vals).get(0);
			// Only the first element is checked for a choice point. If it is one, its collection
			// replaces the whole input.
			if (fst instanceof ChoicePoint)
				return ((ChoicePoint) fst).getCollection();
			ovals = (OntCollection) vals;
		} else if (vals instanceof ChoicePoint)
			ovals = ((ChoicePoint) vals).getCollection();
		else if (Interp.isFalse(vals)) {
			ovals = OntCC.newCol();
		} else
			ovals = OntCC.singleton(vals);
		return ovals;
	}

	/**
	 * Apply function funcobj (may be user-defined or builtin) to its arguments args.
	 * @param funcobj Object, containing function.
	 * @return The answer.
	 */
	public static Object applyFunction(LocalContext lc, Object curvalue, Integer index, Object previous, Object funcobj, Object[] rargs) {
		if (funcobj instanceof FunctionId) {
			VarTable vars = lc.getVars();
			int fid = ((FunctionId) funcobj).id();
			FunctionTable functions = lc.getHandler().getFunctions();
			FunctionDef fd = functions.getDefinition(fid);
			int arity = fd.getArity();
			// Slot 0 of rargs holds the current value, so only the remaining entries count as
			// actual parameters. For example, rargs of length 3 means arity 2.
			int parity = rargs.length - 1;
			if (arity != parity) 
				throw new RuntimeException("The arity of function " + ((FunctionId) funcobj).toString() + " does not correspond to the number of actual parameters (" + parity +")");
			// Select the specific definition
			Object def = fd.select(lc, rargs);

			Object ooo = curvalue;
			OntCollection res = OntCC.newCol();

			// Get the definition of the function
			if (def instanceof LibrettoFunction) {
				// built-in primitives
				LibrettoFunction func = (LibrettoFunction) def;
				func.setArguments(rargs);
				func.setCurrentValue(ooo);
				((LibrettoFunction) def).setIndex(index);
				((LibrettoFunction) def).setPrevious(previous);
				Object curresult;
				try {
					curresult = func.call(lc);
				} catch (LabelException e) {
					// Label and break signals are rethrown as such, so they are not turned into a
					// generic error below.
					throw new LabelException(e.getKey());
				} catch (BreakException e) {
					throw new BreakException(e.getResult());
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage()  + " in builtin function " + functions.getName(fid)); 
				}
				res.addAllTyped(curresult);
			}
			else
			{
				//User-defined function
				Interp interp = lc.getInterp();
				Token deffun = (Token) def;
				Sequence defSeq = deffun.getSeq();
				defSeq.get(defSeq.size()-1);
				// create the environment
				int nnvars = deffun.getNumber();
				int yieldshift = 0;
				if (fd.isCollectionWise()) 
					yieldshift = 1;
				Object[] rargs1;
				if (nnvars + yieldshift > arity) {
					// this may be in case of local var to store function arguments
					rargs1 = new Object[nnvars + 1 + yieldshift];
					// Slot 0 is reserved for collection-wise functions, so the arguments move up
					// by one. The array is widened to nnvars + 1 + yieldshift to leave room for
					// the function's local variables.
					for (int i=yieldshift; i < rargs.length + yieldshift; i++) rargs1[i] = rargs[i - yieldshift];
				} else
				 rargs1 = rargs;
				// Every pushEnv is paired with a popEnv after the body has run, so the caller's
				// variables are visible again afterwards.
				vars.pushEnv(rargs1, (HashMap) deffun.getObj());
				//execute
				if (fd.isCollectionWise()) interp.resetYield();
				try {
					// Element 1 of the definition sequence is the body that gets executed.
					ooo = lc.getInterp().applyOperators(ooo, defSeq.get(1).getSeq(), ooo, index, previous);
				}
				catch(ReturnException e) {
					// A return statement ends the body early, and its value becomes the result.
					// For collection-wise functions it is also added to the yield.
					ooo = e.getResult();
					if (fd.isCollectionWise()) 
						interp.getYield().addAllTyped(ooo);
				}
				catch(ThroughException e) {
					// This is caught before the RuntimeException handler, so the message is passed
					// on without another function name appended.
					throw new ThroughException(e.getMessage());
				}
				catch(RuntimeException e) {throw new ThroughException(e.getMessage()  + " in user-defined function " + functions.getName(fid));}
				finally {
					// A collection-wise function returns everything it yielded, not the last value.
					// The yield is read before its environment goes.
					if (fd.isCollectionWise()) ooo = interp.getYield(); 
					vars.popEnv();
				}
				// A null or FALSE result produces an empty collection.
				if (ooo != null && !ooo.equals(Boolean.FALSE))
					res.addAllTyped(ooo);
			}
			return res;
		}

		if (funcobj instanceof Token) {
			// This is anonymous function
			Token closure = (Token) funcobj;
			if (closure.getType() != TokenType.CLOSURE) 
				throw new RuntimeException("No anonymous function found at the 1st argument");
			VarTable vars = lc.getVars(); 
			Token fun = closure.getSub(0);
			int arity = fun.getSub(0).getSeq().size();
			// The closure carries its own argument array. Slot 0 gets the current value and slots
			// 1..parity get the actual arguments.
			Object[] rargs1 = (Object[]) closure.getObj();
			Token body = fun.getSub(1);
			Interp interp = lc.getInterp();
			int parity = rargs.length - 1;
			if (arity != parity) 
				throw new RuntimeException("The arity of the anonymous function (" + arity + ") does not correspond to the number of actual parameters (" + parity +")");
			vars.pushEnv(rargs1, ((HashMap) fun.getObj()));

			rargs1[0] = curvalue;
			// do the binding
			for (int i = 1; i <= parity; i++)
				rargs1[i] = rargs[i];
			Object o;
			try {
				o = interp.applyOperators(curvalue, body.getSeq(), curvalue, index, previous);
			}
			catch (ReturnException e) {
				o = e.getResult();
			}
			catch (RuntimeException e) {throw new RuntimeException(e.getMessage() + " in anonymous function");}
			finally {
				vars.popEnv();
			}
			
			OntCollection res = OntCC.newCol();
			if (o != null && !o.equals(Boolean.FALSE))
				res.addAllTyped(o);
			return res;
		}
		return null;
	}

	/**
	 * Create a function call token and put it in the sequence.
	 * 
	 * @param seq
	 *            Sequence to put instruction in.
	 * @param funuri
	 *            URI of the function namespace.
	 * @param funlocal
	 *            Local name of the function.
	 * @return Resulting token.
	 */
	public static Token createFun(LocalContext lc, Sequence seq, String funuri, String funlocal, int arity, CharStream in) {
		String prefix = lc.getHandler().getPrefixByURI(funuri);
		Token fun = new Token(TokenType.FUN_CALL, prefix, funlocal, in);
		seq.addToken(fun);
		// check function
		FunctionTable functions = lc.getHandler().getFunctions(); 
		// The token is already in seq when this lookup runs. If the lookup fails, the exception
		// leaves the token there.
		int numb = functions.checkFunction(lc.getFullName(fun), arity);
		if (numb == -1) throw new RuntimeException("Can not find function " + funlocal + "/" + arity);
		fun.setValue(numb);
		fun.setObj(null);
		return fun;
	}

	/**
	 * Print the stack trace.
	 * 
	 * @param tr
	 *            Generalized exception,
	 */
	public static void printST(PrintStream out, Throwable tr) {
		out.println(tr);
		for (StackTraceElement element : tr.getStackTrace())
			out.println("\tat " + element);

		// Each cause in the chain is printed in turn, below a "Caused by:" line.
		tr = tr.getCause();
		if (tr != null) {
			out.print("Caused by: ");
			printST(out, tr);
		}

	}

}
