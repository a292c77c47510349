/*
 * Base for the interpreter's built-in functions. A subclass implements call(LocalContext), and the
 * caller first fills the working fields through the public setters: arguments, index, previous
 * value, context collection and current value. The protected getters then read those fields during
 * the call. Argument and context accessors come in two families: lenient ones return null when the
 * type is wrong, and "M" ones throw IllegalArgumentException, WrongArg or WrongContext. The
 * constructor fixes the qualified name and builds a FunctionType from the arity and an optional
 * type string, marking it elementwise or collectionwise from the context type.
 */
package org.telnerio.libretto.function;

import java.util.Date;

import org.telnerio.box.BoxWorker;
import org.telnerio.box.helper.MapHelper;
import org.telnerio.box.helper.RHelper;
import org.telnerio.box.helper.XMLHelper;
import org.telnerio.libretto.Interp;
import org.telnerio.libretto.LocalContext;
import org.telnerio.libretto.ObjectContainer;
import org.telnerio.libretto.T;
import org.telnerio.libretto.adapter.ClassId;
import org.telnerio.libretto.adapter.EntityId;
import org.telnerio.libretto.adapter.ObjectId;
import org.telnerio.libretto.adapter.OntologyId;
import org.telnerio.libretto.collection.OntCollection;
import org.telnerio.libretto.parser.Parser;
import org.telnerio.libretto.parser.Token;

/**
 * Встроенная функция языка Libretto
 */
public abstract class LibrettoFunction {

	protected final String name;
	protected final int arity;
    protected final T type;
    private String uri;
    private FunctionType ftype;


	// Рабочие поля, используются во время выполнения функции
	
	private Object[] arguments;
	/**
	 * Working fields live on the instance and are overwritten by the setters, so each value read
	 * during call is whatever was set last before it.
	 */
	private Integer index;
	private Object previous;
    private OntCollection context;
    /**
     * Kept raw and possibly wrapped in an ObjectContainer; getCurrentValue and context() unwrap
     * it, while getRawValue does not.
     */
    private Object current;
    private Object object;

	/**
	 * Создает функцию с заданным именем, арностью и типом
	 * @param n имя функции
	 * @param ar арность
	 * @param ctxtype тип функции (поэлементная или поколлекционная)
	 */

	public LibrettoFunction(String n, int ar, T ctxtype, String uri, String funtype) {
        // The URI is checked before any field is set, so an invalid URI aborts construction with
        // the short name and arity in the message.
        if (!Parser.checkURI(uri))
            throw new RuntimeException("Invalid URI of installed builtin function " + n + '/' + ar);
		// The qualified name is uri#n: uri "u" with name "len" gives "u#len", and with arity 1
		// getTitle gives "u#len/1".
		name = uri + '#' + n;
		arity = ar;
		type = ctxtype;
        // A null type string gives an untyped signature of the given arity; otherwise the string
        // is parsed against that arity.
        if (funtype == null)
            ftype = FunctionType.createUntyped(arity);
        else
            ftype = FunctionType.readType(arity, funtype);
        // Any context type other than COLLECTION_WISE, including STATIC, marks the signature
        // elementwise.
        if (ctxtype != T.COLLECTION_WISE)
            ftype.setElementwise();
        else
            ftype.setCollectionwise();
        this.uri = uri;
	}
	
	/**
	 * Вычисляет тело функции.
	 * @return значение, возвращенное функцией
	 */
	
	public abstract Object call(LocalContext lc);

    public final String getName() {
        return name;
    }

    public int getArity() {
        return arity;
    }

    public FunctionType getFType() {
        return ftype;
    }

    public void setFType(FunctionType ft) {
        ftype = ft;
    }

    public final String getTitle() {
        return name + '/' + arity;
    }

    public final T getType() {
        return type;
    }

    public final void setIndex(Integer ix) {
		index = ix;
	}
	
	public final void setPrevious(Object pr) {
		previous = pr;
	}
	
	protected final Integer getIndex() {
		return index;
	}
	
	protected final Object getPrevious() {
		return previous;
	}
	
	public final void setContext(OntCollection cx) {
		context = cx;
	}
	
	public final OntCollection getContext() {
		return context;
	}
	
	public final void setCurrentValue(Object cr) {
		current = cr;
	}

    public final void setCurrentObject(Object obj) {
        object = obj;
	}

    public final Object getCurrentValue() {
        return ObjectContainer.getObject(current);
    }

    protected final String getCurrentString() {
        Object obj = getCurrentValue();
        if (obj instanceof String) {
            return (String) obj;
        }
        throw new RuntimeException("The context value must be a string");
    }

    /**
     * Same as getCurrentString(), with the function named in the error message.
     */
    protected final String getCurrentString(String where) {
        Object obj = getCurrentValue();
        if (obj instanceof String) {
            return (String) obj;
        }
        throw new RuntimeException("The context value must be a string in " + where);
    }

    /**
     * For the element class, a context value that is an XML document yields the first value of its
     * XPROOT_ID property instead of the document itself. Otherwise the id is returned only if it
     * is an instance of classId. Any other value, including a non-ObjectId, throws with the local
     * name of the class.
     */
    protected final int getCurrentXEntity(LocalContext lc, int classId) {
        Object obj = getCurrentValue();
        if (obj instanceof ObjectId) {
            int oid = ((ObjectId) obj).id();
            if (classId == lc.XELEM_ID && RHelper.isInstanceOf(lc.getWorker(), oid, lc.XDOC_ID))
                return lc.getWorker().objects(oid, lc.XPROOT_ID)[0];
            if (RHelper.isInstanceOf(lc.getWorker(), oid, classId))
                return oid;
        }
        throw new RuntimeException("The context value must be a XML " + lc.getWorker().local(classId));
    }

    /**
     * Same as getCurrentXEntity(lc, classId), with the function named in the error message.
     */
    protected final int getCurrentXEntity(LocalContext lc, int classId, String where) {
        // The rethrow is a plain RuntimeException carrying only the old message plus " in " and
        // where, so the original exception type is lost.
        try {
            return getCurrentXEntity(lc, classId);
        } catch (RuntimeException e) {
            throw new RuntimeException(e.getMessage() + " in " + where);
        }
    }

	protected final Object getRawValue() {
		return current;
	}
	
	/**
	 * Accessors read only slots 1 to length-1; slot 0 is never returned by any of them.
	 */
	public final void setArguments(Object[] args) {
		arguments = args;
	}

    /**
     * A collection is reduced to its first element before unwrapping, so a multi-valued value
     * yields only its head.
     */
    protected static Object getSingleObject(Object o) {
		Object oo;
		if (o instanceof OntCollection) {
			oo = ((OntCollection) o).get(0);
		}
        else {
			oo = o;
		}

		oo = ObjectContainer.getObject(oo);return oo;
	}

	/**
	 * Out-of-range indices, including 0, give null: with an array of length 3 only indices 1 and 2
	 * are read. A value that Interp.isFalse accepts also gives null, checked before a collection
	 * is reduced to its first element and before unwrapping.
	 */
	public Object getSingleArg(int index) {
        if (index < 1 || index >= arguments.length)
			return null;
        
        Object oo = arguments[index];
        if (Interp.isFalse(oo))
            return null;

        if (oo instanceof OntCollection) {
            oo = ((OntCollection) oo).get(0);
        }

        oo = ObjectContainer.getObject(oo);return oo;
	}

	/**
	 * Returns the slot as stored, with no false check, no collection reduction and no unwrapping.
	 */
	protected Object getArg(int index) {
		if (index < 1 || index >= arguments.length)
			return null;

		return arguments[index];
	}

	protected Integer getIntegerArg(int index) {
        Object oo = getSingleArg(index);
		if (oo instanceof Integer)
			return (Integer) oo;
		return null;
	}

    /**
     * Unlike getIntegerArg, a missing, false or non-Integer argument throws instead of returning
     * null.
     */
    protected int getIntegerM(int index) {
        Object oo = getSingleArg(index);
        if (oo instanceof Integer)
            return (Integer) oo;
        throw new IllegalArgumentException("Invalid " + index + " argument (must be an integer)");
    }

	protected Long getLongArg(int index) {
        Object oo = getSingleArg(index);
		// An Integer is widened to long, so both boxed kinds are accepted.
		if (oo instanceof Integer)
			return ((Integer) oo).longValue();
		else if (oo instanceof Long)
			return (Long) oo;
		return null;
	}

    protected long getLongM(int index) {
        Object oo = getSingleArg(index);
        if (oo instanceof Integer)
            return ((Integer) oo).longValue();
        else if (oo instanceof Long)
            return (Long) oo;
        throw new IllegalArgumentException("Invalid " + index + " argument (must be an integer or a long)");
    }

	public String getStringArg(int index) {
        Object oo = getSingleArg(index);
		if (oo instanceof String)
			return (String) oo;
		return null;
	}

    public String getString(int index) {
        Object oo = getSingleArg(index);
        if (oo instanceof String)
            return (String) oo;
        return null;
    }

    /**
     * The check rests on getString returning null, so a false, missing or out-of-range argument
     * fails here as well as a non-string.
     */
    public String getStringM(int index) {
        String str = getString(index);
        if (str == null)
            throw new IllegalArgumentException("Invalid " + index + " argument (must be a string)");
        return str;
    }

	protected Date getDateArg(int index) {
        Object oo = getSingleArg(index);
		if (oo instanceof Date)
			return (Date) oo;
		return null;
	}

    @Deprecated
	protected Token getQuotedArg(int index) {
        Object oo = getSingleArg(index);
		if (oo instanceof Token)
			return (Token) oo;
		return null;
	}

    /**
     * Reads the raw slot through getArg, so a map wrapped in a collection or container is rejected
     * rather than unwrapped.
     */
    protected int getMapM(BoxWorker worker, int index) {
        Object o = getArg(index);
        if (o instanceof ObjectId) {
            ObjectId obj = (ObjectId) o;
            int id = obj.id();
            if (MapHelper.isMap(worker, id))
                return id;
        }
        throw new IllegalArgumentException("Invalid " + index + " argument (must be a map)");
    }

    /**
     * Accepts either an XML element or an XML document and returns null otherwise, where xmlM
     * throws instead.
     */
    protected Integer getXML(BoxWorker worker, int index) {
        Object o = getArg(index);
        if (o instanceof ObjectId) {
            ObjectId obj = (ObjectId) o;
            int id = obj.id();
            if (XMLHelper.isElement(worker, id) || XMLHelper.isXML(worker, id))
                return id;
        }
        return null;
    }

	public boolean isElementWise() {
		return type == T.ELEMENT_WISE;
	}

    public boolean isCollectionWise() {
        return type == T.COLLECTION_WISE;
    }

    public boolean isStatic() {
        return type == T.STATIC;
    }

    public String getURI() {
        return uri;
    }

    public void setURI(String uri) {
        this.uri = uri;
    }

    protected Object context() {
        return ObjectContainer.getObject(current);
    }

	protected OntCollection contextCollection() {
		return context;
	}

	/**
	 * Unlike getArg, an out-of-range index throws ArrayIndexOutOfBoundsException carrying the
	 * index rather than returning null.
	 */
	protected Object arg(int index) {
		if (index < 1 || index >= arguments.length) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return arguments[index];
	}

	protected static Integer entity(Object obj) {
		if (obj instanceof EntityId) {
			EntityId entity = (EntityId) obj;
			return entity.id();
		}
		return null;
	}

	/**
	 * Each context-based "M" method follows this shape: extract from the unwrapped current value
	 * and throw WrongContext naming the expected kind when extraction yields null.
	 */
	protected int entityM() {
		Integer ret = entity(context());

		if (ret == null) {
			throw new WrongContext("an entity");
		}

		return ret;
	}

	/**
	 * Each argument-based "M" method uses arg, so the raw slot is tested without unwrapping, and
	 * failure throws WrongArg with the 1-based index.
	 */
	protected int entityM(int arg) {
		Integer ret = entity(arg(arg));

		if (ret == null) {
			throw new WrongArg(arg, "an entity");
		}

		return ret;
	}

	protected static Integer object(Object o) {
		if (o instanceof ObjectId) {
			ObjectId obj = (ObjectId) o;
			return obj.id();
		}
		return null;
	}

	protected int objectM() {
		Integer ret = object(context());

		if (ret == null) {
			throw new WrongContext("an object");
		}

		return ret;
	}

	protected int objectM(int index) {
		Integer ret = object(arg(index));

		if (ret == null) {
			throw new WrongArg(index, "an object");
		}

		return ret;
	}

	/**
	 * Returns the id only when the value is an ObjectId that MapHelper recognizes as a map.
	 */
	protected static Integer map(BoxWorker worker, Object o) {
		if (o instanceof ObjectId) {
			int id = ((ObjectId) o).id();
			if (MapHelper.isMap(worker, id)) {
				return id;
			}
		}
		return null;
	}

	protected int mapM(BoxWorker worker) {
		Integer ret = map(worker, context());

		if (ret == null) {
			throw new WrongContext("a map");
		}

		return ret;
	}

	protected int mapM(BoxWorker worker, int index) {
		Integer ret = map(worker, arg(index));

		if (ret == null) {
			throw new WrongArg(index, "a map");
		}

		return ret;
	}

	protected static Integer xml(BoxWorker worker, Object o) {
		if (o instanceof ObjectId) {
			ObjectId obj = (ObjectId) o;
			int id = obj.id();

			if (XMLHelper.isElement(worker, id) || XMLHelper.isXML(worker, id)) {
				return id;
			}
		}
		return null;
	}

	protected int xmlM(BoxWorker worker) {
		Integer xml = xml(worker, context());

		if (xml == null) {
			throw new WrongContext("a XLM element or a XML document");
		}

		return xml;
	}

	protected int xmlM(BoxWorker worker, int index) {
		Integer xml = xml(worker, arg(index));

		if (xml == null) {
			throw new WrongArg(index, "a XLM element or a XML document");
		}

		return xml;
	}

	protected static Integer ontclass(Object obj) {
		if (obj instanceof ClassId) {
			return ((ClassId) obj).id();
		}

		return null;
	}

	protected int ontclassM() {
		Integer ont = ontclass(context());

		if (ont == null) {
			throw new WrongContext("a class");
		}

		return ont;
	}

	protected int ontclassM(int arg) {
		Integer ont = ontclass(arg(arg));

		if (ont == null) {
			throw new WrongArg(arg, "a class");
		}

		return ont;
	}

	protected static Integer ontology(Object obj) {
		if (obj instanceof OntologyId) {
			return ((OntologyId) obj).id();
		}

		return null;
	}

	protected int ontologyM() {
		Integer ont = ontology(context());

		if (ont == null) {
			throw new WrongContext("an ontology");
		}

		return ont;
	}

	protected int ontologyM(int arg) {
		Integer ont = ontology(arg(arg));

		if (ont == null) {
			throw new WrongArg(arg, "an ontology");
		}

		return ont;
	}

	protected static String string(Object obj) {
		if (obj instanceof String) {
			return (String) obj;
		}

		return null;
	}

	protected String stringM() {
		String str = string(context());

		if (str == null) {
			throw new WrongContext("a string");
		}

		return str;
	}

	/**
	 * The failing value goes into the message: an Integer in slot 2 gives "Invalid 2 argument
	 * (must be a string, class java.lang.Integer actually)".
	 */
	protected String stringM(int arg) {
		Object val = arg(arg);
		String str = string(val);

		if (str == null) {
			throw new WrongArg(arg, "a string", val);
		}

		return str;
	}

    // Исключения

	// Контекст

	protected static class WrongContext extends IllegalStateException {

		/**
		 * Gives messages such as "The context must be a map"; as an IllegalStateException it is
		 * separate from argument errors.
		 */
		public WrongContext(String type) {
			super("The context must be " + type);
		}
	}

	// Аргумент

	protected static class WrongArg extends IllegalArgumentException {

		public WrongArg(int arg, String type) {
			super("Invalid " + arg + " argument (must be " + type + ")");
		}

		public WrongArg(int arg, String type, Object val) {
			// A null value prints as "null"; otherwise the Class's toString adds a "class " prefix
			// before the type name.
			super("Invalid " + arg + " argument (must be " + type + ", " + (val == null ? "null" : val.getClass()) + " actually)");
		}
	}
}
