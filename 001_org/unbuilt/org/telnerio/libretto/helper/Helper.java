/*
 * Static helpers for the interpreter. They split, validate and escape names and string literals.
 * They resolve tokens, short names and URIs to typed entity ids through the BoxWorker and the
 * handler's prefix mapping. They also move results between collections and single values, and call
 * builtin, user-defined and anonymous functions by pushing and popping a variable environment
 * around each call. Stream opening, hashing and stack-trace printing complete the set.
 */
package org.telnerio.libretto.helper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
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

public class Helper {
    /**
     * Default threshold for shortenString: text shorter than SHORTEN_LENGTH + 5 (12 by default) is
     * returned whole. The field is public and mutable, so changing it affects every one-argument
     * call.
     */
    public static int SHORTEN_LENGTH = 7;

    /**
     * The Character argument is unboxed, so a null argument throws NullPointerException.
     */
    public static boolean isFirstNameLetter(Character ch) {
        return Character.isLetter(ch) || ch == '_';
    }

    public static boolean isNextNameLetter(Character ch) {
        return Character.isLetterOrDigit(ch) || ch == '-' || ch == '_';
    }

    /**
     * Splits "prefix:local" at its first colon only. For example, "ex:Person" gives ["ex",
     * "Person"], "Person" gives [null, "Person"], ":x" gives ["", "x"], "a:b:c" gives ["a",
     * "b:c"], and "ex:*" gives ["ex", ""]. A null or empty name, or one ending in a colon, throws.
     */
    public static String[] getQName(String name) {
        if (name == null || name.equals(""))
            throw new RuntimeException("Entity name not found");
        char[] ch = name.toCharArray();
        // A leading '*' or '.' is accepted only when it is the whole name; then both parts are
        // empty.
        if (ch[0] == '*'  || ch[0] == '.') {
            if (ch.length == 1)
                return new String[]{"", ""};
            else throw new RuntimeException("Invalid name " + Helper.shortenString(name));
        }
        StringBuilder namech = new StringBuilder();
        namech.setLength(0);
        String nsprefix = null;
        if (! isFirstNameLetter(ch[0]) && ch[0] != ':')
            throw new RuntimeException("Invalid name \"" + name + "\"");
        for (int i=0; i < ch.length; i++) {
            if (ch[i] == ':' && nsprefix == null) {
                nsprefix = namech.toString();
                namech.delete(0, namech.length());
                if (! isNextNameLetter(ch[i]) && nsprefix==null)
                    throw new RuntimeException("Something wrong in prefix of name " + Helper.shortenString(name, 7));
                else if (i==ch.length-1)
                    throw new RuntimeException("Invalid local part in name \"" + Helper.shortenString(name)  + "\"");
                else if (ch[i+1] == '*' && ch.length - 1 == i+1)
                    return new String[]{nsprefix,""};
            } else
                namech.append(ch[i]);
        }
        String local = namech.toString();
        return new String[]{nsprefix,local};
    }

    /**
     * Control characters become two-character escapes. Quotes, backslash and '{' get a backslash
     * in front, and all other characters are copied. For example, a{b becomes a\{b.
     */
    public static String escapeString(String text) {
        char[] chars = text.toCharArray();
        StringBuilder sb = new StringBuilder();
        for (char ch : chars)
            switch (ch) {
                case '\b':
                    sb.append("\\b");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '"':
                case '\'':
                case '\\':
                // No break here on purpose: these cases fall through to default, which appends the
                // character after its backslash.
                case '{':
                    sb.append("\\");
                default:
                    sb.append(ch);
            }
        return sb.toString();
    }


    /**
     * Escapes only the given quote character and backslash. For example, with quote '"', the text
     * a"b becomes a\"b.
     */
    public static String escapeQuote(String text, char quote) {
        char[] chars = text.toCharArray();
        StringBuilder sb = new StringBuilder();
        for (char ch : chars) {
            if (ch == quote || ch == '\\')
                sb.append("\\");
            sb.append(ch);
        }
        return sb.toString();
    }

    public static String getFullByName(LocalContext lc, String name) {
        if (name.startsWith("http://"))
            return name;
        String[] parts = Helper.getQName(name);
        if (parts[1] == null)
            throw new RuntimeException("Wrong name");
        String uri = lc.getHandler().getUriByPrefix(parts[0]);
        if (parts[1].equals(""))
            return uri;
        else return uri + "#" + parts[1];
    }

    /**
     * A token without a name becomes "*", so a lone prefix token resolves to its ontology. An
     * empty prefix is dropped.
     */
    public static EntityId getEntityByToken(LocalContext lc, Token tk) {
        String prefix = tk.getPrefix();
        String name = tk.getName();
        if (name == null)
            name = "*";
        if (prefix != null && ! prefix.equals(""))
            name = prefix + ":" + name;
        return getEntityByString(lc, name, null);
    }

    /**
     * Find an entity by short or full URI
     */
    public static EntityId getEntityByString(LocalContext lc, String name, Entity type) {
        // The raw string is tried as an id first, and prefix expansion is used only when that
        // lookup fails. If both lookups fail, id stays null and getEntityById returns null. The
        // optional type filter is passed on.
        BoxWorker worker = lc.getWorker();
        Integer id = worker.id(name);
        if (id == null) {
            try {
                name = getFullByName(lc, name);
            } catch (Exception e) {
                // Whatever expansion throws, including an unknown prefix, is replaced by one
                // message naming the entity, and the cause is dropped.
                throw new RuntimeException("Failed to find entity \"" + name + "\"");
            }
            id = worker.id(name);
        }
        return getEntityById(lc, id, type);
    }

    public static Integer checkEntity(Object obj, Entity e) {
        // With e null, only an EntityId is accepted; any other obj gives null.
        if (e == null && obj instanceof EntityId)
            return ((EntityId)obj).id();
        if (e == null)
            return null;
        // Each entity kind accepts only its own adapter class. A mismatch, or a kind not listed
        // here, ends at the final return null.
        switch (e) {
            case ONTOLOGY:
                if (obj instanceof OntologyId)
                    return ((EntityId)obj).id();
                break;
            case ONTCLASS:
                if (obj instanceof ClassId)
                    return ((EntityId)obj).id();
                break;
            case OPROPERTY:
                if (obj instanceof OPropertyId)
                    return ((EntityId)obj).id();
                break;
            case TPROPERTY:
                if (obj instanceof TPropertyId)
                    return ((EntityId)obj).id();
                break;
            case ONTOBJECT:
                if (obj instanceof ObjectId)
                    return ((EntityId)obj).id();
                break;
            case TYPE:
                if (obj instanceof TypeId)
                    return ((EntityId)obj).id();
                break;
            default: break;
        }
        return null;
    }

    /**
     * Returns null rather than throwing when either argument has an unexpected type. The context
     * may be a LocalContext, BoxWorker or BoxWriter, and the ontology an OntologyId or a raw
     * Integer id. The writer generates a fresh name inside that ontology and creates the object
     * under it.
     */
    public static Integer createAnonym(Object lc, Object ont) {
        BoxWriter writer;
        if (lc instanceof LocalContext)
            writer = ((LocalContext) lc).getWorker().write();
        else if (lc instanceof BoxWorker)
            writer = ((BoxWorker) lc).write();
        else if (lc instanceof BoxWriter)
            writer = (BoxWriter) lc;
        else return null;
        int oid;
        if (ont instanceof OntologyId) oid = ((OntologyId) ont).id();
        else if (ont instanceof Integer) oid = (Integer) ont;
        else return null;
        String name = writer.newName(oid);
        return writer.newObject(name);
    }

    /**
     * Returns null for a null id, or when a requested type differs from the stored kind. Otherwise
     * the id is wrapped in the adapter for its kind; only ObjectId is built with the worker.
     */
    public static EntityId getEntityById(LocalContext lc, Integer id, Entity type) {
        if (id == null)
            return null;
        Entity entity = lc.getWorker().entity(id);
        if (type != null && type != entity)
            return null;
        switch (entity) {
            case ONTOLOGY:
                return OntologyId.newId(id);
            case ONTCLASS:
                return ClassId.newId(id);
            case OPROPERTY:
                return OPropertyId.newId(id);
            case TPROPERTY:
                return TPropertyId.newId(id);
            case ONTOBJECT:
                return ObjectId.newId(lc.getWorker(), id);
            case TYPE:
                return TypeId.newId(id);
            default:
                return null;
        }
    }

    /**
     * Print a limited length version of an object
     */
    public static String shortenString(Object obj) {
        return shortenString(obj, SHORTEN_LENGTH);
    }

    /**
     * Here length only sets the threshold. Any text at or above length + 5 is cut to its first 4
     * characters, "..", and its last 3. For example, with length 7, "abcdefghijkl" becomes
     * "abcd..jkl".
     */
    public static String shortenString(Object obj, int length) {
        if (obj == null)
            return "null";
        String str = obj.toString();
        if (str.length() < length+5)
            return str;
        else {
            char[] ch = str.toCharArray();
            return String.copyValueOf(ch, 0, 4) + ".." + String.copyValueOf(ch, ch.length-3, 3);
        }
    }

    /**
     * Looks up the exact URI without prefix expansion. When typeId is given, the entity's type
     * must equal it. Either a miss or a type mismatch gives null.
     */
    public static Integer getEntityByURI(LocalContext lc, String uri, Integer typeId) {
        BoxWorker worker = lc.getWorker();
        Integer id = worker.id(uri);
        if (id == null)
            return null;
        else if (typeId != null) {
            int type = lc.entityType(id);
            if (type == typeId)
                return id;
            else return null;
        } else return id;
    }

    /**
     * Find an ontology by id, ontology id, prefix or URI
     */
    public static OntologyId getOntologyByAll(LocalContext lc, Object onto) {
        // An Integer is wrapped as an ontology id without checking. A string starting with '+'
        // means "create if missing". A remaining string that is empty or matches the prefix
        // pattern is treated as a prefix and mapped to a URI. Any other string is resolved
        // directly. For example, "+tmp" with no mapping creates a temporary ontology, registers
        // it, and maps "tmp" to its URI.
        if (onto instanceof Integer)
            return OntologyId.newId((Integer) onto);
        else if (onto instanceof OntologyId)
            return (OntologyId) onto;
        else if (onto instanceof String) {
            boolean create = false;
            String sonto = (String) onto;
            if (sonto.length() > 0 && sonto.charAt(0) == '+') {
                create = true;
                sonto = sonto.substring(1, sonto.length());
            }
            if (sonto.equals("") || Parser.prefixPattern.matcher(sonto).matches()) {
                String uri = lc.getHandler().getMapping().get(sonto);
                if (uri == null) {
                    if (!create)
                        throw new RuntimeException("Ontology with prefix '" + sonto + "' not found");
                    else {
                        uri = Parser.createTempOntology(lc.getWorker());
                        lc.getOntology(uri);
                        lc.getHandler().getMapping().put(sonto, uri);
                    }
                }
                onto = uri;
            }
            int ontid;
            try {
                // If resolution throws without '+', the error names the prefix. With '+', a fresh
                // temporary ontology is created and mapped under that prefix, and its id is used.
                ontid = lc.getWorker().resolve((String) onto);
            } catch (Exception e) {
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
        } else throw new RuntimeException("The 1st argument must be an ontology name or an ontology datatype valuel");
    }
    
    /**
     * Walks down a chain of QUERY_INSTR or TERM_EXP tokens, each holding exactly one token, until
     * it reaches a MAP_OBJECT_CREATOR. Any other type, or a longer sequence, gives null, including
     * when tok1 itself is the creator. The creator's OBJ_MODIFIER tokens are then removed in
     * place, and the outermost token is returned.
     */
    public static Token getNakedObjectCreater(Token tok1) {
    	Token tok = tok1;
    	Sequence seq;
    	
    	while (true) {
    		if (tok.getType() == TokenType.QUERY_INSTR || tok.getType() == TokenType.TERM_EXP) {
    			seq = tok.getSeq();
    			if (seq.size() == 1)
    				tok = seq.getLast();
    			else return null;
    		} else return null;
    		
    		if (tok.getType() == TokenType.MAP_OBJECT_CREATOR)
    			break;
    		
    	}
	
        seq = tok.getSeq();
        for (int i=0; i < seq.size(); i++) {
            Token subtok = seq.get(i);
            if (subtok.getType() == TokenType.OBJ_MODIFIER)
                seq.remove(i--);
        }
        return tok1;
    }
    
    /**
     * Text before "://" is the protocol. Without "://", the whole string is read as a local file
     * path. For file the remainder is opened, while for http the full string is opened as a URL.
     */
    public static InputStream getProtocolStream(String str) throws IOException {
        int pos = str.indexOf("://");
        String protocol, locaddr;
        InputStream in = null;
        if (pos >= 0) {
            protocol = str.substring(0, pos);
            locaddr = str.substring(pos+3);
        } else {
            protocol = "file";
            locaddr = str;
        }
        
            try {
                if (protocol.equals("file"))
                    in = new FileInputStream(locaddr);
                else if (protocol.equals("http")) {
                    URL url = new URL(str);
                    in = url.openStream();
                }
                else if (protocol.equals("ftp")) {
                }
                return in;
            } catch (Exception e) {
                // Every failure is rethrown as an IOException carrying only the message, so the
                // original exception type and cause are lost.
                throw new IOException(e.getMessage());
            }
    }

    /**
     * A value that is not a collection is returned as it is, and a one-element collection is
     * unwrapped. An empty collection becomes Boolean.FALSE.
     */
    public static Object getNormalized(Object o) {
        if (! (o instanceof OntCollection))
            return o;
        OntCollection collection = (OntCollection) o;
        if (collection.size() == 1)
            return collection.get(0);
        else if (collection.size() > 1)
            return collection;
        else return Boolean.FALSE;
    }

    /**
     * A visual output of a short name for printing
     */
    public static String shortName(LocalContext lc, Object entity) {
        // A String must be a known full name: its ontology URI is turned back into a prefix and
        // joined to the local name. For example, U#Person in ontology U with prefix ex gives
        // "ex:Person". A Token uses its own resolved URI. Any other input gives null, and a null
        // prefix shows up as the text "null".
        if (entity instanceof String) {
            String shortname;
            BoxWorker worker = lc.getWorker();
            Integer cid = worker.id((String)entity);
            Integer onto = worker.ontology(cid);
            shortname = lc.getHandler().getPrefixByURI(worker.name(onto));
            shortname += ":" + worker.local(cid);
            return shortname;
        } else if (entity instanceof Token) {
            String shortname;
            Token tk = (Token) entity;
            shortname = lc.getHandler().getPrefixByURI(lc.getTokenURI(tk));
            shortname += ":" + tk.getName();
            return shortname;
        }
        return null;
    }

    /**
     * "SHA" selects SHA-1. BigInteger with signum 1 keeps the value non-negative, but leading zero
     * digits are dropped, so the hex text can be shorter than 40 characters.
     */
    public static String sha(String uri) {
        try {
            MessageDigest m=MessageDigest.getInstance("SHA");
            m.update(uri.getBytes("UTF-8"));
            return new BigInteger(1, m.digest()).toString(16);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks up the datatype by the token's full name; a miss throws with the token's local name.
     */
    public static TypeId getDatatype(LocalContext lc, Token dt) {
        String fullName = lc.getFullName(dt);
        TypeId type = lc.getDatatype(fullName);
        if (type == null)
            throw new RuntimeException("Datatype '" + dt.getName() + "' not found");
        else return type;
    }

    /**
     * Joins the elements' toString values with delim; for example, [a, b] with ", " gives "a, b".
     * A non-collection uses its own toString, and a null val throws NullPointerException.
     */
    public static String col2String(Object val, String delim) {
        String value;
        if (val instanceof OntCollection) {
            StringBuilder sb = new StringBuilder();
            int i = 0;
            for(Object o : (OntCollection) val) {
                if (i > 0) sb.append(delim);
                sb.append(o.toString());
                i++;
            }
            value = sb.toString();
        } else
            value = val.toString();
        return value;
    }

    /**
     * Always returns a collection. Any non-empty collection is returned as the same instance. When
     * its first element is a ChoicePoint, that choice point's collection is returned instead and
     * the other elements are ignored. Values that Interp.isFalse reports become a new empty
     * collection, and anything else becomes a singleton.
     */
    public static OntCollection wrapInCol(Object vals) {
        OntCollection ovals;
        if (vals instanceof OntCollection)
            if (((OntCollection) vals).size() == 0)
                return (OntCollection) vals;
            else {
                Object first = ((OntCollection) vals).get(0);
                if (first instanceof ChoicePoint)
                    return ((ChoicePoint)first).getCollection();
                else ovals = (OntCollection) vals;
            }
        else if (vals instanceof ChoicePoint)
            ovals = ((ChoicePoint)vals).getCollection();
        else if (Interp.isFalse(vals))
            ovals = OntCC.newCol();
        else ovals = OntCC.singleton(vals);
        return ovals;
    }

    /**
     * rargs[0] carries the current value, so the number of actual parameters is rargs.length - 1.
     * For example, three entries mean two parameters, which must equal the arity. A FunctionId
     * runs a builtin or user-defined definition chosen by fd.select, and a CLOSURE token runs an
     * anonymous function. Any other funcobj gives null.
     */
    public static Object applyFunction(LocalContext lc, Object curvalue, Integer index, Object previous, Object funcobj, Object[] rargs) {
        if (funcobj instanceof FunctionId) {
            VarTable vars = lc.getVars();
            int fid = ((FunctionId) funcobj).id();
            FunctionTable functions = lc.getHandler().getFunctions();
            FunctionDef fd = functions.getDefinition(fid);
            int arity = fd.getArity();
            int parity = rargs.length - 1;
            if (arity != parity)
                throw new RuntimeException("The arity of function " + ((FunctionId)funcobj).toString() + " does not correspond to the number of actual parameters (" + parity + ")");
            Object def = fd.select(lc, rargs);
            Object current = curvalue;
            OntCollection res = OntCC.newCol();
            // Arguments, current value, index and previous value are set on the selected instance
            // before call. Label and break exceptions are re-created with their key or result so
            // they propagate. Every other exception becomes a RuntimeException naming the
            // function.
            if (def instanceof LibrettoFunction) { // Builtin function
                LibrettoFunction func = (LibrettoFunction) def;
                func.setArguments(rargs);
                func.setCurrentValue(current);
                ((LibrettoFunction) def).setIndex(index);
                ((LibrettoFunction) def).setPrevious(previous);
                Object curresult;
                try {
                    curresult = func.call(lc);
                } catch (LabelException e) {
                    throw new LabelException(e.getKey());
                } catch (BreakException e) {
                    throw new BreakException(e.getResult());
                } catch (Exception e) {
                    throw new RuntimeException(e.getMessage() + " in builtin function " + functions.getName(fid));
                }
                res.addAllTyped(curresult);

            } else {    // User-defined function
                // When the definition needs more variable slots than the arity provides, a larger
                // array is built, and the actual arguments are copied in, shifted by yieldshift.
                // For example, a non-collection-wise function with arity 1 and nnvars 3 gets a
                // 4-slot array, with entries 0 and 1 copied and 2 and 3 left null.
                Interp interp = lc.getInterp();
                Token deffun = (Token) def;
                Sequence defSeq = deffun.getSeq();
                defSeq.get(defSeq.size() - 1);
                int nnvars = deffun.getNumber();  // number of non-self variables
                int yieldshift = 0;
                if (fd.isCollectionWise()) yieldshift = 1; // collection-wise functions reserve a slot for the yield
                Object[] rargs1;
    	
                if (nnvars + yieldshift > arity) { // make room for the extra variables
    		rargs1 = new Object[nnvars + 1 + yieldshift];
                    for (int i=yieldshift; i < rargs.length+yieldshift; i++)
                        rargs1[i] = rargs[i-yieldshift];
                } else rargs1 = rargs;

                // Every exit pops this environment: the normal path at the end, and each
                // rethrowing catch before it throws. A caught ReturnException falls through to the
                // normal pop.
                vars.pushEnv(rargs1, (HashMap)deffun.getObj());
                if (fd.isCollectionWise()) {
                    // Clearing the yield first means a collection-wise call collects only its own
                    // yields, which then replace the body's result.
                    interp.resetYield();
               	}
                try {
                    current = lc.getInterp().applyOperators(current, defSeq.get(1).getSeq(), current, index, previous);
                    
                } catch (ReturnException e) {
                    current = e.getResult();
                    if (fd.isCollectionWise()) {
                        interp.getYield().addAllTyped(current);
                    }
                    
                } catch (ThroughException e) {
                    // A ThroughException is passed on with its message unchanged. Any other
                    // runtime failure becomes a ThroughException that names the user-defined
                    // function.
                    vars.popEnv();
                    throw new ThroughException(e.getMessage());
                    
                } catch (RuntimeException e) {
                    vars.popEnv();
                    throw new ThroughException(e.getMessage() + " in user-defined function " + functions.getName(fid));
                }
                if (fd.isCollectionWise())
                    current = interp.getYield();
                // A null or Boolean.FALSE result adds nothing, so the function returns an empty
                // collection.
                if (current != null && !current.equals(Boolean.FALSE))
                    res.addAllTyped(current);
                vars.popEnv();
            }
            return res;
            
        } else if (funcobj instanceof Token) {
            
            // The closure's first sub-token is the function: its parameter list sets the arity and
            // its second sub-token is the body. The closure's stored array is reused for every
            // call. Slot 0 is set to the current value as $self, and slots 1 to parity are set to
            // the arguments, after the push.
            Token closure = (Token) funcobj;
            if (closure.getType() != TokenType.CLOSURE)
                throw new RuntimeException("No anonymous function found at the 1st argument");
            VarTable vars = lc.getVars();
            Token fun = closure.getSub(0);
            int arity = fun.getSub(0).getSeq().size();
            Object[] rargs1 = (Object[]) closure.getObj();
            Token body = fun.getSub(1);
            Interp interp = lc.getInterp();
            int parity = rargs.length - 1;
            if (arity != parity)
                throw new RuntimeException("The arity of the anonymous function (" + arity + ") does not correspond to the number of actual parameters (" + parity + ")");
            vars.pushEnv(rargs1, (HashMap)fun.getObj());
            rargs1[0] = curvalue; // in place of $self
            for (int i=1; i <= parity; i++)
                rargs1[i] = rargs[i]; // copy the remaining arguments
            Object o;
            try {
                o = interp.applyOperators(curvalue, body.getSeq(), curvalue, index, previous);
            } catch (ReturnException e) {
                o = e.getResult();
            } catch (RuntimeException e) {
                vars.popEnv();
                // The environment is popped before rethrowing, and the message is marked as coming
                // from an anonymous function.
                throw new RuntimeException(e.getMessage() + " in anonymous function");
            }
            OntCollection res = OntCC.newCol();
            if (o != null && !o.equals(Boolean.FALSE))
                res.addAllTyped(o);
            vars.popEnv();
            return res;
        } else return null;
    }

    /**
     * The new FUN_CALL token takes the prefix mapped to funuri. checkFunction returns -1 when no
     * function of that name has this arity. Otherwise the number found is stored as the token's
     * value and its object is cleared.
     */
    public static Token createFun(LocalContext lc, Sequence seq, String funuri, String funlocal, int arity, CharStream in) {
        String prefix = lc.getHandler().getPrefixByURI(funuri);
        Token fun = new Token(TokenType.FUN_CALL, prefix, funlocal, in);
        seq.addToken(fun);
        FunctionTable functions = lc.getHandler().getFunctions();
        int numb = functions.checkFunction(lc.getFullName(fun), arity);
        if (numb == -1)
            throw new RuntimeException("Can not find function " + funlocal + "/" + arity);
        fun.setValue(numb);
        fun.setObj(null);
        return fun;
    }


    /**
     * Prints the throwable and each stack frame in the usual "\tat" layout. It then recurses on
     * the cause, so each cause in the chain follows a "Caused by: " line.
     */
    public static void printST(PrintStream out, Throwable tr) {
        out.println(tr);
        for (StackTraceElement element : tr.getStackTrace())
            out.println("\tat " + element);
        tr = tr.getCause();
        if (tr != null) {
            out.print("Caused by: ");
            printST(out, tr);
        }
    }
}
