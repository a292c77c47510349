/*
 * Applies parsed ontology, class and object modifier tokens to an in-memory session, creating or
 * updating ontologies, classes, properties and objects through one Connection. A modifier token's
 * value is a KeyWord ordinal: CREATE requires the target to be absent, UPDATE requires it to be
 * present, and any other keyword fetches an existing target or creates a missing one. Ontologies
 * enter the URI-keyed mapping only through applyOntologyModifier. Every later class, property or
 * object lookup resolves its token's URI through the LocalContext and then that mapping, so an
 * ontology's modifier must be applied before any token that names it. Default values declared for
 * properties are collected in tdefValues and odefValues.
 */
package org.telnerio.libretto.parser;

import java.util.HashMap;
import java.util.Map;

import org.fenvara.fast.adapter.FastSession;
import org.fenvara.model.Connection;
import org.fenvara.model.OProperty;
import org.fenvara.model.OntClass;
import org.fenvara.model.OntObject;
import org.fenvara.model.Ontology;
import org.fenvara.model.Session;
import org.fenvara.model.TProperty;
import org.fenvara.model.Type;
import org.telnerio.box.exception.NotFoundException;
import org.telnerio.libretto.LocalContext;
import org.telnerio.libretto.getchar.CharStream;
import org.telnerio.libretto.getchar.NameTable;

public class Interpreter
{
  final CharStream in;
  final Connection con;
  final Session ses;
  /**
   * Ontologies registered by applyOntologyModifier, keyed by URI; getOntByURI fails for any URI
   * not put here.
   */
  final Map<String,Ontology> mapping;
  /**
   * Short datatype names mapped to full type names; createDatatypes fills it in the constructor.
   */
  final Map<String,String> datatypes;
  final NameTable names;

  /**
   * Default values of t-properties, kept as the default token's text.
   */
  final Map<TProperty,String> tdefValues;
  /**
   * Default objects of o-properties, resolved with UPDATE, so each default object must already
   * exist.
   */
  final Map<OProperty,OntObject> odefValues;
  Ontology defaultOntology;

  final LocalContext konto;

  public Interpreter(LocalContext kt)
  {
    in = CharStream.createCharStream();
    ses = new FastSession();
    con = ses.openConnection();
    mapping = new HashMap<String, Ontology>();
    datatypes = new HashMap<String, String>();
    names = new NameTable();
    tdefValues = new HashMap<TProperty, String>();
    odefValues = new HashMap<OProperty, OntObject>();
    konto = kt;
    createDatatypes();
  }

  public void applyOntologyModifier(Token ontModifier)
  {
    Sequence seq = ontModifier.getSeq();
    // Element 1 of the sequence carries the ontology URI in its name.
    String uri = seq.get(1).name;
    KeyWord modifier = KeyWord.values()[ontModifier.value];

    Ontology ont = getOntology(uri,modifier);
    // Putting the URI here is what lets later class and object tokens with this URI resolve.
    mapping.put(uri,ont);
  }

  public void applyClassModifier(Token classModifier)
  {
    Sequence seq = classModifier.getSeq();
    Token selector = seq.get(0);
    KeyWord modifier = KeyWord.values()[classModifier.value];
    boolean create = true;
    if (selector.value == KeyWord.UPDATE.ordinal())
    {
      create = false;
    }

    OntClass cl = getClass(selector, modifier);
    // Element 0 is the class itself; each further element either names a superclass or declares a
    // property on the class.
    for (int i=1; i<seq.size(); i++)
    {
      Token updater = seq.get(i);
      Sequence qseq = updater.getSeq();
      if (updater.type == TokenType.CLASS_NAME)
      {
        // When the class is being created, passing null lets a superclass be found or created
        // without the CREATE existence check; otherwise the class's own modifier applies, so under
        // UPDATE the superclass must exist.
        OntClass sup = getClass(updater, modifier == KeyWord.CREATE ? null : modifier);
        // Linking only when the class is not yet a subclass keeps the same link from being added
        // twice.
        if (!cl.isSubclassOf(sup))
        {
          sup.addSubClass(cl);
        }
      }
      else if (updater.type == TokenType.TPROP_UPDATER)
      {
        TProperty prop=null;
        String name = qseq.get(0).name;
        String uri = konto.getTokenURI(qseq.get(0));
        Ontology ont = getOntByURI(uri);
        // A property sequence has a fixed layout: name, min, max and range, then an optional
        // default at element 4.
        int min = qseq.get(1).value;
        int max = qseq.get(2).value;
        Type range = getDatatype(qseq.get(3));
        prop = ont.createTProperty(name, cl, range, min, max);
        Token dflt = qseq.get(4);
        if (dflt != null)
        {
          tdefValues.put(prop,dflt.toString());
        }
      }
      else // OPROP
      {
        OProperty prop=null;
        String name = qseq.get(0).name;
        String uri = konto.getTokenURI(qseq.get(0));
        Ontology ont = getOntByURI(uri);
        int min = qseq.get(1).value;
        int max = qseq.get(2).value;
        // An o-property range is looked up with UPDATE, so it must be an existing class.
        OntClass range = getClass(qseq.get(3),KeyWord.UPDATE);
        prop = ont.createOProperty(name, cl, range, min, max);

        Token dflt = qseq.get(4);
        if (dflt != null)
        {
          odefValues.put(prop,getObject(dflt,KeyWord.UPDATE));
        }
      }
    }
  }

  public OntObject applyObjecModifier(Token objModifier)
  {
    KeyWord modifier = KeyWord.values()[objModifier.value];
    Sequence seq = objModifier.getSeq();
    String name = seq.get(0).name;
    getOntByURI(konto.getTokenURI(seq.get(0)));
    OntObject obj = getObject(seq.get(0), modifier);
    for (int i=1; i<seq.size(); i++)
    {
      Token updater = seq.get(i);
      updater.getSeq();
      // Only class-name updaters are handled here; updaters of any other type leave the object
      // unchanged.
      if (updater.type == TokenType.CLASS_NAME)
      {
        OntClass sup = getClass(updater, KeyWord.UPDATE);
        if (!obj.isInstanceOf(sup))
        {
          obj.addOntClass(sup);
        }
      }
    }
    return obj;
  }


  public void applyOPropCommand(OntObject obj, OProperty prop,
        OntObject val, int command)
  {
  }


  /**
   * The CREATE error is a RuntimeException, so the NotFoundException handler does not catch it; a
   * missing object is created with an empty argument array unless the modifier is UPDATE.
   */
  OntObject getObject(Token objectToken, KeyWord modifier)
  {
    Ontology ont = getOntByURI(konto.getTokenURI(objectToken));
    String name = objectToken.name;
    OntObject obj=null;
    try
    {
      obj = ont.getOntObject(name);
      if (modifier == KeyWord.CREATE)
      {
        throw new RuntimeException("Created object "+objectToken.toString()+" already exists");
      }
    }
    catch (NotFoundException e)
    {
      if (modifier == KeyWord.UPDATE)
      {
        throw new RuntimeException("Object "+objectToken.toString()+" not found");
      }
      obj = ont.createOntObject(name,new Object[0]);
    }
    return obj;
  }

  /**
   * Returns the existing o-property after checking its domain and range with equals, or creates it
   * when it is missing and create is set; when it is missing and create is false, the result is
   * null. A max of 0 or less is passed as null, so max 3 stays 3 while max -1 becomes null.
   */
  OProperty getOProperty(Token propertyToken,
                         OntClass domain, OntClass range,
                         int min, int max, boolean create)
  {
    Ontology ont = getOntByURI(konto.getTokenURI(propertyToken));
    String name = propertyToken.name;
    OProperty prop=null;
    try
    {
      prop = ont.getOProperty(name);
      if (!prop.getDomain().equals(domain) )
      {
        throw new RuntimeException("Wrong domain for t-property "+name);
      }
      if (!prop.getRange().equals(range) )
      {
        throw new RuntimeException("Wrong range for t-property "+name);
      }
    }
    catch (NotFoundException e)
    {
      if (create)
      {
        Integer imax;
        if (max > 0) { imax = max; } else { imax = null; }
        prop = ont.createOProperty(name,domain,range,min,imax);
      }
    }
    return prop;
  }

  /**
   * Works like getOProperty, but for t-properties with a datatype as range, and with the same null
   * and max rules.
   */
  TProperty getTProperty(Token propertyToken,
                         OntClass domain, Type range,
                         int min, int max, boolean create)
  {
    Ontology ont = getOntByURI(konto.getTokenURI(propertyToken));
    String name = propertyToken.name;
    TProperty prop=null;
    try
    {
      prop = ont.getTProperty(name);
      if (!prop.getDomain().equals(domain) )
      {
        throw new RuntimeException("Wrong domain for t-property "+name);
      }
      if (!prop.getRange().equals(range) )
      {
        throw new RuntimeException("Wrong range for t-property "+name);
      }
    }
    catch (NotFoundException e)
    {
      if (create)
      {
        Integer imax;
        if (max > 0) { imax = max; } else { imax = null; }
        prop = ont.createTProperty(name,domain,range,min,imax);
      }
    }
    return prop;
  }

  Type getDatatype(Token dt)
  {
    // Only the names put in by createDatatypes are known: int resolves through its full name to
    // the connection's type, and any other name throws.
    if (datatypes.containsKey(dt.name) )
    {
      return con.getTypeByFullName(datatypes.get(dt.name));
    }
    else
    {
      throw new RuntimeException("Datatype '"+dt.name+"' not found");
    }

  }

  void createDatatypes()
  {
    datatypes.put("int","http://telnerio.org/#int");
    datatypes.put("double","http://telnerio.org/#double");
    datatypes.put("string","http://telnerio.org/#string");
  }

  OntClass getClass(Token classToken, KeyWord modifier)
  {
    // Looked up by the URI resolved from the token's prefix, which must be a key in mapping.
    Ontology ont = getOntByURI(konto.getTokenURI(classToken));
    String name = classToken.name;
    OntClass oclass;
    try
    {
      oclass = ont.getOntClass(name);
      // An existing class is an error only under CREATE; the RuntimeException thrown here passes
      // the NotFoundException handler.
      if (modifier == KeyWord.CREATE)
      {
        throw new RuntimeException("Created class "+classToken.toString()+"already exists");
      }
    }
    catch (NotFoundException e)
    {
      // A missing class is an error only under UPDATE; null or any other modifier creates it.
      if (modifier == KeyWord.UPDATE)
      {
        throw new RuntimeException("Class '"+name+
                                                  "' not found in ontology '"+
                                                  classToken +'\'');
      }
      oclass=ont.createOntClass(name);
    }
    return oclass;
  }

  // returns the ontology by uri; a missing one is created unless the modifier is UPDATE,
  // an existing one is an error if the modifier is CREATE
  Ontology getOntology(String uri, KeyWord modifier)
  {
    Ontology ont=null;
    try
    {
      ont = con.getOntology(uri);
      if (modifier == KeyWord.CREATE)
      {
        throw new RuntimeException("Created ontology '"+ont.getURI()+"' already exists");
      }
    }
    catch (NotFoundException e)
    {
      if (modifier == KeyWord.UPDATE)
      {
        throw new RuntimeException("Updated ontology '"+uri+"' does not exist");
      }
      ont = con.createOntology(uri);
    }
    return ont;
  }

  Ontology getOntByURI(String uri)
  {
    // Only URIs registered through applyOntologyModifier resolve, with no fallback to the
    // connection.
    if (mapping.containsKey(uri))
    {
      return mapping.get(uri);
    }
    else
    {
      throw new RuntimeException
            ("Ontology with URI '"+uri+"' not found");
    }
  }
}
