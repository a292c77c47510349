/*
 * Exposes Java reflection to Libretto expressions: init registers functions that construct
 * objects, call instance or static methods, copy an object into a box object of properties, return
 * the current worker, and print an object. Values cross the boundary through wrap and unwrap:
 * strings, numbers, booleans and EntityId pass through, Java collections become OntCollection, and
 * other Java objects are stored in a per-worker JavaObjects registry and represented by a
 * "javaobject:" handle string that unwrap resolves back. Constructors and methods are chosen by
 * trying each candidate in turn with args, which matches the unwrapped arguments against the
 * parameter types and fills BoxWorker parameters from the context. The first candidate that
 * matches is invoked and its result wrapped.
 */
package org.telnerio.libretto.function;

import com.teacode.exception.ExUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.telnerio.box.BoxWorker;
import org.telnerio.box.helper.MapHelper;
import org.telnerio.libretto.LocalContext;
import org.telnerio.libretto.T;
import org.telnerio.libretto.adapter.EntityId;
import org.telnerio.libretto.adapter.ObjectId;
import org.telnerio.libretto.collection.OntCC;
import org.telnerio.libretto.collection.OntCollection;
import org.telnerio.libretto.parser.FunctionTable;

/**
 * Holds no instance state; the shared state lives in the per-worker JavaObjects registry.
 */
public class JavaFuncs {
    public static final String JAVA_ONTOLOGY = "http://java.telnerio.org/";
    public static final String JAVA_PREFIX = "javaobject:";

    /**
     * Maps primitive type names to their wrapper classes, because arguments arrive boxed and
     * Class.isInstance on a primitive class is false for every value.
     */
    private static Map<String, Class> primitives = new HashMap<>();

    static {
        primitives.put("char", Character.class);
        primitives.put("byte", Byte.class);
        primitives.put("short", Short.class);
        primitives.put("int", Integer.class);
        primitives.put("long", Long.class);
        primitives.put("float", Float.class);
        primitives.put("double", Double.class);
        primitives.put("boolean", Boolean.class);
    }

    /**
     * Returns the wrapper for a primitive class (int.class gives Integer.class) and any other
     * class unchanged; void has no entry and would throw, but only parameter types reach here, so
     * it does not occur.
     */
    private static Class unprimitive(Class cl) {
        if(cl.isPrimitive()) {
            Class ret = primitives.get(cl.getName());
            if(ret == null) throw new IllegalStateException("Unknown primitive type " + cl);
            return ret;
        } else return cl;
    }

    /**
     * Registers the Java functions; new and call each come in two arities, where the longer form
     * takes an argument that unwrapCol turns into the Object array matched against signatures.
     */
    public static void init(FunctionTable funcs) {

        funcs.addFuncs(
                new JavaF("new", 0, T.ELEMENT_WISE) {
                    @Override
                    public Object call(LocalContext lc) {
                        return newObj(lc, stringM(), new Object[0]);
                    }
                },
                new JavaF("new", 1, T.ELEMENT_WISE) {
                    @Override
                    public Object call(LocalContext lc) {
                        // arg(1) may be a collection of constructor arguments or a single value,
                        // which unwrapCol makes a one-element array.
                        return newObj(lc, stringM(), unwrapCol(lc, arg(1)));
                    }
                },
                new JavaF("call", 1, T.ELEMENT_WISE) {
                    @Override
                    public Object call(LocalContext lc) {
                        // The context must unwrap to a Java object: a registered handle resolves
                        // to its object, a plain string, number or boolean stands for itself, and
                        // anything else becomes null and is rejected.
                        Object obj = unwrap(lc, context());
                        if (obj == null)
                            throw new IllegalArgumentException("Context cannot be converted to Java object (" + context() + ")");
                        return callObject(lc, obj, stringM(1), new Object[0]);
                    }
                },
                new JavaF("call", 2, T.ELEMENT_WISE) {
                    @Override
                    public Object call(LocalContext lc) {
                        Object obj = unwrap(lc, context());
                        if (obj == null)
                            throw new IllegalArgumentException("Context cannot be converted to Java object (" + context() + ")");
                        return callObject(lc, obj, stringM(1), unwrapCol(lc, arg(2)));
                    }
                },
                new JavaF("map", 0, T.ELEMENT_WISE) {
                    @Override
                    public Object call(LocalContext lc) {
                        Object obj = unwrap(lc, context());
                        if (obj == null)
                            throw new IllegalArgumentException("Context cannot be converted to Java object (" + context() + ")");
                        return toMap(lc, obj);
                    }
                },
                new JavaF("worker", 0, T.STATIC) {
                    @Override
                    public Object call(LocalContext lc) {
                        // The worker is not a basic value, so wrap registers it and returns its
                        // handle; repeated calls give the same handle because the registry finds
                        // an object already stored.
                        return wrap(lc, lc.getWorker());
                    }
                },
                new JavaF("toString", 0, T.ELEMENT_WISE) {
                    @Override
                    public Object call(LocalContext lc) {
                        Object obj = unwrap(lc, context());
                        if (obj == null)
                            throw new IllegalArgumentException("Context cannot be converted to Java object (" + context() + ")");
                        return String.valueOf(obj);
                    }
                }
        );
    }

    /**
     * Resolves a class by fully qualified name, turning a missing class into an unchecked
     * RuntimeException that carries only the name.
     */
    private static Class getClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Class " + name + " not found");
        }
    }

    /**
     * Probes whether a name resolves to a class; Class.forName also initializes the class when it
     * is found.
     */
    private static boolean isClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Always throws; found is the number of candidates with the right name (for constructors,
     * every public one), so 1 gives a singular message, more gives a plural one and 0 reports the
     * member as missing.
     */
    private static void error(String entity, String entities, int found, Object[] signature) {
        if(found == 1) throw new RuntimeException(entity + " found, but signature doesn't match " + signature(signature));
        else if(found > 0) throw new RuntimeException(entities + " found, but signatures don't match " + signature(signature));
        else throw new RuntimeException(entity + " not found");
    }

    private static void errorConstructor(String clName, int found, Object[] signature) {
        error("Constructor " + clName, "Constructors " + clName, found, signature);
    }

    private static void errorMethod(String clName, String methodName, int found, Object[] signature) {
        error("Method " + clName + "." + methodName, "Methods " + clName + "." + methodName, found, signature);
    }

    /**
     * Lists the runtime classes of the arguments, e.g. {"a", 5, null} gives "(java.lang.String,
     * java.lang.Integer, null)".
     */
    private static String signature(Object[] args) {
        int len = args.length;
        StringBuilder sb = new StringBuilder("(");
        for(int t = 0; t < len; t++) {
            if(t != 0) sb.append(", ");
            sb.append(args[t] == null ? "null" : args[t].getClass().getName());
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Tries each public constructor of the named class in the order reflection returns them and
     * instantiates with the first whose parameter list args accepts, wrapping the new object.
     */
    private static Object newObj(LocalContext lc, String clName, Object[] args) {
        Class cl = getClass(clName);
        int found = 0;
        for(Constructor constr: cl.getConstructors()) {
            found++;
            Object[] params = args(lc, constr.getParameterTypes(), args);
            if(params != null) try {
                return wrap(lc, constr.newInstance(params));
            } catch (Throwable e) {
                // Any failure while constructing, including an exception thrown by the constructor
                // itself, surfaces as a RuntimeException with that failure's message, passed
                // through ExUtil.copy together with the original.
                throw (RuntimeException) ExUtil.copy(new RuntimeException(e.getMessage()), e);
            }
        }
        // Reached only when no constructor matched; error always throws, so the null below is
        // never returned.
        errorConstructor(clName, found, args);
        return null;
    }

    /**
     * Returns a one-element array holding the wrapped result, or null when the arguments don't
     * fit; the array keeps a method that returns null (wrapped to null) apart from a signature
     * mismatch.
     */
    private static Object[] call(LocalContext lc, Object obj, Method method, Object[] args) {
        Object[] params = args(lc, method.getParameterTypes(), args);
        System.out.println("params: " + Arrays.toString(params));
        if(params != null) try {
            return new Object[] {wrap(lc, method.invoke(obj, params))};
        } catch (Throwable e) {
            throw (RuntimeException) ExUtil.copy(new RuntimeException(e.getMessage()), e);
        }
        return null;
    }

    // The same method as declared by a public class or interface of cl, which reflection may call
    // also when cl itself is not public (the iterator of a list, Collections.emptyMap(), ...).
    private static Method publicMethod(Class cl, Method method) {
        // Walks from cl up through its superclasses, checking at each level the class itself first
        // and then the interfaces it directly implements.
        for(Class c = cl; c != null; c = c.getSuperclass()) {
            List<Class> types = new ArrayList<>(Arrays.asList(c.getInterfaces()));
            types.add(0, c);
            for(Class type: types) {
                if((type.getModifiers() & Modifier.PUBLIC) == Modifier.PUBLIC) try {
                    return type.getMethod(method.getName(), method.getParameterTypes());
                } catch (NoSuchMethodException e) { }
            }
        }
        // No public declarer was found, so the given method is used as is.
        return method;
    }

    /**
     * Resolves methodName on obj: first public instance methods of its class, then public static
     * ones. For example, a context "java.lang.Math" with name "max" finds no instance method max
     * on String, so the static search switches to Math and matches Math.max against the arguments.
     */
    private static Object callObject(LocalContext lc, Object obj, String methodName, Object[] args) {
        Class cl = obj.getClass();
        int found = 0;
        for(Method method: cl.getMethods()) {
            if((method.getModifiers() & Modifier.STATIC) == 0 && (method.getModifiers() & Modifier.PUBLIC) == Modifier.PUBLIC) {
                if(method.getName().equals(methodName)) {
                    found++;
                    Object[] call = call(lc, obj, publicMethod(cl, method), args);
                    if(call != null) return call[0];
                }
            }
        }
        // A name match among instance methods with no fitting signature ends the search with an
        // error here, so the static search runs only when no instance method has that name.
        if(found > 0) {
            String clName = cl.getName();
            errorMethod(clName, methodName, found, args);
        }
        // A String context that names a loadable class switches the static search to that class;
        // otherwise static methods of the class of obj are searched.
        if(obj instanceof String) {
            String str = (String)obj;
            if(isClass(str)) {
                cl = getClass(str);
            }
        }
        found = 0;
        for(Method method: cl.getMethods()) {
            if((method.getModifiers() & Modifier.STATIC) == Modifier.STATIC && (method.getModifiers() & Modifier.PUBLIC) == Modifier.PUBLIC) {
                if(method.getName().equals(methodName)) {
                    found++;
                    Object[] call = call(lc, null, method, args);
                    if(call != null) return call[0];
                }
            }
        }
        errorMethod(cl.getName(), methodName, found, args);
        return null;
    }

    /**
     * Builds the parameter array for one signature, or returns null when it doesn't fit. BoxWorker
     * parameters are filled from lc without consuming an argument; every other parameter takes the
     * next argument, which must be an instance of the boxed parameter type, so null never matches
     * and a Long does not fit an int. E.g. types (BoxWorker, int) with args {5} give {worker, 5}.
     */
    private static Object[] args(LocalContext lc, Class[] types, Object[] args) {
        System.out.println("Trying to apply arguments " + Arrays.toString(args) + " to signature " + Arrays.toString(types));
        List<Object> ret = new ArrayList<>();
        int argI = 0;
        for(Class type: types) {
            type = unprimitive(type);
            if(type.equals(BoxWorker.class)) ret.add(lc.getWorker());
            else {
                // Fewer arguments than non-worker parameters rejects the signature.
                if(argI == args.length) return null;
                Object r = args[argI++];
                if(!type.isInstance(r)) return null;
                ret.add(r);
            }
        }
        // Arguments left over after the last parameter also reject the signature.
        if(argI != args.length) return null;
        else return ret.toArray();
    }

    /**
     * Stores a wrapped value as string values of property tprop on box object id: each element of
     * a collection is added separately, null adds nothing, and anything else adds its toString, so
     * registered Java objects end up stored as their handle strings.
     */
    private static void copyLibrettoToBox(BoxWorker worker, Object value, int id, int tprop) {
        if(value instanceof OntCollection) for(Object v: (Collection)value) worker.write().addString(id, tprop, v.toString());
        else if(value != null) worker.write().addString(id, tprop, value.toString());
    }

    /**
     * Copies obj into a new box object and returns its ObjectId: a Map contributes one property
     * per key, named by the key's toString, and any other object contributes its public fields and
     * the results of its public no-argument instance methods.
     */
    private static Object toMap(LocalContext lc, Object obj) {
        BoxWorker worker = lc.getWorker();
        int id = worker.write().newLWObject();
        if(obj instanceof Map) {
            Map map = ((Map)obj);
            for(Object o: map.keySet()) {
                int tprop = MapHelper.tkey(worker, id, o.toString());
                copyLibrettoToBox(worker, wrap(lc, map.get(o)), id, tprop);
            }
        } else {
            Class cl = obj.getClass();
            for(Field field: cl.getFields()) {
                if((field.getModifiers() & Modifier.PUBLIC) == Modifier.PUBLIC) {
                    try {
                        int tprop = MapHelper.tkey(worker, id, field.getName());
                        copyLibrettoToBox(worker, wrap(lc, field.get(obj)), id, tprop);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            // Each qualifying method is invoked, not only those named like getters; methods
            // declared by Object are excluded.
            for(Method method: cl.getMethods()) {
                if(!method.getDeclaringClass().equals(Object.class) &&
                        (method.getModifiers() & Modifier.PUBLIC) == Modifier.PUBLIC &&
                        (method.getModifiers() & Modifier.STATIC) == 0 &&
                        method.getParameterTypes().length == 0) {
                    String name = method.getName();
                    // A get prefix is stripped and the next letter lowercased, so getName becomes
                    // name; a method called just get keeps its name, and names such as isEmpty or
                    // size stay unchanged.
                    if(name.startsWith("get") && name.length() > 3) name = Character.toLowerCase(name.charAt(3)) + name.substring(4);
                    try {
                        int tprop = MapHelper.tkey(worker, id, name);
                        // publicMethod lets the call succeed when the class of obj itself is not
                        // public.
                        copyLibrettoToBox(worker, wrap(lc, publicMethod(cl, method).invoke(obj)), id, tprop);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return ObjectId.newId(worker, id);
    }

    /**
     * Registry of Java objects handed to scripts, keyed by handle strings; there is one per
     * BoxWorker, see getInstance.
     */
    protected static class JavaObjects {

        /**
         * Handle string to object; keys are derived from the identity hash, so objects are told
         * apart by reference, not by equals.
         */
        protected final Map<String, Object> objects = new HashMap<>();

        /**
         * Returns the handle for obj, registering it if needed. The key is the prefix plus the
         * identity hash; if that key holds a different object, suffixes _1, _2 and so on are tried
         * until a free key or obj itself turns up, so an object already stored is found under its
         * key instead of being added twice.
         */
        public String newObject(Object obj) {
            String key = JAVA_PREFIX + System.identityHashCode(obj);
            Object existing = objects.get(key);
            for(int n = 1; existing != null && existing != obj; n++) {
                key = JAVA_PREFIX + System.identityHashCode(obj) + "_" + n;
                existing = objects.get(key);
            }
            if(existing != null) {
                if(existing == obj) {
                    // We are ok
                } else
                    throw new IllegalStateException("Object clash for " + key);
            } else objects.put(key, obj);
            return key;
        }

        /**
         * Strings without the prefix are not looked up and give null, as does an unknown handle.
         */
        public Object get(String key) {
            if(key.startsWith(JAVA_PREFIX)) return objects.get(key);
            else return null;
        }

        /**
         * Keeps the registry as a worker attribute under JAVA_ONTOLOGY, created on first use, so
         * handles resolve only within the worker that created them.
         */
        public static JavaObjects getInstance(LocalContext lc) {
            BoxWorker worker = lc.getWorker();
            JavaObjects ret = (JavaObjects)worker.getAttribute(JAVA_ONTOLOGY);
            if(ret == null) {
                ret = new JavaObjects();
                worker.setAttribute(JAVA_ONTOLOGY, ret);
            }
            return ret;
        }
    }

    /**
     * Base of the registered functions, passing JAVA_ONTOLOGY to LibrettoFunction together with
     * the name, arity and context type.
     */
    protected static abstract class JavaF extends LibrettoFunction {
        protected JavaF(String name, int arity, T ctxtype) {
            super(name, arity, ctxtype, JAVA_ONTOLOGY, null);
        }
    }

    /**
     * Converts a Java value for Libretto: null stays null; collections, int[] and String[] become
     * OntCollection, collection elements being wrapped recursively; String, Long, Integer, Double,
     * Boolean and EntityId pass through; Float widens to double; anything else, including other
     * arrays, maps and Short, is registered and replaced by its handle string.
     */
    protected static Object wrap(LocalContext lc, Object value) {
        if(value == null) return null;
        else if(value instanceof Collection) {
            OntCollection col = OntCC.newCol();
            for(Object o: (Collection)value) col.addAllTyped(wrap(lc, o));
            return col;
        }
        else if(value instanceof int[]) {
            OntCollection col = OntCC.newCol();
            for(int i: (int[])value) col.addAllTyped(Integer.valueOf(i));
            return col;
        }
        else if(value instanceof String[]) {
            OntCollection col = OntCC.newCol();
            for(String s: (String[])value) col.addAllTyped(s);
            return col;
        }
        else if(value instanceof String || value instanceof Long || value instanceof Integer || value instanceof Double || value instanceof Boolean || value instanceof EntityId) return value;
        else if(value instanceof Float) return ((Float)value).doubleValue();
        else return JavaObjects.getInstance(lc).newObject(value);
    }

    /**
     * Reverses wrap for one value: a handle string resolves to its registered object and any other
     * string stays a string; numbers and booleans pass through, an EntityId yields its id(), and
     * everything else, collections included, becomes null.
     */
    protected static Object unwrap(LocalContext lc, Object value) {
        if(value instanceof String) {
            Object obj = JavaObjects.getInstance(lc).get((String)value);
            if(obj != null) return obj;
            else return value;
        } else if(value instanceof Integer || value instanceof Double || value instanceof Long || value instanceof Float || value instanceof Boolean) return value;
        else if(value instanceof EntityId) return ((EntityId)value).id();
        else return null;
    }

    /**
     * Turns an argument into the Object array used for signature matching: the elements of an
     * OntCollection, each unwrapped in order, or a single unwrapped value in a one-element array.
     */
    protected static Object[] unwrapCol(LocalContext lc, Object obj) {
        if(obj instanceof OntCollection) {
            OntCollection col = (OntCollection)obj;
            int size = col.size();
            Object[] ret = new Object[size];
            for(int t = 0; t < size; t++) ret[t] = unwrap(lc, col.get(t));
            return ret;
        } else
            return new Object[] {unwrap(lc, obj)};
    }
}
