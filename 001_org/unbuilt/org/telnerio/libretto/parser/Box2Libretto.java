/*
 * Writes the ontologies reachable through a BoxWorker as Libretto source text to a Writer.
 * generate first gives each ordinary ontology a one-letter prefix, and gives a few special ones a
 * fixed prefix or skips them. It then gathers each class's properties and writes class
 * declarations and definitions, and unless structureOnly is set it goes on to object declarations
 * and object definitions. Every name is written as prefix:name from the maps filled in the first
 * pass, so that pass must come before any other output. The prefix counter and both maps are
 * fields, so they keep their contents across calls to generate on the same instance.
 */
package org.telnerio.libretto.parser;

import java.io.Writer;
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

public class Box2Libretto
{
  /**
   * Letter prefix to ontology, only for ontologies written with an ontology line; its keys decide
   * which classes get declared.
   */
  final Map<String,Ontology> pr2ont;
  /**
   * Ontology to prefix, including the fixed map and fn prefixes, used whenever a name is
   * qualified.
   */
  final Map<Ontology,String> ont2pr;

  Writer writer;
  /**
   * Next letter to hand out; after the 26th ontology it has moved past 'z'.
   */
  Character prefix;

  final BoxWorker worker;

  public Box2Libretto(BoxWorker w)
  {
    worker = w;
    prefix='a';
    pr2ont=new HashMap();
    ont2pr=new HashMap();
  }

  public void generate(Writer w, boolean structureOnly)
  {
    writer = w;
    try
    {
      Connection con = new BoxConnection(worker);      
      Collection<Ontology> ontcol = con.getOntologies();
      Map<OntClass,Set<Property>> class2prop = new HashMap();
      
      OntClass tempor;
      tempor = (OntClass)con.getEntity("http://telnerio.org/#Temporary");

      writer.append("# Ontology declarations\n\n");
      // The XML Schema and builtins ontologies are skipped, and the map and fn ontologies get
      // fixed prefixes with no ontology line; every other ontology takes the next letter, so the
      // first two become a and b.
      for (Ontology ont : ontcol)
      {
        String onturi = ont.getURI();
        if (onturi.equals("http://www.w3.org/2001/XMLSchema")) {continue;}
        if (onturi.equals("http://telnerio.org/bxq/builtins")) {continue;}
        if (onturi.equals("http://telnerio.org/map"))
        {
          ont2pr.put(ont,String.valueOf("map")); continue;
        }
        if (onturi.equals("http://telnerio.org/"))
        {
          ont2pr.put(ont,String.valueOf("fn")); continue;
        }
        if (onturi.equals("http://telnerio.org/"))
        {
          ont2pr.put(ont,String.valueOf("box")); continue;
        }

        // Once all 26 letters are used, prefix holds the character after 'z', so a 27th ordinary
        // ontology stops generation.
        if (prefix > 'z')
        {
          throw new RuntimeException("Too many ontologies");
        }
        writer.append("ontology ").append(String.valueOf(prefix)).
               append(" \"").append(onturi).append("\";\n");
        pr2ont.put(String.valueOf(prefix),ont);
        ont2pr.put(ont,String.valueOf(prefix));
        prefix++;
      }
      writer.append("\n");

      // Seeding keys only from lettered ontologies limits the declared classes to those
      // ontologies.
      for (Map.Entry<String,Ontology> stringOntologyEntry : pr2ont.entrySet())
      {
        Ontology ont = stringOntologyEntry.getValue();
        Collection<OntClass> classes = ont.getOntClasses();
        for (OntClass cls : classes)
        {
          class2prop.put(cls,new HashSet());
        }
      }
      // Properties are grouped under their domain class, and the domain's set is fetched directly,
      // so each domain must be a class seeded above.
      for (Ontology ont : ontcol)
      {
        if (ont.getURI().equals("http://telnerio.org/map")) {continue;}
        Collection<OProperty> coloprop = ont.getAllOProperties();
        for (OProperty op : coloprop)
        {
          class2prop.get(op.getDomain()).add(op);
        }
        Collection<TProperty> coltprop = ont.getAllTProperties();
        for (TProperty tp: coltprop)
        {
          class2prop.get(tp.getDomain()).add(tp);
        }
      }

      // classes declaration
      writer.append("\n# Class declarations\n\n");
      // Every class is declared before any definition is written.
      for (Map.Entry<OntClass,Set<Property>> ontClassSetEntry : class2prop.entrySet()
           )
      {
        String classname = getQName(ontClassSetEntry.getKey());
        writer.append("class ").append(classname).append(";\n");
      }

      // classes definition
      writer.append("\n\n# Class definitions\n\n");
      for (Map.Entry<OntClass,Set<Property>> ontClassSetEntry : class2prop.entrySet()
           )
      {
        String classname = getQName(ontClassSetEntry.getKey());
        writer.append("class ").append(classname).append("\n").
               append("{\n");

        Collection<OntClass> scs = ontClassSetEntry.getKey().getSuperClasses();
        // num is shared by superclasses and properties, so every entry after the first is preceded
        // by a comma and a newline.
        int num=0;
        for (OntClass sc : scs)
        {
          if (num > 0) {writer.append(",\n");}
          writer.append("\t").append(getQName(sc));
          num++;
        }

        Set<Property> set = ontClassSetEntry.getValue();
        for (Property p : set)
        {
          if (num > 0) {writer.append(",\n");}
          num++;
          if (p instanceof OProperty)
          {
            OProperty op = (OProperty)p;
            Integer min = op.getMinCardinality();
            Integer max = op.getMaxCardinality();
            // Missing cardinalities become 0 and -1, and bracket text is written only when one of
            // them differs: min 1 with no max gives "[1,] ", max 3 with no min gives "[,3] ", and
            // neither gives nothing.
            if (min == null) {min = 0;}
            if (max == null) {max = -1;}
            String card = "";
            if ( (min != 0) || (max != -1) )
            {
              if (min != 0)
              {
                card = "["+min+",";
              }
              else
              {
                card = "[,";
              }
              if (max != -1)
              {
                card += max+"] ";
              }
              else
              {
                card += "] ";
              }
            }
            String rangename;
            OntClass range = op.getRange();
            if (range == null)
            {
              // A property without a range is written with empty braces.
              rangename="";
            }
            else
            {
              rangename=""+getQName(range);
            }
            String opropname = getQName(op);
            writer.append("\t").append(opropname).append(card).append(" {").
                   append(rangename).append("}");
          }
          else // t-property
          {
            TProperty tp = (TProperty)p;
            Integer min = tp.getMinCardinality();
            Integer max = tp.getMaxCardinality();
            if (min == null) {min = 0;}
            if (max == null) {max = -1;}
            String card = "";
            if ( (min != 0) || (max != -1) )
            {
              if (min != 0)
              {
                card = "["+min+",";
              }
              else
              {
                card = "[,";
              }
              if (max != -1)
              {
                card += max+"] ";
              }
              else
              {
                card += "] ";
              }
            }
            String tpropname = getQName(tp);
            String rangename;
            Type t = tp.getRange();
            // A t-property without a range is written as xsd:string; otherwise the type name is
            // qualified with xsd.
            if (t == null)
            {
              rangename = "xsd:string";
            }
            else
            {
              rangename="xsd:" + tp.getRange().getName();
            }
            writer.append("\t").append(tpropname).
                   append(card).append(" {").append(rangename).append("}");
          }
        }
        writer.append("\n};\n\n");
      }

      // With structureOnly set, output ends after the class definitions.
      if (structureOnly) return;

      // declaring objects
      writer.append("\n\n# Object declarations\n\n");
      for (Ontology ont : ontcol)
      {
        Collection<OntObject> objs = ont.getAllOntObjects();
        for (OntObject obj: objs)
        {
          Collection<OntClass> ocs = obj.getOntClasses();
          int num=0;
          for (OntClass oc : ocs)
          {
            // Classes of the map ontology whose names start with ocl- or tcl-, and the Temporary
            // marker class, are left out of the class list.
            if (oc.getOntology().getURI().equals("http://telnerio.org/map") &&
                (oc.getName().startsWith("ocl-") || oc.getName().startsWith("tcl-"))
               ) { continue; }
            if (oc.getFullName().equals("http://telnerio.org/#Temporary")) { continue;}
            if (num>0) { writer.append(" "); }
            writer.append(getQName(oc));
            num++;
          }
          // An object is marked with one ampersand, or with two when it is an instance of the
          // Temporary class; a temporary object b:x of class a:C is written as a:C &&b:x;.
          writer.append(" &");
          if (obj.isInstanceOf(tempor))
          {
            writer.append("&");
          }
          writer.append(getQName(obj));
          writer.append(";\n");
        }
      }

      //  defining objects
      writer.append("\n\n# Object definitions\n\n");
      for (Ontology ont : ontcol)
      {
        Collection<OntObject> objs = ont.getAllOntObjects();
        for (OntObject obj : objs)
        {
          Collection<TProperty> tps = obj.getAllTProperties();
          Collection<OProperty> ops = obj.getAllOProperties();
          // Objects without any t- or o-properties get no definition block.
          if ((tps.size()==0) && (ops.size()==0)) { continue; }
          
          writer.append("&").append(getQName(obj)).append("\n{\n");
          int num=0;
          for (TProperty tp: tps)
          {
            // A failure while reading one property's values drops that property, and output goes
            // on with the next one.
            try
            {
              List<String> vals = obj.getTPropertyStrings(tp);
              for (String val: vals)
              {
                if (num>0) { writer.append(",\n"); }
                num++;
                // T-property values are quoted and escaped, and their names come from
                // getMapPropName, so map helper properties appear without a prefix.
                writer.append("\t").append(getMapPropName(tp)).
                       append(" += \"").append(escapeValue(val)).append("\"");
              }
            }
            catch (Exception e) {}
          }
          for (OProperty op: ops)
          {
            try
            {
              List<OntObject> vals = obj.getOPropertyValues(op);
              for (OntObject val: vals)
              {
                if (num>0) { writer.append(",\n"); }
                num++;
                writer.append("\t").append(getQName(op)).append(" += &").append(getQName(val));
              }
            }
            catch (Exception e) {}
          }
          writer.append("\n};\n\n");
        }
      }
    }
    catch (Exception e)
    {
      // Writer and model failures leave generate as an unchecked exception that wraps the cause.
      throw new RuntimeException(e);
    }
  }

  private String getMapPropName(NamedEntity ne)
  {
    Ontology ont = ne.getOntology();
    String pn = ne.getName();
    if (ont.getURI().equals("http://telnerio.org/map"))
    {
      if (pn.startsWith("tprop-") || pn.startsWith("oprop-"))
      {
        // Both prefixes are six characters long, so tprop-age becomes age, and the bare name is
        // returned with no ontology prefix.
        pn = pn.substring(6,pn.length());
        return pn;
      }
    }
    return ont2pr.get(ne.getOntology())+':'+pn;
  }

  /**
   * Puts a backslash before every backslash and double quote in a quoted text value.
   */
  private String escapeValue(String s)
  {
    // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
    // quote is not doubled again.
    return s.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  private String getQName(NamedEntity ne)
  {
    // Qualifies with the prefix assigned in generate, so class C in the first lettered ontology
    // becomes a:C.
    return ont2pr.get(ne.getOntology())+':'+ne.getName();
  }
}
