package org.telnerio.libretto.parser;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.fenvara.model.Connection;
import org.fenvara.model.NamedEntity;
import org.fenvara.model.OProperty;
import org.fenvara.model.OntClass;
import org.fenvara.model.OntObject;
import org.fenvara.model.Ontology;
import org.fenvara.model.Property;
import org.fenvara.model.TProperty;
import org.fenvara.model.Type;
import org.telnerio.box.BoxWorker;
import org.telnerio.box.box2model.BoxConnection;

/**
 * Writes a box's ontologies as Libretto text: ontology prefixes, class declarations and class
 * definitions, then optionally object declarations and definitions.
 */
public class Box2Libretto {
	Writer writer;

	Character prefix;
	final Map<String, Ontology> pr2ont; // prefix -> Ontology
	final Map<Ontology, String> ont2pr; // Ontology -> prefix
	
	final BoxWorker worker;
	
	public Box2Libretto(BoxWorker w) {
		worker = w;
		// Generated prefixes are single letters, starting at 'a'.
		prefix = 'a';
		pr2ont = new HashMap<>();
		ont2pr = new HashMap<>();
	}

	/**
	 * Any exception, including writer I/O errors, is rethrown wrapped in a RuntimeException. When
	 * structureOnly is true, only ontologies and classes are written.
	 */
	public void generate(Writer w, boolean structureOnly) {
		writer = w;

		try {
			Connection con = new BoxConnection(worker);
				
			Collection<Ontology> ontcol = new ArrayList<>(con.getOntologies());
			// The hidden ontology "|" of light-weight objects (v:obj()) is written as any other.
			if (worker.id("|") != null) ontcol.add(con.getOntology("|"));
				
			// assign prefixes to Ontologies
			Map<OntClass, Set<Property>> class2prop = new HashMap<OntClass, Set<Property>>();
			// Used only to mark Temporary instances with "&&" in the object declarations.
			OntClass tempor = (OntClass)con.getEntity("http://telnerio.org/#Temporary");
				
			writer.append("# Ontology declarations\n\n");
			for (Ontology ont : ontcol) {
				String onturi = ont.getURI();
					
				if (onturi.equals("http://www.w3.org/2001/XMLSchema"))
					continue;
				
				// special case for lbs0 ontology
				if (onturi.equals("http://telnerio.org/bxq/builtins"))
					continue;

				// The map and v ontologies get the prefixes Libretto predeclares. They are neither
				// declared nor put into pr2ont, so their classes get no class sections.
				if (onturi.equals("http://telnerio.org/map")) {
					ont2pr.put(ont, String.valueOf("map"));
					continue;
				}

				if (onturi.equals("http://telnerio.org/")) {
					ont2pr.put(ont, String.valueOf("v"));
					continue;
				}

				if (onturi.equals("http://telnerio.org/")) {
					ont2pr.put(ont, String.valueOf("box"));
					continue;
				}

				// The check comes before the prefix is used, so at most 25 ontologies ('a' to 'z',
				// without 'v') get generated prefixes.
				if (prefix > 'z')
					throw new RuntimeException("Too many ontologies");
					
				writer.append("ontology ").append(String.valueOf(prefix)).append(" \"").append(onturi).append("\";\n");
					
				pr2ont.put(String.valueOf(prefix), ont);
				ont2pr.put(ont, String.valueOf(prefix));
				prefix++;
				if (prefix == 'v') prefix++; // Libretto's prefix of the base ontology
			}
				
			writer.append("\n");
				
			// assign classes their properties
			for (Map.Entry<String, Ontology> stringOntologyEntry : pr2ont.entrySet()) {
				Ontology ont = stringOntologyEntry.getValue();
				Collection<OntClass> classes = ont.getOntClasses();
				for (OntClass cls : classes) {
					class2prop.put(cls, new HashSet<>());
				}
			}

			for (Ontology ont : ontcol) {
				// skip magic ontology with oprop-property objects
				if (ont.getURI().equals("http://telnerio.org/map")) continue;
				Collection<OProperty> coloprop = ont.getAllOProperties();
				for (OProperty op : coloprop) {
					// A property without a domain, or with one in a skipped ontology, has no
					// class section and is left out of the class definitions.
					if (class2prop.containsKey(op.getDomain()))
						class2prop.get(op.getDomain()).add(op);
				}

				Collection<TProperty> coltprop = ont.getAllTProperties();
				for (TProperty tp : coltprop) {
					if (class2prop.containsKey(tp.getDomain()))
						class2prop.get(tp.getDomain()).add(tp);
				}
			}

			writer.append("\n# Class declarations\n\n");
			// Every class is declared before the definitions section starts.
			for (Map.Entry<OntClass, Set<Property>> ontClassSetEntry : class2prop.entrySet()) {
				String classname = getQName(ontClassSetEntry.getKey());

				writer.append("class ").append(classname).append(";\n");
			}

			writer.append("\n\n# Class definitions\n\n");
			
			for (Map.Entry<OntClass, Set<Property>> ontClassSetEntry : class2prop.entrySet()) {
				String classname = getQName(ontClassSetEntry.getKey());

				writer.append("class ").append(classname);

				Collection<OntClass> scs = ontClassSetEntry.getKey().getSuperClasses();
				// Superclasses follow "extends", separated by ", ".
				int num = 0;
				for (OntClass sc : scs) {
					writer.append(num > 0 ? ", " : " extends ").append(getQName(sc));
					num++;
				}
				writer.append("\n{\n");

				// num counts the properties, so each property after the first is preceded by ";\n".
				num = 0;
				Set<Property> set = ontClassSetEntry.getValue();
				for (Property p : set) {
					if (num > 0) writer.append(";\n");
					num++;
					if (p instanceof OProperty) {
						OProperty op = (OProperty)p;

						Integer min = op.getMinCardinality();
						Integer max = op.getMaxCardinality();
						// A null min means 0 and a null max means unbounded (-1). For example, min
						// 1 with no max gives " [1,]", no min with max 3 gives " [,3]", and
						// neither gives no cardinality at all.
						if (min == null) min = 0;
						if (max == null) max = -1;
						
						String card = "";
						if (min != 0 || max != -1) {
							if (min != 0)
								card = " [" + min + ",";
							else
								card = " [,";
							if (max != -1)
								card += max + "]";
							else
								card += "]";
						}
						
						OntClass range = op.getRange();
						String rangename;
						// An OProperty with no range prints no range class.
						if (range == null)
							rangename = "";
						else
							rangename = " " + getQName(range);
						
						String opropname = getQName(op);
						
						writer.append("\t").append(opropname).append(rangename).append(card);
					} else {
						TProperty tp = (TProperty)p;

						Integer min = tp.getMinCardinality();
						Integer max = tp.getMaxCardinality();
						if (min == null) min = 0;
						if (max == null) max = -1;
						
						String card = "";
						if (min != 0 || max != -1) {
							if (min != 0)
								card = " [" + min + ",";
							else
								card = " [,";
							if (max != -1)
								card += max + "]";
							else
								card += "]";
						}
						
						String tpropname = getQName(tp);
						Type t = tp.getRange();
						String rangename;
						// A TProperty with no range defaults to v:string.
						if (t == null)
							rangename = "v:string";
						else
							rangename = getQName(t);
						
						writer.append("\t").append(tpropname).append(" ").append(rangename).append(card);
					}

				}

			writer.append("\n};\n\n");
			}
				
			if (!structureOnly) {
					
				writer.append("\n\n# Object declarations\n\n");
					
				for (Ontology ont : ontcol) {
					Collection<OntObject> objs = ont.getAllOntObjects();
					for (OntObject obj : objs) {
						Collection<OntClass> ocs = obj.getOntClasses();
							
						int num = 0;
						for (OntClass oc : ocs) {
							// Skips the map ontology's internal ocl-/tcl- classes.
							if (oc.getOntology().getURI().equals("http://telnerio.org/map") && (oc.getName().startsWith("ocl-")||oc.getName().startsWith("tcl-")))
								continue;
							// the Temporary class is marked with "&&" below instead
							if (oc.getFullName().equals("http://telnerio.org/#Temporary"))
								continue;
							if (num > 0) writer.append(" ");
							writer.append(getQName(oc));
							num++;
						}
						// An object of no class is made by new-object, as " &name" would only refer to it.
						if (num == 0 && !obj.isInstanceOf(tempor)) {
							writer.append("v:new-object(\"").append(getQName(obj)).append("\");\n");
							continue;
						}
						// A single & marks an object; Temporary instances get a second &.
						writer.append(" &");
						if (obj.isInstanceOf(tempor))
							writer.append("&");
						writer.append(getQName(obj));
						writer.append(";\n");
					}
				}
					
				writer.append("\n\n# Object definitions\n\n");
					
				for (Ontology ont : ontcol) {
					Collection<OntObject> objs = ont.getAllOntObjects();
					for (OntObject obj : objs) {
						Collection<TProperty> tps = obj.getAllTProperties();
						Collection<OProperty> ops = obj.getAllOProperties();

						// Objects with no properties get no definition block.
						if (tps.size() == 0 && ops.size() == 0)
							continue;
						writer.append("&").append(getQName(obj)).append("\n{\n");
							
						// TProperties
						int num = 0;
						for (TProperty tp : tps) {
							// If reading a property's values fails, that property is skipped and
							// output goes on.
							List<String> vals;
							try {
								// can be errors for unbounded properties
								vals = obj.getTPropertyStrings(tp);
							} catch (Exception e) {
								continue;
							}
							for (String val : vals) {
								if (num > 0) { writer.append(";\n"); }
								num++;
								writer.append("\t").append(getMapPropName(tp)).append(" += \"").append(val.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")).append("\"");
							}
						}

						// OProperties
						for (OProperty op : ops) {
							try {
								List<OntObject> vals = obj.getOPropertyValues(op);
								for (OntObject val : vals) {
									if (num > 0) { writer.append(";\n"); }
									num++;
									writer.append("\t").append(getMapPropName(op)).append(" += &").append(getQName(val));
								}
							} catch (Exception e) {
								// do nothing
							}
						}

						writer.append("\n};\n\n");
					}
				}
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * For map-ontology names starting with "tprop-" or "oprop-", the 6-character tag is replaced
	 * by the key mark and no prefix is added: "tprop-age" becomes "@age".
	 */
	private String getMapPropName(NamedEntity ne) {
		Ontology ont = ne.getOntology();
		String pn = ne.getName();
		
		if (ont.getURI().equals("http://telnerio.org/map") && 
				(pn.startsWith("tprop-")||pn.startsWith("oprop-"))) {
			pn = "@" + pn.substring(6, pn.length());
			return pn;
		}
		return ont2pr.get(ne.getOntology()) + ':' + pn;
	}
	
	/**
	 * The prefix comes from ont2pr. An ontology with no entry prints as "null:name".
	 */
	private String getQName(NamedEntity ne) {
		return ont2pr.get(ne.getOntology()) + ':' + ne.getName();
	}
}
