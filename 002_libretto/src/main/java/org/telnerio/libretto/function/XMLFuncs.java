/*
 * Implements the XML functions of the Libretto language over a BoxWorker object store, where
 * documents, elements, attributes and text nodes are objects whose classes are the LocalContext
 * ids XDOC_ID, XELEM_ID, XATTR_ID and XTEXT_ID. These objects are linked by the properties
 * XPCONT_ID (content), XPATTR_ID (attributes) and XPROOT_ID (document root), and they carry names,
 * values and text as string properties. Element-wise navigation functions start from the current
 * value and read these links, while static constructors create new objects through newEntity and
 * add/1 links them together. The XML heap, kept on lc.getLE() and changed by set-heap, is the
 * ontology that doc, elem, attr and text create their objects in.
 */
package org.telnerio.libretto.function;

import com.teacode.web.HTMLHelper;

import java.io.StringWriter;

import org.telnerio.box.BoxWorker;
import org.telnerio.box.BoxWriter;
import org.telnerio.box.Entity;
import org.telnerio.box.helper.RHelper;
import org.telnerio.box.helper.XMLHelper;
import org.telnerio.libretto.LocalContext;
import org.telnerio.libretto.T;
import org.telnerio.libretto.adapter.ObjectId;
import org.telnerio.libretto.adapter.OntologyId;
import org.telnerio.libretto.collection.OntCC;
import org.telnerio.libretto.collection.OntCollection;
import org.telnerio.libretto.getchar.CharStream;
import org.telnerio.libretto.helper.Helper;
import org.telnerio.libretto.parser.FunctionTable;
import org.telnerio.libretto.parser.Token;
import org.telnerio.libretto.parser.XMLCompiler;
import org.telnerio.libretto.xpath.XPathToLibretto;

/**
 * XML handling functions
 */
public class XMLFuncs {

    /**
     * Pushes one instance of each function class; name and arity come from each constructor, so e,
     * ee and a appear twice, once with 0 and once with 1 argument.
     */
    public static void init(FunctionTable funs) {
        funs.pushFunction(new XPath1());
        funs.pushFunction(new XE1());
        funs.pushFunction(new XE0());
        funs.pushFunction(new XEE1());
        funs.pushFunction(new XEE0());
        funs.pushFunction(new XA0());
        funs.pushFunction(new XA1());
        funs.pushFunction(new XT0());
        funs.pushFunction(new XTT0());
        funs.pushFunction(new XATTR2());
        funs.pushFunction(new XDOC0());
        funs.pushFunction(new XELEM1());
        funs.pushFunction(new XTEXT1());
        funs.pushFunction(new XADD1());
        funs.pushFunction(new XENTITY1());
        funs.pushFunction(new XENTITIES0());
        funs.pushFunction(new XESC1());
        funs.pushFunction(new XSetHeap1());
        funs.pushFunction(new XGetHeap0());
        funs.pushFunction(new FunWriteHTML0());
    }

    public static class XPath {
        public void xpathToLibretto() {

        }

        /**
         * Same translation that xpath/1 runs before compiling the result as a Libretto query.
         */
        public static String xpathToLibretto(String xpath) {
            return XPathToLibretto.translate(xpath);
        }

        /**
         * The test overloads return a fixed prefix chosen by argument type, for example test(5)
         * gives "integer 5" and test() gives "go-go!".
         */
        public static String test(Integer i) {
            return "integer " + i;
        }

        public static String test(String str) {
            return "string " + str;
        }

        public static String test() {
            return "go-go!";
        }
    }

    static class XPath1 extends LibrettoFunction {

        XPath1() {
            super("xpath", 1, T.ELEMENT_WISE, "http://xml.telnerio.org/", null);
        }

        /**
         * Translates the string argument to Libretto source, compiles it into a Token, then
         * evaluates that token against the current value, index and previous value, so the XPath
         * runs relative to the element-wise context.
         */
        @Override
        public Object call(LocalContext lc) {
            String xpath = getStringArg(1);
            if (xpath == null) {
                throw new IllegalArgumentException("Argument value must be xpath expression (as string)");
            }
            String libretto = XPathToLibretto.translate(xpath);
            // A fresh char stream is pushed as input only while createQuery builds the token and
            // is popped before evaluation, restoring the context's input for the rest of the run.
            CharStream in = CharStream.createCharStream();
            lc.pushIn1(in);
            Token token = lc.getHandler().createQuery(lc, libretto).getQuery();
            lc.popIn1();
            return lc.getInterp().eval(getCurrentValue(), token, getIndex(), getPrevious());

        }
    }

    static class XE1 extends LibrettoFunction {
        XE1() {
            super("e", 1, T.ELEMENT_WISE, "http://xml.telnerio.org/", null);
        }

        @Override
        public Object call(LocalContext lc) {
            // Resolves the current value to an entity id against the element class, passing the
            // signature string along with it.
            int el = getCurrentXEntity(lc, lc.XELEM_ID, "function e/1");
            BoxWorker w = lc.getWorker();

            String name = getStringArg(1);
            if (name == null) {
                throw new IllegalArgumentException("Argument value must be an XML element name");
            }

            // Only direct content children are scanned, in stored order, and text children are
            // dropped by isElement; with children <a/>, "x", <b/>, <a/>, e("a") returns the two a
            // ids and e() returns three ids.
            int[] sub = w.objects(el, lc.XPCONT_ID);
            OntCollection result = OntCC.newCol();
            for (int subi : sub) {
                if (XMLHelper.isElement(w, subi)) {
                    // The name is the first XPNAME_ID string, so an element with no name string
                    // makes the [0] index throw ArrayIndexOutOfBoundsException.
                    String nm = w.strings(subi, lc.XPNAME_ID)[0];
                    if (nm.equals(name)) result.addAllTyped(ObjectId.newId(w, subi));
                }
            }
            return result;
        }
    }

    static class XE0 extends LibrettoFunction {
        XE0() {
            super("e", 0, T.ELEMENT_WISE, "http://xml.telnerio.org/", null);
        }

        @Override
        public Object call(LocalContext lc) {
            int el = getCurrentXEntity(lc, lc.XELEM_ID, "function e/0");
            BoxWorker w = lc.getWorker();

            int[] sub = w.objects(el, lc.XPCONT_ID);
            OntCollection result = OntCC.newCol();
            for (int id : sub) {
                if (XMLHelper.isElement(w, id)) result.addObject(w, id);
            }
            return result;
        }
    }

    static class XEE1 extends LibrettoFunction {
        XEE1() {
            super("ee", 1, T.ELEMENT_WISE, "http://xml.telnerio.org/", null);
        }

        @Override
        public Object call(LocalContext lc) {
            // Unlike e/1, the search goes through every depth and includes the start element
            // itself; for <a><b><a/></b></a> with the outer a as context, ee("a") returns the
            // outer a, then the inner a.
            int eId = getCurrentXEntity(lc, lc.XELEM_ID, "function ee/1");
            BoxWorker w = lc.getWorker();
            String name = getStringArg(1);
            if (name == null) {
                throw new IllegalArgumentException("Argument value must be an XML element name");
            }
            OntCollection result = OntCC.newCol();
            getAll(lc, result, name, eId);

            return result;
        }
    }

    static class XEE0 extends LibrettoFunction {
        XEE0() {
            super("ee", 0, T.ELEMENT_WISE, "http://xml.telnerio.org/", null);
        }

        @Override
        public Object call(LocalContext lc) {
            int eId = getCurrentXEntity(lc, lc.XELEM_ID, "function ee/0");
            OntCollection result = OntCC.newCol();
            // A null name matches every element, so the result is the start element followed by
            // all descendant elements in depth-first document order.
            getAll(lc, result, null, eId);
            return result;
        }
    }

    static class XA0 extends LibrettoFunction {
        XA0() {
            super("a", 0, T.ELEMENT_WISE, "http://xml.telnerio.org/", null);
        }

        @Override
        public Object call(LocalContext lc) {
            int el = getCurrentXEntity(lc, lc.XELEM_ID, "function a/0");
            BoxWorker w = lc.getWorker();
            int[] attr = w.objects(el, lc.XPATTR_ID);
            // Wraps every attribute object id of the element, in stored order, without reading
            // names or values.
            return OntCC.newCol(w, attr);
        }
    }

    static class XA1 extends LibrettoFunction {
        XA1() {
            super("a", 1, T.ELEMENT_WISE, "http://xml.telnerio.org/", null);
        }

        @Override
        public Object call(LocalContext lc) {
            int el = getCurrentXEntity(lc, lc.XELEM_ID, "function a/1");
            BoxWorker w = lc.getWorker();
            String name = getStringArg(1);
            if (name == null) {
                throw new IllegalArgumentException("Argument value must be an XML attribute name");
            }
            // Names are compared with String.equals, so matching is case-sensitive; the first
            // match returns its whole XPVAL_ID string array rather than an object id, and null is
            // returned when nothing matches.
            int[] attr = w.objects(el, lc.XPATTR_ID);
            for (int a : attr) {
                String nm = w.strings(a, lc.XPNAME_ID)[0];
                if (nm.equals(name)) {
                    return w.strings(a, lc.XPVAL_ID);
                }
            }
            return null;
        }
    }

    static class XT0 extends LibrettoFunction {
        XT0() {
            super("t", 0, T.ELEMENT_WISE, "http://xml.telnerio.org/", null);
        }

        @Override
        public Object call(LocalContext lc) {
            int el = getCurrentXEntity(lc, lc.XELEM_ID, "function t/0");
            BoxWorker w = lc.getWorker();
            int[] sub = w.objects(el, lc.XPCONT_ID);
            OntCollection result = OntCC.newCol();
            for (int id : sub) {
                // Collects only the text of direct text children; text nested inside child
                // elements is left to tt/0.
                if (RHelper.isInstanceOf(w, id, lc.XTEXT_ID)) result.addAllTyped(w.strings(id, lc.XPTEXT_ID));
            }
            return result;
        }
    }

    static class XTT0 extends LibrettoFunction {
        XTT0() {
            super("tt", 0, T.ELEMENT_WISE, "http://xml.telnerio.org/", null);
        }

        @Override
        public Object call(LocalContext lc) {
            int e = getCurrentXEntity(lc, lc.XELEM_ID, "function tt/0");
            BoxWorker w = lc.getWorker();
            OntCollection result = OntCC.newCol();
            getAllText(lc, result, e);
            return result;
        }
    }

    /**
     * Walks the content list in order, appending text strings and recursing into elements, so
     * <p>a<b>c</b>d</p> yields "a", "c", "d"; attribute values and names never contribute.
     */
    private static void getAllText(LocalContext lc, OntCollection result, int curId) {
        BoxWorker w = lc.getWorker();
        for (int id : w.objects(curId, lc.XPCONT_ID)) {
            if (isText(lc, id)) {
                result.addAllTyped(w.strings(id, lc.XPTEXT_ID));
            }
            if (XMLHelper.isElement(w, id)) {
                getAllText(lc, result, id);
            }
        }

    }

    static class XADD1 extends LibrettoFunction {
        XADD1() {
            super("add", 1, T.ELEMENT_WISE, "http://xml.telnerio.org/", null);
        }

        @SuppressWarnings("unchecked")
        @Override
        public Object call(LocalContext lc) {
            // The context must be an object id whose class is element or document; both failures
            // raise the same message.
            Object o = getCurrentValue();
            if (!(o instanceof ObjectId)) {
                throw new RuntimeException(
                        "The context value of add/1 must be either an XML element node or XML document node");
            }
            int e = ((ObjectId) o).id();
            if (!RHelper.isInstanceOf(lc.getWorker(), e, lc.XELEM_ID)
                    && !RHelper.isInstanceOf(lc.getWorker(), e, lc.XDOC_ID)) {
                throw new RuntimeException(
                        "The context value of add/1 must be either an XML element node or XML document node");
            }
            BoxWorker w = lc.getWorker();

            Object a = getArg(1);
            OntCollection addedcol;
            // A single argument is wrapped as a singleton so that one item and a collection of
            // items go through the same loop.
            if (a instanceof OntCollection) {
                addedcol = (OntCollection) a;
            } else {
                addedcol = OntCC.singleton(a);
            }

            for (Object added : addedcol) {
                // Plain values such as strings or numbers become new text nodes in the same
                // ontology as the target, holding the value's toString.
                int onto = w.ontology(e);
                Integer aid;
                if (!(added instanceof ObjectId)) {
                    aid = newEntity(lc, lc.XTEXT_ID, onto);
                    w.write().addString(aid, lc.XPTEXT_ID, added.toString());
                } else {
                    aid = ((ObjectId) added).id();
                    // A document node is unwrapped to its root element. A document with no root
                    // cannot be attached and throws.
                    if (RHelper.isInstanceOf(w, aid, lc.XDOC_ID)) {
                        int[] aidar = w.objects(aid, lc.XPROOT_ID);
                        if (aidar.length == 0) {
                            throw new RuntimeException("A document node without contents");
                        }
                        aid = aidar[0];
                    }
                }
                if (isElem(lc, aid)) {
                    w.write().addObject(e, lc.XPCONT_ID, aid);
                    // A document only takes a root from the first element added while it has none;
                    // later elements are appended to its content but leave the root unchanged.
                    if (is(lc, e, lc.XDOC_ID) && w.objects(e, lc.XPROOT_ID).length == 0) w.write().addObject(e, lc.XPROOT_ID, aid);
                } else if (isAttr(lc, aid)) {
                    // an attribute with the same name is replaced
                    String name = XMLFuncs.getName(lc, aid);
                    // The loop index doubles as the position passed to removeValue, so it relies
                    // on getAttrs returning attributes in the same order that XPATTR_ID positions
                    // use; only the first same-name attribute is removed.
                    int[] attrs = getAttrs(lc, e);
                    for (int i = 0; i < attrs.length; i++) {
                        if (name.equals(XMLFuncs.getName(lc, attrs[i]))) {
                            w.write().removeValue(e, lc.XPATTR_ID, i);
                            break;
                        }
                    }
                    w.write().addObject(e, lc.XPATTR_ID, aid);
                } else if (isText(lc, aid)) {
                    w.write().addObject(e, lc.XPCONT_ID, aid);
                } else
                    throw new RuntimeException("Argument must be an XML entity in add/1");
            }
            // Returns the target rather than the added items, so several add calls can be chained
            // on one node.
            return ObjectId.newId(w, e);
        }
    }

    static class XDOC0 extends LibrettoFunction {
        XDOC0() {
            super("doc", 0, T.STATIC, "http://xml.telnerio.org/", null);
        }

        @Override
        public Object call(LocalContext lc) {
            // The new document lands in the current XML heap ontology and has neither root nor
            // content until add/1 attaches an element.
            Object onto = lc.getLE().getXMLHeap();
            BoxWorker w = lc.getWorker();
            int objid = newEntity(lc, lc.XDOC_ID, onto);
            return ObjectId.newId(w, objid);
        }
    }

    static class XELEM1 extends LibrettoFunction {
        XELEM1() {
            super("elem", 1, T.STATIC, "http://xml.telnerio.org/", null);
        }

        @Override
        public Object call(LocalContext lc) {
            Object onto = lc.getLE().getXMLHeap();
            String name = getStringArg(1);
            BoxWorker w = lc.getWorker();
            int objid = newEntity(lc, lc.XELEM_ID, onto);
            // The name becomes the element's only XPNAME_ID string, which e/1, ee/1 and add/1
            // later read at index 0.
            w.write().addString(objid, lc.XPNAME_ID, name);
            return ObjectId.newId(w, objid);
        }
    }

    static class XATTR2 extends LibrettoFunction {
        XATTR2() {
            super("attr", 2, T.STATIC, "http://xml.telnerio.org/", null);
        }

        @Override
        public Object call(LocalContext lc) {
            Object onto = lc.getLE().getXMLHeap();
            String name = getStringArg(1);
            // The value is passed to col2String with a single space as separator, whereas text/1
            // passes an empty separator.
            String value = Helper.col2String(getArg(2), " ");
            BoxWorker w = lc.getWorker();
            int objid = newEntity(lc, lc.XATTR_ID, onto);
            // Name and value are written as single strings, matching the index-0 reads in getName
            // and the array returned by a/1.
            w.write().addString(objid, lc.XPNAME_ID, name);
            w.write().addString(objid, lc.XPVAL_ID, value);
            return ObjectId.newId(w, objid);
        }
    }

    static class XTEXT1 extends LibrettoFunction {
        XTEXT1() {
            super("text", 1, T.STATIC, "http://xml.telnerio.org/", null);
        }

        @Override
        public Object call(LocalContext lc) {
            Object onto = lc.getLE().getXMLHeap();
            // A collection argument is flattened through col2String with an empty separator before
            // being stored as the node's text.
            String text = Helper.col2String(getArg(1), "");
            BoxWorker w = lc.getWorker();
            int objid = newEntity(lc, lc.XTEXT_ID, onto);
            w.write().addString(objid, lc.XPTEXT_ID, text);
            return ObjectId.newId(w, objid);
        }
    }

    static class XENTITY1 extends LibrettoFunction {
        XENTITY1() {
            super("entity", 1, T.STATIC, "http://xml.telnerio.org/", null);
        }

        @Override
        public Object call(LocalContext lc) {
            String entity = getStringArg(1);
            // Looks up the character for a named entity through the XML compiler's entity table.
            return XMLCompiler.getCharEntity(entity);
        }
    }

    static class XENTITIES0 extends LibrettoFunction {
        XENTITIES0() {
            super("entities", 0, T.STATIC, "http://xml.telnerio.org/", null);
        }

        @Override
        public Object call(LocalContext lc) {
            // Returns the compiler's HTML5 entity list as a Libretto collection.
            return OntCC.newCol(XMLCompiler.html5entities());
        }
    }

    static class XESC1 extends LibrettoFunction {
        XESC1() {
            super("esc", 1, T.STATIC, "http://xml.telnerio.org/", null);
        }

        @Override
        public Object call(LocalContext lc) {
            String text = getStringArg(1);
            // HTML-escapes the string argument with HTMLHelper; no XML objects are read or
            // created.
            return HTMLHelper.escape(text);
        }
    }

    static class XSetHeap1 extends LibrettoFunction {
        XSetHeap1() {
            super("set-heap", 1, T.STATIC, "http://xml.telnerio.org/", null);
        }

        @Override
        public Object call(LocalContext lc) {
            String xheap = getStringArg(1);
            // The heap is named by a string and the resulting ontology id is returned; later doc,
            // elem, attr and text calls create their objects in it.
            Integer oid = lc.getLE().setXMLHeap(xheap);
            return OntologyId.newId(oid);
        }
    }

    static class XGetHeap0 extends LibrettoFunction {
        XGetHeap0() {
            super("get-heap", 0, T.STATIC, "http://xml.telnerio.org/", null);
        }

        @Override
        public Object call(LocalContext lc) {
            // Returns the current heap as an ontology id, the same value the constructors read
            // before creating objects.
            Integer heap = lc.getLE().getXMLHeap();
            return OntologyId.newId(heap);
        }
    }

    static class FunWriteHTML0 extends LibrettoFunction {
        FunWriteHTML0() {
            super("write-html", 0, T.ELEMENT_WISE, "http://xml.telnerio.org/", null);
        }

        @Override
        public Object call(LocalContext lc) {
            // Only checks that the context is an object id; the class of the node is left to
            // XMLHelper.exportHTML, which writes the subtree into the StringWriter.
            Object root = getCurrentValue();
            if (!(root instanceof ObjectId))
                throw new RuntimeException("The context value must be an XML object");
            int id = ((ObjectId) root).id();
            StringWriter sw = new StringWriter();
            XMLHelper.exportHTML(lc.getWorker(), sw, id);
            return sw.toString();
        }
    }

    /**
     * Generic class test, used by add/1 to ask whether the target is a document.
     */
    private static boolean is(LocalContext lc, int objid, int clsid) {
        return RHelper.isInstanceOf(lc.getWorker(), objid, clsid);
    }

    private static boolean isElem(LocalContext lc, int objid) {
        return RHelper.isInstanceOf(lc.getWorker(), objid, lc.XELEM_ID);
    }

    private static boolean isText(LocalContext lc, int objid) {
        return RHelper.isInstanceOf(lc.getWorker(), objid, lc.XTEXT_ID);
    }

    private static boolean isAttr(LocalContext lc, int objid) {
        return RHelper.isInstanceOf(lc.getWorker(), objid, lc.XATTR_ID);
    }

    /**
     * Reads only the first name string, so a nameless node throws at the [0] index.
     */
    private static String getName(LocalContext lc, int objid) {
        return lc.getWorker().strings(objid, lc.XPNAME_ID)[0];
    }

    @SuppressWarnings("unused")
    private static String getValue(LocalContext lc, int objid) {
        return lc.getWorker().strings(objid, lc.XPVAL_ID)[0];
    }

    private static String getText(LocalContext lc, int objid) {
        return lc.getWorker().strings(objid, lc.XPTEXT_ID)[0];
    }

    /**
     * Returns attribute ids in property order, which add/1 uses as positions when it removes a
     * value.
     */
    private static int[] getAttrs(LocalContext lc, int objid) {
        return lc.getWorker().objects(objid, lc.XPATTR_ID);
    }

    /**
     * Allocates a fresh name in the resolved ontology, creates the object and assigns its class;
     * the caller adds every property afterwards.
     */
    private static int newEntity(LocalContext lc, int cls, Object onto) {
        BoxWriter wr = lc.getWorker().write();
        // onto may be the Integer heap id or another form that Helper.getOntologyByAll accepts.
        int ontid = Helper.getOntologyByAll(lc, onto).id();
        int objid = wr.newObject(wr.newName(ontid));
        wr.addObjectClass(objid, cls);
        return objid;
    }

    @SuppressWarnings("unused")
    private static boolean isXMLNode(LocalContext lc, int oid) {
        BoxWorker worker = lc.getWorker();
        if (worker.entity(oid) != Entity.ONTOBJECT) return false;
        if (RHelper.isInstanceOf(worker, oid, lc.XELEM_ID)) return true;
        if (RHelper.isInstanceOf(worker, oid, lc.XATTR_ID)) return true;
        if (RHelper.isInstanceOf(worker, oid, lc.XDOC_ID)) return true;
        if (RHelper.isInstanceOf(worker, oid, lc.XTEXT_ID)) return true;
        return false;
    }

    private static void getAll(LocalContext lc, OntCollection result, String name, int curId) {
        BoxWorker w = lc.getWorker();
        // The name is read before the filter is checked, so even ee/0 needs the start element to
        // have a name string.
        String nm = w.strings(curId, lc.XPNAME_ID)[0];
        if (name == null || nm.equals(name)) result.addAllTyped(ObjectId.newId(w, curId));
        for (int id : w.objects(curId, lc.XPCONT_ID)) {
            // Recursion follows element children only, giving a preorder walk where each element
            // is listed before its descendants.
            if (XMLHelper.isElement(w, id)) getAll(lc, result, name, id);
        }
    }

    /**
     * The root is stored both as the document root and as the first content item.
     */
    public static int newDoc(LocalContext lc, int root, Object onto) {
        int doc = newEntity(lc, lc.XDOC_ID, onto);
        // Because the root is set here, a later add/1 on this document appends elements to its
        // content but never replaces the root.
        lc.getWorker().write().addObject(doc, lc.XPROOT_ID, root);
        lc.getWorker().write().addObject(doc, lc.XPCONT_ID, root);
        return doc;
    }
}
