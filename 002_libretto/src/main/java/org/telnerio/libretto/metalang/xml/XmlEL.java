package org.telnerio.libretto.metalang.xml;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.telnerio.box.BoxWorker;
import org.telnerio.box.BoxWriter;
import org.telnerio.box.helper.MapHelper;
import org.telnerio.libretto.Handler;
import org.telnerio.libretto.LocalContext;
import org.telnerio.libretto.T;
import org.telnerio.libretto.adapter.ClassId;
import org.telnerio.libretto.adapter.ObjectId;
import org.telnerio.libretto.adapter.OntologyId;
import org.telnerio.libretto.collection.CollectionType;
import org.telnerio.libretto.collection.OntCC;
import org.telnerio.libretto.collection.OntCollection;
import org.telnerio.libretto.function.LibrettoFunction;
import org.telnerio.libretto.getchar.CharStream;
import org.telnerio.libretto.metalang.EmbeddedLanguage;
import org.telnerio.libretto.parser.Token;

/**
 * XML ammbeded language implementation.
 * Implments the DDL <br/>
 * {@code <value ns="http://xml.telnerio.org/" pref="x">
 *   |...|
 *   <a href="|...|" title="t">title <em>he he!</em> title end</a>
 *   <item></item>
 *   <item/>pp</value>
 * }<br/>
 * The value is a string, whith embedded XML structures and QLs. A QL starts with '{@code |}' and ends with '{@code |}'.
 * An embedded XML constructions are enclosed by angle brackets like in XML, have arguments and children.
 */
public class XmlEL extends EmbeddedLanguage{
	
	static final String XML_URI = "http://xml.telnerio.org/";
	/**
	 * Class URIs are XML_URI plus "#" plus the short name, e.g. XML_URI followed by "#Element".
	 */
	private static String fullName(String name) { return XML_URI + "#" + name; } 
	private static final String ENTITY_URI = fullName("Entity");
	private static final String ELEMENT_URI = fullName("Element");
	private static final String TEXT_URI = fullName("Text");
	private static final String ATTR_URI = fullName("Attr");

	private static final char selector = '|';
	private static final char bell = (char)0x7;

	private static final String XML_PREFIX = "x";

	/**
	 * Parser state belongs to the instance. Each parse call replaces it, and all the reading
	 * methods below work on the stream of the latest call.
	 */
	private CharStream in;
	private boolean awaken;

	public XmlEL(Handler handler, String prefix) {
		super("xml", handler, XML_URI, prefix);
		handler.addBuiltin(new FunToXML0());
		awaken = false;
	}

	@Override
	public void wakeUp(LocalContext lc) {
		// The ontology is refreshed on every call, and on the first wake-up of this instance the
		// four classes are made where the box lacks them. The XML ontology is required first, so
		// that the box holds all of it, as after "require x".
		lc.getWorker().write().require(namespace);
		ontology = lc.getOntology(namespace);
		if(!awaken) {
			awaken = true;
			ontology = lc.getOntology(namespace);
			try{
				BoxWorker worker = lc.getWorker();
				// Runs before the map class is resolved, since all four classes below are made
				// subclasses of it.
				MapHelper.initIfNeed(worker);
	
				// xml:Element is Map, Xml:Entity is Map, Attr is Map, Text is Map
				int map = worker.resolve("http://telnerio.org/map#Map");
				
				xclass(worker, map, "Entity");
				xclass(worker, map, "Element");
				xclass(worker, map, "Attr");
				xclass(worker, map, "Text");
				} catch (Exception e) {
					// Any failure while creating the classes surfaces only as this exception.
					throw new RuntimeException("Failed to install embedded XML");
				}
		}
	}

	private void xclass(BoxWorker worker, int map, String name) {
		String fn = worker.name(ontology.id(), name);
		if (worker.id(fn) == null) {
			int cl = worker.write().newClass(fn);
			worker.write().addSubclass(map, cl);
		}
	}
	
	/**
	 * Standard entities map.
	 */
	private static final Map<String, Character> entities;
	static {
		entities = new HashMap<String, Character>();
		entities.put("amp", '&');
		entities.put("lt", '<');
		entities.put("gt", '>');
		entities.put("apos", '\'');
		entities.put("quot", '"');
		// The "&selector;" entity yields '|', so text can hold a literal stick without starting
		// embedded code.
		entities.put("selector", selector); // TODO - selector must be configurable
	}

	@Override
	public Object parse(LocalContext lc, Reader code) {
		in = CharStream.createCharStream();
		in.rewindCharStream(code);
		
		in.eatSpacesChk();
		
		return readDocument(lc);
	}

	private List readDocument(LocalContext lc) {
		if(in.ch != '<')
			throw new RuntimeException("'<' not found in the opening tag");
		// The list doc serves only as a parent. The value returned is the root element list
		// itself.
		List doc = new ArrayList();
		in.nextChk();
		
		return getElement(lc, doc);
	}
	
	/**
	 * An element is parsed into a list: [name, attrName1, attrValue1, ..., body]. A name is a
	 * String or a code Token. An attribute value is a Token or a list of text parts. The body is a
	 * list of parts, or null for a void element.
	 */
	private List getElement(LocalContext lc, List parent) {
		Object name;
		
		List element = new ArrayList();
		parent.add(element);
		
		name = getName(lc, element);
		
		// Attributes are read until '>'. A '/' must be directly followed by '>'.
		while(in.ch != '>') {
			if(in.ch == '/') {
				in.nextChk();
				if(in.ch != '>')
					throw new RuntimeException("'>' not found in the void element");
				// Both exits leave the stream on the element's final '>'. The caller in getText
				// steps past it.
				element.add(null); // no body => null
				return element;
			}
			in.eatSpacesChk();
			// approciate attr name or QL
			getName(lc, element);
			// '='
			if(in.ch != '=')
				throw new RuntimeException("'=' in the opening tag");
			in.nextValidChk();
			// An attribute value is either embedded code between sticks or a quoted string.
			if(in.ch == selector) {
				getEmbeddedCode(lc, element);
				in.eatSpacesChk();
			}
			else
				getString(lc, element);
		}
		in.nextChk();
		
		getBody(lc, element, name);
		return element;
	}

	/**
	 * Reads attribute values.
	 * @param lc The local context. 
	 * @param parent The parental list.
	 * @throws RuntimeException when String marks not found.
	 */
	private void getString(LocalContext lc, List parent) {
		if(in.ch != '\'' && in.ch != '"')
			throw new RuntimeException("String not found in attribute value");
		char delim = in.ch;
		in.nextChk();
		// The closing quote is left unconsumed by getText and skipped here.
		getText(lc, parent, delim);
		in.nextValidChk();
	}

	/**
	 * Read text body of the string (attr value or xml text).
	 * @param lc The local context.
	 * @param parent The parenthal list
	 * @param delim The delimiter.
	 */
	private void getText(LocalContext lc, List parent, char delim) {
		List content = new ArrayList();
		parent.add(content);
		
		StringBuilder sb = new StringBuilder();
		// With '<' as the delimiter the condition is always true, so a body ends only at "</". A
		// quote delimiter stops at the matching quote.
		while(in.ch != delim || delim == '<') {
			if(in.ch == '&') { // entity
				// Pending text is flushed first so the parts keep their source order.
				if(sb.length() > 0) {
					content.add(sb.toString());
					sb.setLength(0);
				}
				getEntity(content);
			}
			else if(in.ch == selector) { // embedded code
				if(sb.length() > 0) {
					content.add(sb.toString());
					sb.setLength(0);
				}
				getEmbeddedCode(lc, content);
			}
			else if((in.ch == '\n' || in.ch == '\r') && delim != '<')
				throw new RuntimeException("XML parser: invalid new line in the string");
			else if(in.ch == '<' && delim == '<') { // the '<' in the text follows from the next level
				in.nextChk();
				if(sb.length() > 0) {
					content.add(sb.toString());
					sb.setLength(0);
				}
				// "</" closes the current body. The stream is left on the character after '/'.
				if(in.ch ==  '/') { // close the innest element
					in.nextChk();
					break;
				}
				else {
					// Nested elements go into the content list. The next call steps past the
					// nested element's final '>'.
					getElement(lc, content);
					in.nextChk();
				}
			}
			else {
				sb.append(in.ch);
				in.nextChk();
			}
		}
		if(sb.length() > 0) {
			content.add(sb.toString());
			sb.setLength(0);
		}
	}

	/**
	 * Closing tags: "</name>" must repeat a plain opening name, while "</>" is allowed only after
	 * a parametrized name. The stream is left on the closing '>'.
	 */
	private void getBody(LocalContext lc, List parent, Object name) {
		getText(lc, parent, '<');
		
		// a hidden '/'
		if(in.ch == '>') { // valid only in variables tags
			if(!(name instanceof Token))
				throw new RuntimeException("'</>' can be used only in elements with parametrized names");
		}
		else if(in.isFirstNameLetter()) {
			if(name instanceof Token)
				throw new RuntimeException("'</>' not found as the closing tag of the parametrized element");
			String closing = readName();
			if(!closing.equals(name))
				throw new RuntimeException("The closing tag name does not correspond to the opening tag name (\"" + name + "\" and \"" + closing +"\")");
			if(in.ch != '>') 
				throw new RuntimeException("'>' not found in the closing tag");
		}
	}

	private Object getName(LocalContext lc, List parent) {
		Object name;
		// Either branch adds exactly one entry to the parent: code via getEmbeddedCode, or a plain
		// name here.
		if(in.ch == selector) {
			name = getEmbeddedCode(lc, parent);
			in.eatSpacesChk();
		} else {
			name = readName();
			parent.add(name);
		}
		return name;
	}

	/**
	 * Read the name (attr name or element name).
	 * 
	 * @return The name.
	 * @throws RuntimeException if not found.
	 */
	private String readName() {
		if(!in.isFirstNameLetter())
			throw new RuntimeException("XML element id not found");
		StringBuilder sb = new StringBuilder();
		do {
			sb.append(in.ch);
			in.nextChk();
		}
		while(in.isNextNameLetter());
		// Trailing spaces after a name are skipped.
		in.eatSpacesChk();
		return sb.toString();
	}

	/**
	 * Read parametric code.
	 * @param lc The local context.
	 * @param parent The parental list, may be null.
	 * @return Embedded code.
	 * @throws RuntimeException on QL parse error.
	 */
	private Object getEmbeddedCode(LocalContext lc, List parent) {
		Token code;
		try {
			// readToStick reads the code up to the closing '|' from the stream's reader. nextChk
			// then loads the character after it.
			code = getCode(lc, readToStick(in.getReader()).toString());
		} catch(Exception e){ throw new RuntimeException("Failed to read the query language code: " + e.getMessage()); }

		in.nextChk();
		if(parent != null) parent.add(code);
		return code;
	}

	
	private Object getEntity(List parent) {
		StringBuilder sb = new StringBuilder();
		char ch;
		String str;
		
		in.nextChk();
		// "&#65;" is read in base 10 and "&#x41;" in base 16, both giving 'A'. Names without '#'
		// must be keys of the entities map.
		int radix = 0;
		if(in.ch == '#') {
			in.nextChk();
			if(in.ch == 'x') {
				radix = 16;
				in.nextChk();
			}
			else
				radix = 10;
		}
		while(in.ch != ';') {
			if(in.ch == '\n' || in.ch == '\r')
				throw new RuntimeException("XML parser: invalid &...;");
			sb.append(in.ch);
			in.nextChk();
		}
		in.nextChk(); // after ';' 
		str = sb.toString();
		if(radix > 0) { // num entity
			try{
				ch = (char)Integer.parseInt(str, radix);
			}
			catch(Exception e){
				throw new RuntimeException("XML parser: invalid &...;");				
			}
		}
		else {
			if(entities.containsKey(str))
				ch = entities.get(str);
			else
				throw new RuntimeException("XML parser: invalid &...;");
		}
		str = String.valueOf(ch);
		// Each entity is added as a separate one-character part.
		parent.add(str);
		return str;
	}

	private Token getCode(LocalContext lc, String code) {
		return qlParse(lc, new StringReader(code));
	}

	
	/* **************************************************************************************
	 * Execute parts
	 */
	
	ClassId elementc;
	ClassId textc;
	ClassId attrc;
	
	private static ClassId classId(BoxWorker worker, OntologyId ont, String shortName) {
		return ClassId.newId(worker.id(worker.name(ont.id(), shortName)));
	}
	
	private static ObjectId objectId(BoxWorker worker, OntologyId ont, ClassId cl) {
		BoxWriter writer = worker.write();
		int obj = writer.newObject(writer.newName(ont.id()));
		writer.addObjectClass(obj, cl.id());
		return ObjectId.newId(worker, obj);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public OntCollection execute(LocalContext lc, Object code, OntCollection context) {
		List list = (List)code;
		// Class ids are resolved on every execution. They depend on the classes created in wakeUp
		// and are used by createElement and getText.
		ontology = lc.getOntology(namespace);
		elementc = classId(lc.getWorker(), ontology, "Element");
		textc = classId(lc.getWorker(), ontology, "Text");
		attrc = classId(lc.getWorker(), ontology, "Attr");
		return OntCC.singleton(createElement(lc, list, context));
	}

	/**
	 * Converts name (string or term) to string.
	 * @param lc The local context.
	 * @param nameobj The object.
	 * @param context The current context.
	 * @return A string
	 * @throws RuntimeException on not-string-result, ambitious result, or wrong object.
	 */
	private String createName(LocalContext lc, Object nameobj, Object context) {
		// Evaluated code must give one String; a one-element collection is unwrapped. Empty or
		// larger collections throw.
		String name;
		if(nameobj instanceof Token) {
			Object r = qlExecute(lc, nameobj, context);
			if(r instanceof OntCollection) {
				if(((OntCollection)r).size() != 1)
					throw new RuntimeException("Ambitious or no value for xml name " + r);
				r = ((OntCollection)r).get(0);
			}
			if(!(r instanceof String))
				throw new RuntimeException("Xml name must be a string");
			name = (String)r;
		} else {
			if(!(nameobj instanceof String))
				throw new RuntimeException("Something wrong in xml name");
			name = (String)nameobj;
		}
		return name;
	}

	/**
	 * Creates an Element map with its Attr map and its contents (Text maps and nested elements).
	 * @param lc The local context.
	 * @param list The parsed element.
	 * @param context The current context.
	 * @return The element object.
	 */
	@SuppressWarnings("unchecked")
	private ObjectId createElement(LocalContext lc, List list, Object context) {
		int i = 0;
		String name = createName(lc, list.get(i), context);
		i++;
			
		ObjectId elem = objectId(lc.getWorker(), ontology, elementc);
		ObjectId attr = objectId(lc.getWorker(), ontology, attrc);
		
		lc.setMapValue(elem, "attr", attr);
		lc.setMapValue(elem, "name", name);
		
		// attributes
		while(i < list.size()-1) {
			String key = createName(lc, list.get(i), context);
			i++;
			
			StringBuilder value = new StringBuilder();
			Object val = list.get(i); 
			// Coded values go through createName, so they must evaluate to one string. List values
			// are the concatenation of their parts, code parts evaluated as in the content.
			if(val instanceof Token) {
				value.append(createName(lc, val, context));
			} else {
				for (Object o : (List)val) {
					if(o instanceof Token) {
						o = qlExecute(lc, o, context);
						if(o instanceof OntCollection && ((OntCollection)o).size() == 1)
							o = ((OntCollection)o).get(0);
					}
					value.append(o.toString());
				}
			}
			
			lc.setMapValue(attr, key, value.toString());
			
			i++;
		}
		
		// content
		List contents = (List)list.get(list.size()-1);
		if(contents != null) {
			// Each part becomes its own "content" value: text and code results become Text maps,
			// nested lists become Element maps.
			for(Object c: contents) {
				if(c instanceof String) {
					lc.setMapValue(elem, "content", getText(lc, (String)c));
				} else if(c instanceof Token) {
					Object r = qlExecute(lc, c, context);
					// A one-element result is unwrapped. Any other result is stored as its
					// toString.
					if(r instanceof OntCollection && ((OntCollection)r).size() == 1)
						r = ((OntCollection)r).get(0);
					lc.setMapValue(elem, "content", getText(lc, r.toString()));
				} else {
					lc.setMapValue(elem, "content", createElement(lc, (List)c, context));
				}
			}
		}
		
		return elem;
	}
	
	private ObjectId getText(LocalContext lc, String text) {
		ObjectId t = objectId(lc.getWorker(), ontology, textc);
		lc.setMapValue(t, "text", text);
		return t;
	}
	
	/**
	 * Attribute values are written in double quotes below, so '"' is escaped along with &, < and
	 * >.
	 */
	private static StringBuilder appendEscaped(StringBuilder sb, String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb;
	}
	
	
	/* **************************************************************************************
	 * XML- functions
	 */
	
	class FunToXML0 extends LibrettoFunction{
		
		FunToXML0(){
			// Registered as "to-xml" with no arguments and applied element-wise. Every context
			// value must be an ObjectId.
			super("to-xml", 0, T.ELEMENT_WISE, XML_URI,null);
		}

		@Override
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			
			Object e = getCurrentValue();
			if(!(e instanceof ObjectId))
				throw new RuntimeException("The context of 'to-xml/0 must be the collection of maps");
			
			StringBuilder sb = new StringBuilder();
			drawElem(lc, (ObjectId)e, sb);
			result.addAllTyped(sb.toString());
			return result;
		}
		@SuppressWarnings("unchecked")
		void drawElem(LocalContext lc, ObjectId elem, StringBuilder sb){
			BoxWorker worker = lc.getWorker();
			Object name;
			if(MapHelper.isTkey(worker, elem.id(), "name")) {
				OntCollection names = lc.getMapKeyValues(elem, "name");
				// one name is guaranteed
				name = names.get(0);
				if(!(name instanceof String))
					throw new RuntimeException("The name value is not string in element");
			}
			else 
				throw new RuntimeException("Element does not have key 'name' in to-xml/0");
			sb.append('<').append(name);
			
			// Apply attributes
			if(MapHelper.isOkey(worker, elem.id(), "attr")) {
				// Another space is added before each attribute, so attributes start after two
				// spaces, e.g. <a  href="x">.
				sb.append(' ');
				OntCollection attrs = lc.getMapKeyValues(elem, "attr");
				Object attr = attrs.get(0);
				if(!(attr instanceof ObjectId))
					throw new RuntimeException("attr not ontobject");
				ObjectId a = (ObjectId)attr;
				if(!MapHelper.isMap(worker, a.id()))
					throw new RuntimeException("attr not map");
				Collection<String> keys = lc.getAllMapTKeys(a);
				for(String key: keys) {
					OntCollection vals = lc.getMapKeyValues(a, key);
					// Only the first value of each attribute key is written, and it is cast to
					// String.
					String val = (String)vals.get(0);
					sb.append(' ').append(key).append('=').append('"');
					appendEscaped(sb, val).append('"');
				}
			}
			
			// what are the contents?
			if(MapHelper.isOkey(worker, elem.id(), "content")) {
				sb.append('>');
				OntCollection conts = lc.getMapKeyValues(elem, "content");
				for(Object cont : conts) {
					ObjectId ob = (ObjectId)cont;
					// Text maps are written escaped and named maps are drawn recursively. Other
					// content maps are skipped.
					if(MapHelper.isTkey(worker, ob.id(), "text")) {
						OntCollection texts = lc.getMapKeyValues(ob, "text");
						String text = (String)texts.get(0);
						appendEscaped(sb, text);
					} else if(MapHelper.isTkey(worker, ob.id(), "name")) {
						drawElem(lc, ob, sb);
					}
				}
				sb.append("</").append(name).append('>');
			} else
				sb.append("/>");
		}
	}


}
