/*
 * Maps XML and HTML documents to and from objects in a box, using a small ontology that create
 * declares under XML_URI. Import walks a StAX event stream (importXML) or an HtmlCleaner tree
 * (importHTML) and writes a Document object. The document's content list holds Element, Text and
 * Comment objects, and each element keeps its attributes and nested content as object properties,
 * appended in source order. Export goes the other way: writeContainer and writeNode recurse over
 * those same properties and print markup. In XML mode empty elements self-close; in HTML mode void
 * elements get no end tag and script text is written unescaped. Import entry points first check,
 * through assertRequired, that the XML ontology is present in the worker.
 */
package org.telnerio.box.helper;

import com.teacode.web.HTMLHelper;
import com.teacode.web.NamedCharReferences;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.CommentNode;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.telnerio.box.Box;
import org.telnerio.box.BoxWorker;
import org.telnerio.box.BoxWriter;
import org.telnerio.box.Entity;
import org.telnerio.box.query.QContext;
import org.telnerio.box.query.Query;
import org.telnerio.exchange.MVX;
import org.telnerio.libretto.Handler;
import org.telnerio.storage.StorageBox;

/**
 * All members are static; apart from the logger, the class keeps only two fixed lookup sets of tag
 * names.
 */
public class XMLHelper
{
    /**
     * Used only by parse, to report document-level events it drops.
     */
    private static Logger logger = Logger.getLogger(XMLHelper.class.getName());
    
    /**
     * Base IRI of the XML ontology; every class and property IRI below is this base plus a '#'
     * fragment, for example NODE_CLASS is XML_URI + "#Node".
     */
    public static final String XML_URI = "http://xml.telnerio.org/";
    
    public static final String NODE_CLASS = XML_URI + "#Node";
    
    public static final String NAMESPACE_CLASS = XML_URI + "#Namespace";

    /**
     * A Namespace carries both a prefix and a URI; getNameSpace matches on the pair to reuse an
     * existing Namespace object.
     */
    public static final String NAMESPACE_PREFIX = XML_URI + "#prefix";
    public static final String NAMESPACE_URI = XML_URI + "#uri";
    
    /**
     * The ns link of a Named object is optional: import sets it only when both the prefix and the
     * namespace URI are non-null.
     */
    public static final String NAMED_CLASS = XML_URI + "#Named";
    public static final String NAMED_NAME = XML_URI + "#name";
    public static final String NAMED_NAMESPACE = XML_URI + "#ns";
    
    /**
     * Shared by Element and Document; import appends children in source order, and export writes
     * them in the order worker.objects returns them.
     */
    public static final String CONTAINER_CLASS = XML_URI + "#Container";
    public static final String CONTAINER_CONTENT = XML_URI + "#content";
    
    public static final String ELEMENT_CLASS = XML_URI + "#Element";
    public static final String ELEMENT_ATTRIBUTES = XML_URI + "#attributes";
    
    public static final String ATTRIBUTE_CLASS = XML_URI + "#Attribute";
    public static final String ATTRIBUTE_VALUE = XML_URI + "#value";

    public static final String COMMENT_CLASS = XML_URI + "#Comment";
    public static final String COMMENT_COMMENT = XML_URI + "#comment";

    public static final String TEXT_CLASS = XML_URI + "#Text";
    public static final String TEXT_TEXT = XML_URI + "#text";

    /**
     * Declared as a subclass of Text, but import stores CDATA events as plain Text objects, so
     * export writes them back as escaped text.
     */
    public static final String CDATA_CLASS = XML_URI + "#CDATA";

    public static final String DOCUMENT_CLASS = XML_URI + "#Document";
    public static final String DOCUMENT_ROOT = XML_URI + "#root";
    
    /**
     * HTML void elements. In HTML mode an empty element whose lowercased name is listed gets no
     * end tag: an empty br prints "<br>", while an empty div prints "<div></div>".
     */
    protected static Set<String> selfClosingHTMLTags = new HashSet<String>(Arrays.asList("area", "base", "basefont", "br", "col", "command", "embed", "hr", "img", "input", "keygen", "link", "meta", "param", "source", "track", "wbr", "frame", "isindex"));
    /**
     * Text under these elements is not unescaped on HTML import and not escaped on HTML export;
     * names are compared lowercased, so "SCRIPT" matches too.
     */
    protected static Set<String> noEscapingTags = new HashSet<String>(Arrays.asList("script"));
    
    /**
     * Declares the XML ontology in the worker: each class, its data and object properties, its
     * superclasses, and a title annotation. Every class is declared before any class that names it
     * as a superclass or as a property range. The last tprop or oprop argument is 1 for name,
     * prefix, uri, value, comment, text and root, and null for ns-free lists, namely content and
     * attributes.
     */
    public static void create(BoxWorker worker)
    {
        BoxWriter writer = worker.write();
        // Annotation property under which several classes get a title expression; each expression
        // is stored as the string written here.
        String title = "http://ln.telnerio.org/#title";
        writer.newOntology(XML_URI);
        
        
        WHelper.ontclass(worker, NODE_CLASS);
        
        
        WHelper.ontclass(worker, NAMESPACE_CLASS).
            tprop(NAMESPACE_PREFIX, "http://telnerio.org/#string", 1).
            tprop(NAMESPACE_URI, "http://telnerio.org/#string", 1).
            anno(title, 
                "prefix . \"http://xml.telnerio.org/\";\n" + 
                "$o=?;\n" + 
                "(\"Namespace: \"+$o/:prefix, $o/uri);");
        
        
        WHelper.ontclass(worker, NAMED_CLASS).
            tprop(NAMED_NAME, "http://telnerio.org/#string", 1).
            oprop(NAMED_NAMESPACE, NAMESPACE_CLASS, 1);
        
        
        WHelper.ontclass(worker, CONTAINER_CLASS).
            oprop(CONTAINER_CONTENT, NODE_CLASS, null);
        
        
        WHelper.ontclass(worker, ATTRIBUTE_CLASS).
            subclassof(NAMED_CLASS).
            tprop(ATTRIBUTE_VALUE, "http://telnerio.org/#string", 1).
            anno(title, 
                "prefix . \"http://xml.telnerio.org/\";\n" + 
                "$o=?;\n" +
                "$p=$o/ns/:prefix;\n" + 
                "$n=if ($p) $p+\":\"+$o/name else $o/name;\n" +
                "(\"Attr: \"+$n, $o/value);");
        
        
        // Element combines Node, Named and Container, so it has a name, an optional namespace and
        // content, plus its own attribute list. Its title expression builds a start-tag-like
        // string from the optional prefix, the name and the escaped attribute values.
        WHelper.ontclass(worker, ELEMENT_CLASS).
            subclassof(NODE_CLASS).
            subclassof(NAMED_CLASS).
            subclassof(CONTAINER_CLASS).
            oprop(ELEMENT_ATTRIBUTES, ATTRIBUTE_CLASS, null).
            anno(title, 
                "prefix . \"http://xml.telnerio.org/\";\n" +
                "$o=?;\n" +
                "$p=$o/ns/:prefix; \n" +
                "$n=if ($p) $p+\":\"+$o/name else $o/name;\n" +
                "$attrs=$o/attributes/{$p=ns/:prefix; \" \"+(if ($p) $p+\":\"+name else name)+'=\"'+esc(value)+'\"'}/v:join();\n" +
                "$attrs=if ($attrs) $attrs else \"\";\n" +
                "$i=\"<\"+$n+$attrs+\">\";\n" +
                "(\"Element: \"+$n, $i);");

        
        WHelper.ontclass(worker, COMMENT_CLASS).
            subclassof(NODE_CLASS).
            tprop(COMMENT_COMMENT, "http://telnerio.org/#string", 1).
            anno(title, 
                "prefix . \"http://xml.telnerio.org/\";\n" + 
                "$n=?/comment;\n" + 
                "(\"Comment: \"+$n, $n);");

        WHelper.ontclass(worker, TEXT_CLASS).
            subclassof(NODE_CLASS).
            tprop(TEXT_TEXT, "http://telnerio.org/#string", 1).
            anno(title, 
                "prefix . \"http://xml.telnerio.org/\";\n" + 
                "$n=?/text;\n" + 
                "(\"Text: \"+$n, $n);");

        WHelper.ontclass(worker, CDATA_CLASS).
            subclassof(TEXT_CLASS);

        
        WHelper.ontclass(worker, DOCUMENT_CLASS).
            subclassof(CONTAINER_CLASS).
            oprop(DOCUMENT_ROOT, ELEMENT_CLASS, 1).
            anno(title, 
                "prefix . \"http://xml.telnerio.org/\";\n" + 
                "$n=?/root/name;\n" + 
                "(\"Document: \"+$n, $n);");
    }
    
    /**
     * Throws IllegalStateException unless XML_URI is known to the worker as an ontology, as it is
     * after worker.write().require(XML_URI) in main.
     */
    protected static void assertRequired(BoxWorker worker)
    {
        if (worker.entity(XML_URI) != Entity.ONTOLOGY) {
            throw new IllegalStateException(XML_URI + " must be required to work with XML");
        }
    }
    
    /**
     * Opens the file, delegates to the stream overload, and closes the stream in finally, so it is
     * closed even when parsing fails. IOExceptions, including one thrown by close, are rethrown as
     * RuntimeException.
     */
    public static int importXML(BoxWorker worker, int ontology, File xmlFile)
    {
        assertRequired(worker);
        try {
            InputStream in = new FileInputStream(xmlFile);
            try {
                return importXML(worker, ontology, in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }        
    }
    
    /**
     * The stream is not closed here; the caller keeps ownership of it.
     */
    public static int importXML(BoxWorker worker, int ontology, InputStream in)
    {
        assertRequired(worker);
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // external entities are not resolved
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        XMLStreamReader parser;
        try {
            parser = factory.createXMLStreamReader(in);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Any failure during parsing is wrapped with the reader's current position appended, for
        // example "...\nLine: 3, column: 7", so the message points at the failing spot.
        try {
            return parse(worker, ontology, parser);
        } catch (Exception e) {
            throw new RuntimeException(e.toString() + "\n" + getPosition(parser), e);
        }
    }
    
    /**
     * Returns a fixed placeholder when the reader supplies no location.
     */
    private static String getPosition(XMLStreamReader parser)
    {
        Location location = parser.getLocation();
        if (location == null) {
            return "<unknown location>";
        }
        return "Line: " + location.getLineNumber() + ", column: " + location.getColumnNumber(); 
    }
    
    /**
     * Creates the Document object first, then consumes top-level events until END_DOCUMENT and
     * returns the document's id. The top-level element becomes both the document's root and an
     * entry in its content list, next to any top-level comments. This means exporting the document
     * prints those comments in place around the root. Every other top-level event is only logged
     * and dropped.
     */
    private static int parse(BoxWorker worker, int ontology, XMLStreamReader parser) throws XMLStreamException
    {
        BoxWriter writer = worker.write();

        // create document
        int doc = writer.newObject(writer.newName(ontology));
        writer.addObjectClass(doc, worker.resolve(DOCUMENT_CLASS, Entity.ONTCLASS));
        
        for(;;) {
            int next = parser.next();
            switch (next) {
                case XMLStreamReader.END_DOCUMENT:
                    return doc;
                case XMLStreamReader.START_ELEMENT: {
                    int el = parseElement(worker, ontology, parser);
                    writer.addObject(doc, worker.resolve(DOCUMENT_ROOT, Entity.OPROPERTY), el);
                    writer.addObject(doc, worker.resolve(CONTAINER_CONTENT, Entity.OPROPERTY), el);
                    break;
                }
                case XMLStreamReader.COMMENT: {
                    int comment = parseComment(worker, ontology, parser);
                    writer.addObject(doc, worker.resolve(CONTAINER_CONTENT, Entity.OPROPERTY), comment);
                    break;
                }
                default:
                    logger.warning("Skipped state: " + next);
            }
        }
    }
    
    /**
     * Stores the text of the current COMMENT event, unchanged, in a new Comment object named in
     * the given ontology.
     */
    private static int parseComment(BoxWorker worker, int ontology, XMLStreamReader parser) throws XMLStreamException
    {
        BoxWriter writer = worker.write();
        int ret = writer.newObject(writer.newName(ontology));
        writer.addObjectClass(ret, worker.resolve(COMMENT_CLASS, Entity.ONTCLASS));
        writer.addString(ret, worker.resolve(COMMENT_COMMENT, Entity.TPROPERTY), parser.getText());
        return ret;
    }
    
    /**
     * Each character event becomes its own Text object, so text that the reader reports in several
     * events yields several adjacent Text objects.
     */
    private static int parseText(BoxWorker worker, int ontology, XMLStreamReader parser) throws XMLStreamException
    {
        BoxWriter writer = worker.write();
        int ret = writer.newObject(writer.newName(ontology));
        writer.addObjectClass(ret, worker.resolve(TEXT_CLASS, Entity.ONTCLASS));
        writer.addString(ret, worker.resolve(TEXT_TEXT, Entity.TPROPERTY), parser.getText());
        return ret;
    }
    
    /**
     * Returns a Namespace object with the same prefix and URI when the search finds one; otherwise
     * it creates one in the given ontology. Because of this reuse, two elements in the same prefix
     * and URI both link to a single Namespace object.
     */
    private static int getNameSpace(BoxWorker worker, int ontology, String prefix, String uri)
    {
        Integer ns = Searcher.findByString(worker, XMLHelper.NAMESPACE_PREFIX, prefix).andByString(XMLHelper.NAMESPACE_URI, uri).single();
        if (ns == null) {
            BoxWriter writer = worker.write();
            ns = writer.newObject(writer.newName(ontology));
            writer.addObjectClass(ns, worker.resolve(NAMESPACE_CLASS, Entity.ONTCLASS));
            writer.addString(ns, worker.resolve(NAMESPACE_PREFIX, Entity.TPROPERTY), prefix);
            writer.addString(ns, worker.resolve(NAMESPACE_URI, Entity.TPROPERTY), uri);
        }
        return ns;
    }

    /**
     * Builds an Element for the current START_ELEMENT event, then its attributes, then,
     * recursively, its whole subtree. It returns once the matching END_ELEMENT has been consumed,
     * leaving the reader ready for the caller's next event.
     */
    private static int parseElement(BoxWorker worker, int ontology, XMLStreamReader parser) throws XMLStreamException
    {
        BoxWriter writer = worker.write();

        // create element
        int el = writer.newObject(writer.newName(ontology));
        writer.addObjectClass(el, worker.resolve(ELEMENT_CLASS, Entity.ONTCLASS));
        
        final String name = parser.getLocalName();
        final String prefix = parser.getPrefix();
        final String uri = parser.getNamespaceURI();
        
        writer.addString(el, worker.resolve(NAMED_NAME, Entity.TPROPERTY), name);
        // If the reader reports an empty prefix together with a URI, as for a default namespace,
        // the Namespace gets an empty prefix. Export writes that back as xmlns="..." and leaves
        // the element name without a prefix.
        if (prefix != null && uri != null) {
        	writer.addObject(el, worker.resolve(NAMED_NAMESPACE, Entity.OPROPERTY), getNameSpace(worker, ontology, prefix, uri));
        }
        
        // attributes
        int count = parser.getAttributeCount();
        // Attributes are stored in reader order; each gets its own object with a name, a value and
        // an optional namespace link, and is then appended to the element's attribute list.
        for (int t = 0; t < count; t++) {
            int attr = writer.newObject(writer.newName(ontology));
            writer.addObjectClass(attr, worker.resolve(ATTRIBUTE_CLASS, Entity.ONTCLASS));
            writer.addString(attr, worker.resolve(NAMED_NAME, Entity.TPROPERTY), parser.getAttributeLocalName(t));
            writer.addString(attr, worker.resolve(ATTRIBUTE_VALUE, Entity.TPROPERTY), parser.getAttributeValue(t));
            final String attrPrefix = parser.getAttributePrefix(t);
            final String attrUri = parser.getAttributeNamespace(t);
            if (attrPrefix != null && attrUri != null) {
            	writer.addObject(attr, worker.resolve(NAMED_NAMESPACE, Entity.OPROPERTY), getNameSpace(worker, ontology, attrPrefix, attrUri));
            }            
        	writer.addObject(el, worker.resolve(ELEMENT_ATTRIBUTES, Entity.OPROPERTY), attr);
        }
                
        // Consumes events up to this element's own end tag, recursing for nested elements. A
        // processing instruction is dropped, as at document level; any other event not handled
        // aborts the import.
        for (;;) {
            int next = parser.next();
            switch (next) {
                case XMLStreamReader.END_DOCUMENT:
                    throw new IllegalStateException("Missing expected end tag " + name);
                case XMLStreamReader.END_ELEMENT: {
                    // Only local names are compared, so a different prefix on the end tag is not
                    // caught here.
                    if (!parser.getLocalName().equals(name)) {
                        throw new IllegalStateException("Missing expected end tag " + name);
                    }
                    return el;
                }
                case XMLStreamReader.START_ELEMENT: {
                    int e = parseElement(worker, ontology, parser);
                    writer.addObject(el, worker.resolve(CONTAINER_CONTENT, Entity.OPROPERTY), e);
                    break;
                }
                // Whitespace, CDATA sections and ordinary characters are all stored the same way,
                // as Text.
                case XMLStreamReader.SPACE:
                case XMLStreamReader.CDATA:
                case XMLStreamReader.CHARACTERS: {
                    int text = parseText(worker, ontology, parser);
                    writer.addObject(el, worker.resolve(CONTAINER_CONTENT, Entity.OPROPERTY), text);
                    break;
                }
                case XMLStreamReader.COMMENT: {
                    int comment = parseComment(worker, ontology, parser);
                    writer.addObject(el, worker.resolve(CONTAINER_CONTENT, Entity.OPROPERTY), comment);
                    break;
                }
                case XMLStreamReader.PROCESSING_INSTRUCTION:
                    break;
                default:
                    throw new RuntimeException("Illegal state: " + next);
            }
        }
    }
    
    /**
     * FileOutputStream creates or truncates the file; the stream is closed in finally, and
     * IOExceptions are rethrown as RuntimeException.
     */
    public static void exportXML(BoxWorker worker, File file, int docObject)
    {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                exportXML(worker, out, docObject);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Wraps the stream in a UTF-8 writer and flushes it, but closes neither the writer nor the
     * stream, which the caller still owns. No XML declaration is written.
     */
    public static void exportXML(BoxWorker worker, OutputStream out, int docObject)
    {
        try {
            Writer writer = new OutputStreamWriter(out, "UTF-8");
            exportXML(worker, writer, docObject);
            writer.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * A Document is written as its content list, so top-level comments come out around the root;
     * an Element is written alone, with its subtree. Any other object raises a RuntimeException
     * naming it. In XML mode text is escaped and empty elements self-close.
     */
    public static void exportXML(BoxWorker worker, Writer writer, int docObject)
    {
        try {
            if (isXML(worker, docObject)) {
                writeContainer(worker, writer, docObject, true, true);
            } else if (isElement(worker, docObject)) {
                writeNode(worker, writer, docObject, true, true);
            } else {
                throw new RuntimeException("Unsupported object: " + worker.name(docObject));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same dispatch as exportXML, but in HTML mode: empty elements get an explicit end tag unless
     * they are void elements, and text under script is written unescaped.
     */
    public static void exportHTML(BoxWorker worker, Writer writer, int docObject)
    {
        try {
            if (isXML(worker, docObject)) {
                writeContainer(worker, writer, docObject, false, true);
            } else if (isElement(worker, docObject)) {
                writeNode(worker, writer, docObject, false, true);
            } else {
                throw new RuntimeException("Unsupported object: " + worker.name(docObject));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    
    /**
     * Writes one node. An element prints its name with any namespace prefix, then its attributes,
     * then xmlns declarations gathered from its own Namespace and those of its attributes. As a
     * result, every element redeclares the namespaces it uses, even when an ancestor already
     * declared them. The map is keyed by prefix, so if the element and an attribute use one prefix
     * with different URIs, only one declaration is written; declaration order follows HashMap
     * iteration. An object that is not an Element, Comment or Text prints nothing.
     */
    private static void writeNode(BoxWorker worker, Writer writer, int c, boolean xmlMode, boolean escapeText) throws IOException
    {
    	Map<String, String> xmlns = new HashMap<String, String>();
        int containerProp = worker.resolve(CONTAINER_CONTENT, Entity.OPROPERTY);
        int elementClass = worker.resolve(ELEMENT_CLASS, Entity.ONTCLASS);
        int commentClass = worker.resolve(COMMENT_CLASS, Entity.ONTCLASS);
        int textClass = worker.resolve(TEXT_CLASS, Entity.ONTCLASS);
        if (RHelper.isInstanceOf(worker, c, elementClass)) {
            String elName = RHelper.stringValue(worker, c, NAMED_NAME);
            // An element without a name is skipped together with its whole subtree.
            if (elName != null) {
            	xmlns.clear();
                writer.write("<");
            	Integer ns = RHelper.objectValue(worker, c, NAMED_NAMESPACE);
            	if (ns != null) {
            		String prefix = RHelper.stringValue(worker, ns, NAMESPACE_PREFIX);
            		String uri = RHelper.stringValue(worker, ns, NAMESPACE_URI);
            		// A Namespace with a null prefix neither prefixes the name nor adds a
            		// declaration.
            		if (prefix != null) {
            			xmlns.put(prefix, uri);
            			if (!prefix.isEmpty()) {
            				elName = prefix + ":" + elName;
            			}
            		}
            	}
                writer.write(elName);
                int[] attrs = worker.objects(c, worker.resolve(ELEMENT_ATTRIBUTES, Entity.OPROPERTY));
                for (int attr : attrs) {
                    String an = RHelper.stringValue(worker, attr, NAMED_NAME);
                    Integer ans = RHelper.objectValue(worker, attr, NAMED_NAMESPACE);
                    String av = RHelper.stringValue(worker, attr, ATTRIBUTE_VALUE);
                    if (ans != null) {
                		String prefix = RHelper.stringValue(worker, ans, NAMESPACE_PREFIX);
                		String uri = RHelper.stringValue(worker, ans, NAMESPACE_URI);
                		if (prefix != null) {
                			xmlns.put(prefix, uri);
                			if (!prefix.isEmpty()) {
                				an = prefix + ":" + an;
                			}
                		}
                    }
                    writer.write(' ');
                    writer.write(an);
                    writer.write("=\"");
                    writer.write(HTMLHelper.escape(av));
                    writer.write("\"");
                }
                // namespaces
                for (Map.Entry<String, String> entry : xmlns.entrySet()) {
                	writer.write(" xmlns");
                	String p = entry.getKey();
                	String u = entry.getValue();
                	// An empty prefix gives a default declaration: prefix "" with URI "u" prints
                	// xmlns="u".
                	if (!p.isEmpty()) {
                		writer.write(":");
                		writer.write(p);
                	}
                    writer.write("=\"");
                    writer.write(HTMLHelper.escape(u));
                    writer.write("\"");
                }
                // The presence of children chooses the form: with children, a start tag, the
                // content and an end tag; without children, "/>" in XML mode.
                if (worker.objects(c, containerProp).length > 0) {
                	writer.write(">");
                	boolean esc = escapeText; 
                	// In HTML mode a script element turns escaping off for its whole subtree. The
                	// test uses the printed name, so a prefixed name such as "x:script" does not
                	// match.
                	if (!xmlMode && noEscapingTags.contains(elName.toLowerCase())) {
                		esc = false;
                	}
                	writeContainer(worker, writer, c, xmlMode, esc);
                	writer.write("</"); writer.write(elName); writer.write(">");
                } else if (xmlMode) {
                    writer.write("/>");
                } else {
                	writer.write(">");
                	if (!selfClosingHTMLTags.contains(elName.toLowerCase())) {
                    	writer.write("</"); writer.write(elName); writer.write(">");
                	}
                }
            }
        } else if (RHelper.isInstanceOf(worker, c, commentClass)) {
            // Comment text always goes through escapeLight, whatever the mode or the escapeText
            // flag.
            writer.write("<!--");
            String s = RHelper.stringValue(worker, c, XMLHelper.COMMENT_COMMENT);
            if (s != null) {
                writer.write(HTMLHelper.escapeLight(s));
            }
            writer.write("-->");
        } else if (RHelper.isInstanceOf(worker, c, textClass)) {
            String s = RHelper.stringValue(worker, c, XMLHelper.TEXT_TEXT);
            if (s != null) {
            	// escapeText is false only below a script element in HTML mode.
            	if (escapeText) {
            		writer.write(HTMLHelper.escapeLight(s));
            	} else {
            		writer.write(s);
            	}
            }
        }
    }

    /**
     * Writes each content child of a Document or Element in the order worker.objects returns them;
     * the mode and the escaping flag pass down unchanged to every child.
     */
    private static void writeContainer(BoxWorker worker, Writer writer, int container, boolean xmlMode, boolean escapeText) throws IOException
    {
        int containerProp = worker.resolve(CONTAINER_CONTENT, Entity.OPROPERTY);
        for (int c: worker.objects(container, containerProp)) {
            writeNode(worker, writer, c, xmlMode, escapeText);
        }
    }
    
    /**
     * The class check comes first, and && skips isInstanceOf when DOCUMENT_CLASS is not an
     * ontology class in this worker, so the result is then false.
     */
    public static boolean isXML(BoxWorker worker, int object)
    {
        return worker.entity(XMLHelper.DOCUMENT_CLASS) == Entity.ONTCLASS && RHelper.isInstanceOf(worker, object, worker.id(XMLHelper.DOCUMENT_CLASS));
    }
    
    /**
     * Same two-step test as isXML, for ELEMENT_CLASS.
     */
    public static boolean isElement(BoxWorker worker, int object)
    {
        return worker.entity(XMLHelper.ELEMENT_CLASS) == Entity.ONTCLASS && RHelper.isInstanceOf(worker, object, worker.id(XMLHelper.ELEMENT_CLASS));
    }
    
    /**
     * Closes the file stream in finally; charset names the encoding handed to InputStreamReader.
     */
    public static int importHTML(BoxWorker worker, int ontology, File file, String charset)
    {
        assertRequired(worker);
        try {
            InputStream in = new FileInputStream(file); 
            try {
                return importHTML(worker, ontology, in, charset);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Closing the InputStreamReader also closes the stream passed in. An unknown charset name
     * raises UnsupportedEncodingException, an IOException, which ends up as a RuntimeException.
     */
    public static int importHTML(BoxWorker worker, int ontology, InputStream in, String charset)
    {
        assertRequired(worker);
        try {
            Reader reader = new InputStreamReader(in, charset);
            try {
                return importHTML(worker, ontology, reader);
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * HtmlCleaner turns the input into one TagNode tree, which convertTagNode copies into Element,
     * Text and Comment objects. convertTagNode sets no namespace links, so HTML elements and
     * attributes carry names only. The reader is left open for the caller.
     */
    public static int importHTML(BoxWorker worker, int ontology, Reader reader)
    {
        assertRequired(worker);
        HtmlCleaner cleaner = new HtmlCleaner();
        CleanerProperties props = cleaner.getProperties();
        props.setNamespacesAware(false);
        props.setIgnoreQuestAndExclam(true);
        try {
            TagNode node = cleaner.clean(reader);
            BoxWriter writer = worker.write();
            int doc = writer.newObject(writer.newName(ontology));
            writer.addObjectClass(doc, worker.resolve(DOCUMENT_CLASS, Entity.ONTCLASS));
            // convertTagNode already appends the root to the document's content list; this line
            // sets only the root link.
            int root = convertTagNode(worker, ontology, doc, node);
            writer.addObject(doc, worker.resolve(DOCUMENT_ROOT, Entity.OPROPERTY), root);
            return doc;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    private static String unesc(String text)
    {
        return HTMLHelper.unescape(NamedCharReferences.process(text));
    }
    
    /**
     * Creates an Element for an HtmlCleaner node and appends it to the content of container, which
     * is either a Document or the parent Element, so callers need not link it themselves. It then
     * copies attributes and recurses into children in HtmlCleaner's order. Children that are not
     * tags, text or comments are ignored. Returns the new element's id.
     */
    private static int convertTagNode(BoxWorker worker, int ontology, int container, TagNode tagNode)
    {
        BoxWriter writer = worker.write();

        // create element
        int el = writer.newObject(writer.newName(ontology));
        writer.addObjectClass(el, worker.resolve(ELEMENT_CLASS, Entity.ONTCLASS));
        
        String name = tagNode.getName();
        writer.addString(el, worker.resolve(NAMED_NAME, Entity.TPROPERTY), name);
        writer.addObject(container, worker.resolve(CONTAINER_CONTENT, Entity.OPROPERTY), el);
        
        // attributes
        for (Object o: tagNode.getAttributes().keySet()) {
            String s = (String)o;
            // Attribute values and text are unescaped: named character references are resolved
            // first, then HTMLHelper.unescape runs. Comment text, and the text of a script (which
            // HTML export writes unescaped), is stored as it appears.
            String v = unesc(tagNode.getAttributeByName(s));
            int attr = writer.newObject(writer.newName(ontology));
            writer.addObjectClass(attr, worker.resolve(ATTRIBUTE_CLASS, Entity.ONTCLASS));
            writer.addString(attr, worker.resolve(NAMED_NAME, Entity.TPROPERTY), s);
            writer.addString(attr, worker.resolve(ATTRIBUTE_VALUE, Entity.TPROPERTY), v);
            writer.addObject(el, worker.resolve(ELEMENT_ATTRIBUTES, Entity.OPROPERTY), attr);
        }
        
        // content
        for (Object o: tagNode.getAllChildren()) {
            if (o instanceof TagNode) {
                convertTagNode(worker, ontology, el, (TagNode)o);
            } else if (o instanceof ContentNode) {
                ContentNode ct = (ContentNode)o;
                int textObj = writer.newObject(writer.newName(ontology));
                writer.addObjectClass(textObj, worker.resolve(TEXT_CLASS, Entity.ONTCLASS));
                String text = noEscapingTags.contains(name.toLowerCase()) ? ct.getContent() : unesc(ct.getContent());
                writer.addString(textObj, worker.resolve(TEXT_TEXT, Entity.TPROPERTY), text);
                writer.addObject(el, worker.resolve(CONTAINER_CONTENT, Entity.OPROPERTY), textObj);
            } else if (o instanceof CommentNode) {
                CommentNode ct = (CommentNode)o;
                int comment = writer.newObject(writer.newName(ontology));
                writer.addObjectClass(comment, worker.resolve(COMMENT_CLASS, Entity.ONTCLASS));
                writer.addString(comment, worker.resolve(COMMENT_COMMENT, Entity.TPROPERTY), ct.getContent());
                writer.addObject(el, worker.resolve(CONTAINER_CONTENT, Entity.OPROPERTY), comment);
            }
        }
        
        return el;
    }
    
    /**
     * Round-trip demo that works on files under xml/ in the working directory. It requires the XML
     * ontology, imports xml/test.xml, exports it to a string and to xml/out.xml, and prints the
     * box through Handler.box2libretto. It then imports xml/index.html as HTML, prints it and
     * saves it as xml/out.xhtml, and exports the whole box to an MVX file.
     */
    public static void main(String[] args) throws XMLStreamException, IOException
    {
        Box box = new StorageBox();
        try {
            BoxWorker worker = box.work();
            try {
                // require must come before any import, since each import entry point runs
                // assertRequired.
                worker.write().require(XML_URI);
                int ont = worker.write().newOntology("http://xml-test/");
                int doc = importXML(worker, ont, new File("xml/test.xml"));
                StringWriter sw = new StringWriter();
                exportXML(worker, sw, doc);
                exportXML(worker, new File("xml/out.xml"), doc);
                PrintWriter out = new PrintWriter(System.out);
                new Handler().box2libretto(worker, out);
                out.flush();
                
                // Each import names its objects in the ontology passed to it; the inline import
                // further down reuses this HTML ontology.
                ont = worker.write().newOntology("http://html-test/");
                doc = importHTML(worker, ont, new File("xml/index.html"), "UTF-8");
                sw = new StringWriter();
                exportXML(worker, sw, doc);
                System.out.println(sw.toString());
                exportXML(worker, new File("xml/out.xhtml"), doc);
                MVX.exportFile(new File("xml/xml.mvx"), worker);
                
                // The inline document contains non-ASCII characters, encoded as UTF-8 bytes for
                // the StAX reader. The query starts from the document, set as object 0, follows
                // root, content and text, and prints the stored string; the document is then
                // exported again.
                String x = "<root>\u0430\u0431\u0432</root>";
                doc = importXML(worker, ont, new ByteArrayInputStream(x.getBytes("UTF-8")));
                QContext ctx = new QContext();
                ctx.setPrefix("x", XML_URI);
                Query q = ctx.createQuery("?/x:root/x:content/x:text");
                q.setObject(0, doc);
                System.out.println(worker.qString(ctx, q));
                sw = new StringWriter();
                exportXML(worker, sw, doc);
                System.out.println(sw.toString());
            } finally {
                worker.close();            
            }
        } finally {
            box.close();
        }
    }
}
