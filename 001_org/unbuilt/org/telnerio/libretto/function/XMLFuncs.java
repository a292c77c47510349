/*
 * Registers Libretto functions in the XML namespace that read, build and serialize XML trees kept
 * as objects in a box store. Elements, attributes, text and document nodes are linked through the
 * content, attribute, name, value, text and root properties that the LocalContext supplies.
 * Navigation functions start from the current context entity and follow content links, either one
 * level down or recursively through getAll and getAllText. The elem, attr and text constructors
 * make lightweight objects, while doc/0, add/1 and newDoc create named objects inside an ontology.
 * add/1 attaches nodes to a target element or document, and writeXML and writeHTML turn a node
 * into a string.
 */
package org.telnerio.libretto.function;

import com.teacode.web.HTMLHelper;

import java.io.StringWriter;

import org.telnerio.box.BoxWorker;
import org.telnerio.box.BoxWriter;
import org.telnerio.box.Entity;
import org.telnerio.box.helper.RHelper;
import org.telnerio.box.helper.XMLHelper;
import org.telnerio.libretto.LibrettoEnv;
import org.telnerio.libretto.LocalContext;
import org.telnerio.libretto.T;
import org.telnerio.libretto.adapter.ObjectId;
import org.telnerio.libretto.adapter.OntologyId;
import org.telnerio.libretto.collection.OntCC;
import org.telnerio.libretto.collection.OntCollection;
import org.telnerio.libretto.helper.Helper;
import org.telnerio.libretto.parser.FunctionTable;
import org.telnerio.libretto.parser.XMLCompiler;

/**
 * XPath-like XML manipulation functions.
 */
public class XMLFuncs {
	/**
	 * Each class is pushed once. The names e, ee and a appear twice, told apart by their argument
	 * count, 1 or 0.
	 */
	public static void init(FunctionTable funs) {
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
		funs.pushFunction(new FunWriteXML0());
		funs.pushFunction(new FunWriteHTML0());
	}

	static class XE1 extends LibrettoFunction {
		XE1() {
			// The arguments are the function name, its arity, its kind and the XML namespace.
			// ELEMENT_WISE functions here read the context value, whereas the STATIC ones further
			// down never do.
			super("e", 1, T.ELEMENT_WISE, "http://xml.telnerio.org/", null);
		}

		@Override
		public Object call(LocalContext lc) {
			// The context value is resolved to an entity id, with the element class passed in.
			int el = getCurrentXEntity(lc, lc.getXmlEl());
			BoxWorker w = lc.getWorker();
			String name = getStringArg(1);
			if (name == null)
				throw new IllegalArgumentException("Argument value must be an XML element name");
			// Only direct children are scanned. Content holds elements and text nodes mixed
			// together, so non-elements are filtered out before the names are compared. For
			// example, content [text, <x>, <y>, <x>] with name "x" yields the two x elements in
			// content order.
			int[] sub = w.objects(el, lc.getXmlContentProp());
			OntCollection result = OntCC.newCol();
			for (int subi : sub) {
				if (XMLHelper.isElement(w, subi)) {
					// Only the first name value of each element is compared.
					String nm = w.strings(subi, lc.getXmlNameProp())[0];
					if (nm.equals(name)) {
						result.addAllTyped(ObjectId.newId(w, subi));
					}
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
			int el = getCurrentXEntity(lc, lc.getXmlEl());
			BoxWorker w = lc.getWorker();
			// Same scan as e/1 but without a name filter, so every direct element child is
			// returned and text is skipped.
			int[] sub = w.objects(el, lc.getXmlContentProp());
			OntCollection result = OntCC.newCol();
			for (int id : sub) {
				if (XMLHelper.isElement(w, id)) {
					result.addObject(w, id);
				}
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
			int eId = getCurrentXEntity(lc, lc.getXmlEl());
			String name = getStringArg(1);
			if (name == null)
				throw new IllegalArgumentException("Argument value must be an XML element name");
			OntCollection result = OntCC.newCol();
			// getAll checks the starting element itself before its descendants, so the result
			// includes it when its own name matches.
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
			int eId = getCurrentXEntity(lc, lc.getXmlEl());
			OntCollection result = OntCC.newCol();
			// A null name matches every element, so the result is the start element followed by
			// all descendant elements in pre-order.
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
			int el = getCurrentXEntity(lc, lc.getXmlEl());
			BoxWorker w = lc.getWorker();
			// Returns the attribute nodes themselves, not their values.
			int[] attr = w.objects(el, lc.getXmlAttrProp());
			return OntCC.newCol(w, attr);
		}
	}

	static class XA1 extends LibrettoFunction {
		XA1() {
			super("a", 1, T.ELEMENT_WISE, "http://xml.telnerio.org/", null);
		}

		@Override
		public Object call(LocalContext lc) {
			int el = getCurrentXEntity(lc, lc.getXmlEl());
			BoxWorker w = lc.getWorker();
			String name = getStringArg(1);
			if (name == null)
				throw new IllegalArgumentException("Argument value must be an XML attribute name");
			// The first attribute whose name matches wins, and all of its value strings come back
			// as an array. If no attribute matches, the result is null.
			int[] attr = w.objects(el, lc.getXmlAttrProp());
			for (int attrId : attr) {
				String nm = w.strings(attrId, lc.getXmlNameProp())[0];
				if (nm.equals(name))
					return w.strings(attrId, lc.getXmlValProp());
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
			int el = getCurrentXEntity(lc, lc.getXmlEl());
			BoxWorker w = lc.getWorker();
			// Only text nodes that are direct children count. Text nested in child elements needs
			// tt/0.
			int[] sub = w.objects(el, lc.getXmlContentProp());
			OntCollection result = OntCC.newCol();
			for (int id : sub) {
				if (RHelper.isInstanceOf(w, id, lc.getXmlText())) {
					result.addAllTyped(w.strings(id, lc.getXmlTextProp()));
				}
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
			int e = getCurrentXEntity(lc, lc.getXmlEl());
			OntCollection result = OntCC.newCol();
			// getAllText fills the collection depth-first.
			getAllText(lc, result, e);
			return result;
		}
	}

	/**
	 * Text from a nested element is inserted where that element sits in the content list. For
	 * example, <p>a<b>c</b>d</p> yields "a", "c", "d".
	 */
	private static void getAllText(LocalContext lc, OntCollection result, int curId) {
		BoxWorker w = lc.getWorker();
		for (int id : w.objects(curId, lc.getXmlContentProp())) {
			if (isText(lc, id))
				result.addAllTyped(w.strings(id, lc.getXmlTextProp()));
			if (XMLHelper.isElement(w, id))
				getAllText(lc, result, id);
		}
	}

	static class XADD1 extends LibrettoFunction {
		XADD1() {
			super("add", 1, T.ELEMENT_WISE, "http://xml.telnerio.org/", null);
		}

		@Override
		public Object call(LocalContext lc) {
			// The target must be an ObjectId whose class is element or document. Both failure
			// paths throw the same message.
			Object o = getCurrentValue();
			if (! (o instanceof ObjectId)) {
				throw new RuntimeException("The context value of add/1 must be either an XML element node "
						+"or XML document node");
			}
			int e = ((ObjectId)o).id();
			if (! (RHelper.isInstanceOf(lc.getWorker(), e, lc.getXmlEl())
				|| (RHelper.isInstanceOf(lc.getWorker(), e, lc.getXmlDoc())))) {
				throw new RuntimeException("The context value of add/1 must be either an XML element node "
						+"or XML document node");
			}
			BoxWorker w = lc.getWorker();
			Object arg = getArg(1);
			OntCollection addedcol;
			// A single argument is wrapped as a singleton, so one node and a collection of nodes
			// go through the same loop.
			if (arg instanceof OntCollection)
				addedcol = (OntCollection)arg;
			else
				addedcol = OntCC.singleton(arg);
			for (Object added : addedcol) {
				// The target's ontology is looked up for each item, and new text nodes are created
				// there.
				int onto = w.ontology(e);
				Integer aid;
				// Any value that is not an ObjectId, such as a string or number, becomes a new
				// text node holding its toString form.
				if (! (added instanceof ObjectId)) {
					aid = newEntity(lc, lc.getXmlText(), onto);
					w.write().addString(aid, lc.getXmlTextProp(), added.toString());
				} else {
					aid = ((ObjectId)added).id();
					// When a document is added, its first content entry is attached instead.
					// newDoc stores the root there, so this attaches the root. A document with no
					// content throws.
					if (RHelper.isInstanceOf(w, aid, lc.getXmlDoc())) {
						int[] aidar = w.objects(aid, lc.getXmlContentProp());
						if (aidar.length == 0)
							throw new RuntimeException("A document node without contents");
						aid = aidar[0];
					}
				}
				if (isElem(lc, aid)) {
					w.write().addObject(e, lc.getXmlContentProp(), aid);
				} else if (isAttr(lc, aid)) {
					String name = getName(lc, aid);
					int[] attrs = getAttrs(lc, e);
					for (int i=0; i<attrs.length; i++) {
						if (name.equals(getName(lc, attrs[i]))) {
							w.write().removeValue(e, lc.getXmlAttrProp(), i);
							break;
						}
					}
					w.write().addObject(e, lc.getXmlAttrProp(), aid);
				} else if (isText(lc, aid)) {
					w.write().addObject(e, lc.getXmlContentProp(), aid);
				} else {
					throw new RuntimeException("Argument must be an XML entity in add/1");
				}
			}
			// The target node is returned, not the added nodes.
			return ObjectId.newId(w, e);
		}
	}

	static class XDOC0 extends LibrettoFunction {
		XDOC0() {
			super("doc", 0, T.STATIC, "http://xml.telnerio.org/", null);
		}

		@Override
		public Object call(LocalContext lc) {
			Object onto = lc.getLE().getXMLHeap(lc);
	        //Add the document node to the XML heap.
			BoxWorker w = lc.getWorker();
			// The new document has no content yet. add/1 or newDoc links a root to it.
			int objid = newEntity(lc, lc.getXmlDoc(), onto);
			return ObjectId.newId(w, objid);
		}
	}

	static class XELEM1 extends LibrettoFunction {
		XELEM1() {
			super("elem", 1, T.STATIC, "http://xml.telnerio.org/", null);
		}

		@Override
		public Object call(LocalContext lc) {
			String name = getStringM(1);
			BoxWorker w = lc.getWorker();
			// The element is lightweight and carries only its name. Children and attributes come
			// later through add/1.
			int objid = newLWEntity(lc, lc.getXmlEl());
			w.write().addString(objid, lc.getXmlNameProp(), name);
			return ObjectId.newId(w, objid);
		}
	}

	static class XATTR2 extends LibrettoFunction {
		XATTR2() {
			super("attr", 2, T.STATIC, "http://xml.telnerio.org/", null);
		}

		@Override
		public Object call(LocalContext lc) {
			String name = getStringArg(1);
			// The value argument becomes one string via col2String with a space separator, whereas
			// text/1 uses an empty separator.
			String value = Helper.col2String(getArg(2), " ");
			BoxWorker w = lc.getWorker();
			int objid = newLWEntity(lc, lc.getXmlAttr());
			w.write().addString(objid, lc.getXmlNameProp(), name);
			w.write().addString(objid, lc.getXmlValProp(), value);
			return ObjectId.newId(w, objid);
		}
	}

	static class XTEXT1 extends LibrettoFunction {
		XTEXT1() {
			super("text", 1, T.STATIC, "http://xml.telnerio.org/", null);
		}

		@Override
		public Object call(LocalContext lc) {
			String text = Helper.col2String(getArg(1), "");
			BoxWorker w = lc.getWorker();
			// A lightweight text node is created in the same way as elem/1 and attr/2 create
			// theirs, with no ontology.
			int objid = newLWEntity(lc, lc.getXmlText());
			w.write().addString(objid, lc.getXmlTextProp(), text);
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
			// Delegates entity lookup to XMLCompiler.getCharEntity.
			return XMLCompiler.getCharEntity(entity);
		}
	}

	static class XENTITIES0 extends LibrettoFunction {
		XENTITIES0() {
			super("entities", 0, T.STATIC, "http://xml.telnerio.org/", null);
		}

		@Override
		public Object call(LocalContext lc) {
			// The HTML5 entity set from XMLCompiler is wrapped into a collection.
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
			// Escaping is delegated to HTMLHelper.escape.
			return HTMLHelper.escape(text);
		}
	}

	static class XSetHeap1 extends LibrettoFunction {
		XSetHeap1() {
			super("setHeap", 1, T.STATIC, "http://xml.telnerio.org/", null);
		}

		@Override
		public Object call(LocalContext lc) {
			String xheap = getStringArg(1);
			lc.getLE();
			// The heap is chosen by a string argument, and the resulting ontology id is returned
			// wrapped as an OntologyId.
			Integer oid = LibrettoEnv.setXMLHeap(lc, xheap);
			return OntologyId.newId(oid);
		}
	}

	static class XGetHeap0 extends LibrettoFunction {
		XGetHeap0() {
			super("getHeap", 0, T.STATIC, "http://xml.telnerio.org/", null);
		}

		@Override
		public Object call(LocalContext lc) {
			// Returns the same heap id that doc/0 resolves before creating a document.
			Integer heap = lc.getLE().getXMLHeap(lc);
			return OntologyId.newId(heap);
		}
	}
	/**
	 * Thin wrappers over RHelper.isInstanceOf and the worker's property reads. The getters return
	 * only the first value of the property.
	 */
	private static boolean is(LocalContext lc, int objid, int clsid) {
		return RHelper.isInstanceOf(lc.getWorker(), objid, clsid);
	}

	private static boolean isElem(LocalContext lc, int objid) {
		return RHelper.isInstanceOf(lc.getWorker(), objid, lc.getXmlEl());
	}

	private static boolean isText(LocalContext lc, int objid) {
		return RHelper.isInstanceOf(lc.getWorker(), objid, lc.getXmlText());
	}

	private static boolean isAttr(LocalContext lc, int objid) {
		return RHelper.isInstanceOf(lc.getWorker(), objid, lc.getXmlAttr());
	}

	private static String getName(LocalContext lc, int objid) {
		return lc.getWorker().strings(objid, lc.getXmlNameProp())[0];
	}

	private static String getValue(LocalContext lc, int objid) {
		return lc.getWorker().strings(objid, lc.getXmlValProp())[0];
	}

	private static String getText(LocalContext lc, int objid) {
		return lc.getWorker().strings(objid, lc.getXmlTextProp())[0];
	}

	private static int[] getAttrs(LocalContext lc, int objid) {
		return lc.getWorker().objects(objid, lc.getXmlAttrProp());
	}

	/**
	 * Creates a named object inside an ontology. onto is resolved through getOntologyByAll, a
	 * fresh name is minted in it, and the class is attached.
	 */
	private static int newEntity(LocalContext lc, int cls, Object onto) {
		BoxWriter wr = lc.getWorker().write();
		int ontid = Helper.getOntologyByAll(lc, onto).id();
		int objid = wr.newObject(wr.newName(ontid));
		wr.addObjectClass(objid, cls);
		return objid;
	}

	/**
	 * Unlike newEntity, this creates a lightweight object with no name or ontology and only
	 * attaches the class.
	 */
	private static int newLWEntity(LocalContext lc, int cls) {
		BoxWriter wr = lc.getWorker().write();
		int objid = wr.newLWObject();
		wr.addObjectClass(objid, cls);
		return objid;
	}

    private static boolean isXMLNode(LocalContext lc, int oid) {
        //true, if the object is in the XML heap.
        //Now it is based on the type heuristics,
        //but it must be solved with a real check 
        //against the current XML Heap.
        BoxWorker worker = lc.getWorker();
        // The entity kind is checked first, so the class tests below run only for ontology
        // objects.
        if (worker.entity(oid) != Entity.ONTOBJECT)
        	return false;
        if (RHelper.isInstanceOf(worker, oid, lc.getXmlEl()))
        	return true;
        if (RHelper.isInstanceOf(worker, oid, lc.getXmlAttr()))
        	return true;
        if (RHelper.isInstanceOf(worker, oid, lc.getXmlDoc()))
        	return true;
        if (RHelper.isInstanceOf(worker, oid, lc.getXmlText()))
        	return true;
        return false;
    }

	/**
	 * The name of curId is read before recursion, so every element visited must carry a name
	 * property.
	 */
	private static void getAll(LocalContext lc, OntCollection result, String name, int curId) {
		BoxWorker w = lc.getWorker();
		// Only the first name value is compared against the requested name.
		String nm = w.strings(curId, lc.getXmlNameProp())[0];
		if (name == null || nm.equals(name))
			result.addAllTyped(ObjectId.newId(w, curId));
		// Recursion follows element children only. Text nodes are never added or descended into.
		for (int id : w.objects(curId, lc.getXmlContentProp()))
			if (XMLHelper.isElement(w, id))
				getAll(lc, result, name, id);
	}
	
	/**
	 * The root is linked twice, through the root property and as the first content entry. add/1
	 * relies on that content entry when a document is added to another node.
	 */
	public static int newDoc(LocalContext lc, int root, Object onto) {
		int doc = newEntity(lc, lc.getXmlDoc(), onto);
		lc.getWorker().write().addObject(doc, lc.getXmlRootProp(), root);
		lc.getWorker().write().addObject(doc, lc.getXmlContentProp(), root);
		return doc;
	}

	static class FunWriteXML0 extends LibrettoFunction {
		FunWriteXML0() {
			super("writeXML", 0, T.ELEMENT_WISE, "http://xml.telnerio.org/", null);
		}

		@Override
		public Object call(LocalContext lc) {
			// The context value must be an ObjectId. Its id is exported by XMLHelper into an
			// in-memory StringWriter and returned as a String.
			Object root = getCurrentValue();
			if (! (root instanceof ObjectId))
				throw new RuntimeException("The context value must be an XML object");
			int id = ((ObjectId)root).id();
			StringWriter sw = new StringWriter();
			XMLHelper.exportXML(lc.getWorker(), sw, id);
			return sw.toString();
		}
	}

	static class FunWriteHTML0 extends LibrettoFunction {
		FunWriteHTML0() {
			super("writeHTML", 0, T.ELEMENT_WISE, "http://xml.telnerio.org/", null);
		}

		@Override
		public Object call(LocalContext lc) {
			// Same flow as writeXML/0 but with XMLHelper.exportHTML, so only the serialization
			// form differs.
			Object root = getCurrentValue();
			if (! (root instanceof ObjectId))
				throw new RuntimeException("The context value must be an XML object");
			int id = ((ObjectId)root).id();
			StringWriter sw = new StringWriter();
			XMLHelper.exportHTML(lc.getWorker(), sw, id);
			return sw.toString();
		}
	}
}
