package org.telnerio.libretto;

import java.util.Set;

import org.telnerio.box.BoxWorker;
import org.telnerio.libretto.parser.Token;

public class LibrettoEnv {

    private static final String LEU = "http://libretto.telnerio.org/";

    private static final String L = LEU + "#";

    private static final String ANNOT_GETTER = L + "propgetter";

    private static final String ANNOT_SETTER = L + "propsetter";

    private static final String MMETH_CLASS = L + "Multimethod";

    private static final String FUN_CLASS = L + "Function";

    private static final String MMETH_NAME_PROP = L + "name";

    private static final String FUN_FULLNAME_PROP = L + "fullname";

    private static final String MMETH_ARITY_PROP = L + "arity";

    private static final String FUN_CODE_PROP = L + "code";

    private static final String MMETH_FUNCTIONS_PROP = L + "functions";

    private static final String URI_CLASS = L + "HasURI";

    private static final String PREFIXED_CLASS = L + "Prefixed";

    private static final String PREFIXED_PREFIXES_PROP = L + "prefixes";

    private static final String PREFIX_CLASS = L + "Prefix";

    private static final String PREFIX_PREFIX_PROP = L + "prefix";

    private static final String URI_URI_PROP = L + "uri";

    private static final String PREFIXED_OBJECT = "__the_collector_of_prefixes";

    public static int getGetter(LocalContext lc, Token prop) {
        // Getters are looked up with arity 0.
        return lc.getHandler().getFunctions().checkFunction(
            getterName(prop), 0);
    }

    public static int getSetter(LocalContext lc, Token prop) {
        // Setters are looked up with arity 1, the value being assigned.
        return lc.getHandler().getFunctions().checkFunction(
            setterName(prop), 1);
    }

    public static int getSetter(LocalContext lc, String uri, String name) {
        return lc.getHandler().getFunctions().checkFunction(
            setterName(uri, name), 1);
    }

    private static String getterName(Token prop) {
        String uri = prop.getUri();
        String name = prop.getName();
        return uri + "#getter_" + name;
    }

    private static String setterName(Token prop) {
        String uri = prop.getUri();
        String name = prop.getName();
        return uri + "#setter_" + name;
    }

    private static String setterName(String uri, String name) {
        return uri + "#setter_" + name;
    }

    /** The data model for multimethods: the multimethod object name */
    public static String mmethObjectName(String name, int arity) {
        // Example: name "print" with arity 2 gives "print_2".
        return name + '_' + arity;
    }

    private int intype;

    private int stringtype;

    /** The data model for multimethods: the Int of Libretto class Multimethod */
    private Integer mmethClass;

    /** The data model for multimethods: the Int of Libretto class Function */
    private Integer functionClass;

    /** The data model for multimethods: the Int of Libretto class Prefix */
    private Integer prefixClass;

    /** The data model for multimethods: the Int of the Libretto property #prefix */
    private Integer prefixPrefixProp;

    /** The data model for multimethods: the Int of Libretto class HasURI */
    private Integer uriClass;

    /** The data model for multimethods: the Int of Libretto property #uri */
    private Integer uriUriProp;

    /** The data model for multimethods: the Int of Libretto class Prefixed */
    private Integer prefixedClass;

    /** The data model for multimethods: the Int of Libretto property #functions */
    private Integer mmethFunctionsProp;

    /** The data model for multimethods: the Int of Libretto property #prefixes */
    private Integer prefixedPrefixesProp;

    /** The data model for multimethods: the Int of Libretto property #fullname */
    private Integer funFullnameProp;

    /** The data model for multimethods: the Int of Libretto property #name */
    private Integer mmethNameProp;

    /** The data model for multimethods: the Int of Libretto property #arity */
    private Integer mmethArityProp;

    /** The data model for multimethods: the Int of Libretto property #code */
    private Integer funCodeProp;

    /** The Int of the Libretto ontology */
    private Integer libonto;

    private Set<String> setterProps;

    public static final String XML_HEAP = "http://xml.telnerio.org/heap";

    public static final String XHEAP_PREFIX = "xheap";

    /**
     * The local context that the methods without one work on; LocalContext.getLE binds it.
     */
    private LocalContext lc;

    /** Set once the XML ontology has been required. */
    public boolean xmlisloaded = false;

    void setLocalContext(LocalContext lc) {
        this.lc = lc;
    }

    /**
     * A user function with the given source code has just been declared by the parser: answers
     * its number in the function table, or -1 if the table does not know it under this name.
     */
    public Integer addFunction(LocalContext lc, String name, String uri, int arity, String code) {
        return lc.getHandler().getFunctions().checkFunction(uri + '#' + name, arity);
    }

    public Integer getXMLHeap() {
        return getXMLHeap(lc);
    }

    public Integer setXMLHeap(String newheap) {
        return setXMLHeap(lc, newheap);
    }

    public Integer getXMLHeap(LocalContext lc) {
        // The heap is whatever ontology the xheap prefix currently maps to. The call throws if
        // that ontology does not exist in the worker.
        String xmlHeap = lc.getHandler().getMapping().get(XHEAP_PREFIX);
        Integer xheap = lc.getWorker().id(xmlHeap);
        if (xheap == null) {
            throw new RuntimeException("The XML heap ontology " + xmlHeap + " does not exist");
        }
        return xheap;
    }

    public static Integer setXMLHeap(LocalContext lc, String newheap) {
        BoxWorker worker = lc.getWorker();
        Integer xheap = worker.id(newheap);
        // The ontology is created first if it is missing, so the xheap prefix is only pointed at
        // an ontology that exists.
        if (xheap == null) {
            xheap = worker.write().newOntology(newheap);
        }
        lc.getHandler().putUriInMap(XHEAP_PREFIX, newheap);
        return xheap;
    }
}
