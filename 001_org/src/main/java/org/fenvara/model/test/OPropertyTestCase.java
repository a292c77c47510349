/*
 * Exercises object properties of an ontology model. It creates them with an optional domain, range
 * and cardinality bounds, reads and changes those settings, and checks that adding a value between
 * two objects is rejected with DomainException or RangeException when the subject or the target
 * falls outside them. Each test works in a fresh ontology that setUp creates on a connection from
 * the inherited session, and tearDown deletes that ontology before closing the connection. Tests
 * build classes, properties and objects in nested try/finally blocks and tear them down innermost
 * first: property values before objects, objects before properties, and properties before the
 * classes they name.
 */
package org.fenvara.model.test;

import java.util.Collection;

import org.fenvara.model.Connection;
import org.fenvara.model.OProperty;
import org.fenvara.model.OntClass;
import org.fenvara.model.OntObject;
import org.fenvara.model.Ontology;
import org.fenvara.model.TProperty;
import org.fenvara.model.test.support.OntologyCleaner;
import org.fenvara.model.test.support.SessionTestCase;
import org.telnerio.box.exception.DomainException;
import org.telnerio.box.exception.RangeException;

public class OPropertyTestCase extends SessionTestCase
{
  private Connection con;
  private Ontology ont;

  /**
   * Runs before every test, so each test starts with its own ontology, and every create call below
   * goes through it.
   */
  protected void setUp() throws Exception
  {
    con = this.session.openConnection();
    ont = con.createOntology("http://models.example/testcase");
  }

  /**
   * The ontology is deleted while the connection is still open, and only then is the connection
   * closed.
   */
  protected void tearDown() throws Exception
  {
    ont.delete();
    con.close();
  }
  
  
  /**
   * Class layout used throughout: cl3 is a subclass of cl1, and cl2 is unrelated to both. The
   * createOProperty arguments are name, domain, range, minimum and maximum cardinality, with null
   * meaning unset, as the getters asserted below confirm: o1 is unrestricted, o2 has domain cl1
   * and cardinality 0 to 10, o3 has range cl1, and o4 has both.
   */
  public void testOPropertyDomain() throws Exception
  {
    OntClass cl1 = ont.createOntClass("c1");
    OntClass cl2 = ont.createOntClass("c2");
    OntClass cl3 = ont.createOntClass("c3");
    try
    {
      // c1 > c3
      cl1.addSubClass(cl3);
    
      // create some properties  
      OProperty o1 = ont.createOProperty("o1", null, null, null, null);
      OProperty o2 = ont.createOProperty("o2", cl1, null, 0, 10);
      OProperty o3 = ont.createOProperty("o3", null, cl1, null, null);
      OProperty o4 = ont.createOProperty("o4", cl1, cl1, null, null);
      try
      {
        // check domain & range 
        Collection<OProperty> oprops = ont.getAllOProperties();
        assertEquals(4, oprops.size());
        assertTrue(oprops.contains(o1));
        assertTrue(oprops.contains(o2));
        assertTrue(oprops.contains(o3));
        assertTrue(oprops.contains(o4));
        
        assertTrue(null == o1.getMinCardinality());
        assertTrue(null == o1.getMaxCardinality());
        assertEquals(Integer.valueOf(0),o2.getMinCardinality());
        assertEquals(Integer.valueOf(10),o2.getMaxCardinality());
        
        assertTrue(o1.getDomain() == null);
        assertTrue(o1.getRange() == null);
        
        assertEquals(cl1, o2.getDomain());
        assertTrue(o2.getRange() == null);
        
        assertTrue(o3.getDomain() == null);
        assertEquals(cl1, o3.getRange());
        
        assertEquals(cl1, o4.getDomain());
        assertEquals(cl1, o4.getRange());
        
        // Saves o4's settings, moves its domain to cl2 and clears its range, then clears the
        // domain too, and finally restores both. The checks that follow repeat the original ones,
        // which shows that editing o4 left o1 to o3 unchanged and that the restore is exact.
        OntClass oldDomain = o4.getDomain();
        OntClass oldRange = o4.getRange();
        
        o4.setDomain(cl2);
        o4.setRange(null);
        
        assertEquals(cl2, o4.getDomain());
        assertTrue(o4.getRange() == null);
        
        o4.setDomain(null);
        assertTrue(o4.getDomain() == null);
        
        o4.setDomain(oldDomain);
        o4.setRange(oldRange);

        
        assertTrue(o1.getDomain() == null);
        assertTrue(o1.getRange() == null);
        
        assertEquals(cl1, o2.getDomain());
        assertTrue(o2.getRange() == null);
        
        assertTrue(o3.getDomain() == null);
        assertEquals(cl1, o3.getRange());
        
        assertEquals(cl1, o4.getDomain());
        assertEquals(cl1, o4.getRange());

        // lets check it all again
        assertEquals(4,ont.getAllOProperties().size());
        
        // create some objects 
        OntObject objAll = ont.createOntObject();
        // objAll belongs to no class. objCl3 belongs to cl3 and therefore also counts as a cl1
        // member through the subclass link, which is why it is accepted wherever cl1 is the range.
        OntObject objCl1 = ont.createOntObject();
        objCl1.addOntClass(cl1);
        OntObject objCl2 = ont.createOntObject();
        objCl2.addOntClass(cl2);
        OntObject objCl3 = ont.createOntObject();
        objCl3.addOntClass(cl3);
        try
        {
          // An object sees only properties whose domain is null or a class it belongs to. objAll
          // has no class, so of the four only the domain-free o1 and o3 qualify.
          oprops = objAll.getAllOProperties();
          assertEquals(2, oprops.size()); // only o1 and o3 could be applied to any object
          assertTrue(oprops.contains(o1));
          assertTrue(oprops.contains(o3));
          
          // add property values to objAll
          objAll.addOPropertyValue(o1, objCl1);
          objAll.addOPropertyValue(o1, objCl2);
          objAll.addOPropertyValue(o1, objCl3);
          objAll.addOPropertyValue(o3, objCl1);
          objAll.addOPropertyValue(o3, objCl3);
          
          // o2 and o4 both have domain cl1, which the classless objAll does not satisfy, so these
          // adds fail. o3 has no domain, but its range cl1 rejects objCl2, which is only in cl2.
          try
          {
            objAll.addOPropertyValue(o2, objCl1);
            fail("should raise DomainException");
          }catch(DomainException e){}
          
          try
          {
            objAll.addOPropertyValue(o4, objCl1);
            fail("should raise DomainException");
          }catch(DomainException e){}
          
          try
          {
            objAll.addOPropertyValue(o3, objCl2);
            fail("should raise RangeException");
          }catch(RangeException e){}

          
          // add property values to objCl1
          objCl1.addOPropertyValue(o1, objAll);
          objCl1.addOPropertyValue(o1, objCl2);
          objCl1.addOPropertyValue(o1, objCl3);
          // o2 has domain cl1 and no range, so objCl1 may point it at any object. That gives three
          // values, inside the 0 to 10 bounds given at creation.
          objCl1.addOPropertyValue(o2, objAll);
          objCl1.addOPropertyValue(o2, objCl2);
          objCl1.addOPropertyValue(o2, objCl3);
          objCl1.addOPropertyValue(o3, objCl3);
          objCl1.addOPropertyValue(o4, objCl3);

          // objCl1 is in cl1, so every domain passes and all four properties apply to it, unlike
          // the two seen by objAll.
          oprops = objCl1.getAllOProperties();
          assertEquals(4, oprops.size());
          assertTrue(oprops.contains(o1));
          assertTrue(oprops.contains(o2));
          assertTrue(oprops.contains(o3));
          assertTrue(oprops.contains(o4));
          
          
          // Here the domain holds, so each failure comes from range cl1: objAll has no class, and
          // objCl2 has only cl2.
          try
          {
            objCl1.addOPropertyValue(o3, objAll);
            fail("should raise RangeException");
          }catch(RangeException e){}
          
          try
          {
            objCl1.addOPropertyValue(o4, objAll);
            fail("should raise RangeException");
          }catch(RangeException e){}
          
          
          try
          {
            objCl1.addOPropertyValue(o3, objCl2);
            fail("should raise RangeException");
          }catch(RangeException e){}
          
          try
          {
            objCl1.addOPropertyValue(o4, objCl2);
            fail("should raise RangeException");
          }catch(RangeException e){}        
          
          
          // add property values to objCl2          
          objCl2.addOPropertyValue(o1, objAll);
          objCl2.addOPropertyValue(o1, objCl1);
          objCl2.addOPropertyValue(o1, objCl3);
          objCl2.addOPropertyValue(o3, objCl1);
          objCl2.addOPropertyValue(o3, objCl3);
          
          // cl2 is neither cl1 nor below it, so objCl2 is refused the cl1-domain properties o2 and
          // o4 exactly as objAll was.
          try
          {
            objCl2.addOPropertyValue(o2, objCl1);
            fail("should raise DomainException");
          }catch(DomainException e){}
        
          try
          {
            objCl2.addOPropertyValue(o4, objCl1);
            fail("should raise DomainException");
          }catch(DomainException e){}
          
        }
        finally
        {
          // Values are cleared from every object before any object is deleted, since these objects
          // point at each other through o1 to o4.
          objCl3.removeAllValues();
          objCl2.removeAllValues();
          objCl1.removeAllValues();
          objAll.removeAllValues();

          objCl3.delete();
          objCl2.delete();
          objCl1.delete();
          objAll.delete();
        }
      }
      finally
      {
        // Properties are deleted in reverse creation order, after the objects holding their values
        // are gone and before the classes used as their domains and ranges.
        o4.delete();
        o3.delete();
        o2.delete();
        o1.delete();
      }
    }
    finally
    {
      cl3.delete();
      cl2.delete();
      cl1.delete();
    }
  }
  
  /**
   * removeAllValues clears both string and object values at once. removeOValues and removeTValues
   * each clear only their own kind for the given property, which is why the two strings survive
   * removeOValues.
   */
  public void testRemoveAllValues() throws Exception
  {
    TProperty tprop = ont.createTProperty("all", null, null, null, null);
    OProperty oprop = ont.createOProperty("all2", null, null, null, null);
    OntObject obj = ont.createOntObject();
    try
    { 
      obj.addTPropertyString(tprop, "1");
      obj.addTPropertyString(tprop, "2");
      // An object can be the value of its own object property, since all2 has neither domain nor
      // range.
      obj.addOPropertyValue(oprop, obj);
      assertEquals(2, obj.getTPropertyStrings(tprop).size());
      assertEquals(1, obj.getOPropertyValues(oprop).size());
      obj.removeAllValues();
      assertEquals(0, obj.getTPropertyStrings(tprop).size());
      assertEquals(0, obj.getOPropertyValues(oprop).size());
      
      obj.addTPropertyString(tprop, "1");
      obj.addTPropertyString(tprop, "2");
      obj.addOPropertyValue(oprop, obj);
      assertEquals(2, obj.getTPropertyStrings(tprop).size());
      assertEquals(1, obj.getOPropertyValues(oprop).size());
      obj.removeOValues(oprop);
      assertEquals(2, obj.getTPropertyStrings(tprop).size());
      assertEquals(0, obj.getOPropertyValues(oprop).size());
      obj.removeTValues(tprop);
      assertEquals(0, obj.getTPropertyStrings(tprop).size());
      assertEquals(0, obj.getOPropertyValues(oprop).size());
    }finally
    {
      obj.delete();
      tprop.delete();
      oprop.delete();
    }
  }

  public void testGetValue() throws Exception
  {
    // Minimum cardinality 0 with no maximum; no domain or range.
    OProperty oprop = ont.createOProperty("testoprop", null, null, 0, null);
    try
    {
      OntObject v = ont.createOntObject();
      OntObject obj = ont.createOntObject();
      try
      {
        // Adding a null value must be rejected. Any Exception type is accepted, so the test does
        // not fix which one is thrown.
        try
        {
          obj.addOPropertyValue(oprop, null);
          fail("should raise Exception");
        }
        catch(Exception e){}
        obj.addOPropertyValue(oprop, v);
        // The stored value matches v both by full name and by equals, and with exactly one value
        // present getOPropertyValue returns that same object.
        assertEquals(obj.getOPropertyValues(oprop).get(0).getFullName(), v.getFullName());
        assertTrue(obj.getOPropertyValues(oprop).get(0).equals(v));
        assertEquals(obj.getOPropertyValue(oprop), v);
      }
      finally
      {
        obj.removeAllValues();
        v.removeAllValues();
        obj.delete();
        v.delete();
      }
    }
    finally
    {
      oprop.delete();
    }
  }
  

  public void testGetRange() throws Exception
  {
    // Each entity is handed to the cleaner right after it is created, so if a later assertion
    // fails, cleanup in the finally block still receives everything built so far.
    OntologyCleaner cleaner = new OntologyCleaner();
    try
    {
      OntClass cl = ont.createOntClass("superclass");
      cleaner.addEntity(cl);
      OntClass cl2 = ont.createOntClass("aaa");
      cleaner.addEntity(cl2);
      OProperty oprop = ont.createOProperty("nullrange", null, null, null, null);
      cleaner.addEntity(oprop);
    
      assertTrue(oprop.getRange() == null);

      OProperty oprop2 = ont.createOProperty("range1", null, cl, null, null);
      cleaner.addEntity(oprop2);
  
      // The range given at creation comes back as an equal class with the same full name, for each
      // of the two distinct classes.
      assertEquals(cl, oprop2.getRange());
      assertEquals(cl.getFullName(), oprop2.getRange().getFullName());
      
      OProperty oprop3 = ont.createOProperty("range2", null, cl2, null, null);
      cleaner.addEntity(oprop3);
      assertEquals(cl2, oprop3.getRange());
      assertEquals(cl2.getFullName(), oprop3.getRange().getFullName());
    }
    finally
    {
      cleaner.cleanup();
    }
  }
  
  /* check that object property is in allPropertyList  */
  public void testAllProperties() throws Exception
  {
    // Compares getAllOProperties, which also counts domain-free and inherited properties, with
    // getOProperties, which counts only properties whose domain is that class itself. The
    // bracketed comments give the expected full lists after each step.
    OntClass cl = ont.createOntClass("bbbb");
    OntClass cl2 = ont.createOntClass("cccc");
    try
    {
      OntObject obj = ont.createOntObject();  
      try
      {
      // cl -> []; cl2 -> []; obj -> [];
        obj.addOntClass(cl2);
        assertEquals(0,cl.getAllOProperties().size());
        assertEquals(0,cl2.getAllOProperties().size());
        assertEquals(0,obj.getAllOProperties().size());
        assertEquals(0, cl.getOProperties().size());
        assertEquals(0, cl2.getOProperties().size());
        
      // cl -> [n]; cl2 -> [n];   obj -> [n]
        OProperty oProp = ont.createOProperty("n", null, null, null, null);
        // n has no domain, so it appears at once in the full list of both classes and of obj, but
        // in neither class's own list.
        try
        {
          assertEquals(1, cl.getAllOProperties().size());
          assertTrue(cl.getAllOProperties().contains(oProp));
          assertEquals(1, cl2.getAllOProperties().size());
          assertTrue(cl2.getAllOProperties().contains(oProp));
          assertEquals(1, obj.getAllOProperties().size());
          assertTrue(obj.getAllOProperties().contains(oProp));
          assertEquals(0, cl.getOProperties().size());
          assertEquals(0, cl2.getOProperties().size());

     // cl -> [n, t];  cl2-> [n];     obj -> [n]
          OProperty OProp2 = ont.createOProperty("t", cl, null, null, null);
          // t's domain is cl, so only cl sees it. cl2, and obj as a member of cl2, still see only
          // n.
          try
          {
            assertEquals(2,cl.getAllOProperties().size());
            assertTrue(cl.getAllOProperties().contains(OProp2));
            assertEquals(1,cl2.getAllOProperties().size()); 
            assertFalse(cl2.getAllOProperties().contains(OProp2));
            assertEquals(1,obj.getAllOProperties().size());
            assertFalse(obj.getAllOProperties().contains(OProp2));
            assertEquals(1,cl.getOProperties().size());
            assertEquals(0,cl2.getOProperties().size());

            
      // cl > [n, t];    cl2 -> [n, t]; obj -> [n, t]
            cl.addSubClass(cl2);
            // After cl2 becomes a subclass of cl, t reaches cl2 and, through its class, obj. The
            // own-property counts stay at 1 for cl and 0 for cl2, since t's domain is still cl.
            assertEquals(2,cl.getAllOProperties().size());
            assertTrue(cl.getAllOProperties().contains(OProp2));
            assertTrue(cl.getAllOProperties().contains(oProp));
            assertEquals(2,cl2.getAllOProperties().size());
            assertTrue(cl2.getAllOProperties().contains(OProp2));
            assertTrue(cl2.getAllOProperties().contains(oProp));
            assertEquals(2,obj.getAllOProperties().size());
            assertTrue(obj.getAllOProperties().contains(OProp2));
            assertTrue(obj.getAllOProperties().contains(oProp));
            assertEquals(1,cl.getOProperties().size());
            assertEquals(0,cl2.getOProperties().size());
          }
          finally
          {
            OProp2.delete(); 
          }
        }
        finally
        {
          oProp.delete();
        }
      }
      finally
      {
        obj.delete();
      }
    }
    finally
    {
      cl2.delete();
      cl.delete();
    }
    
  }
  
}
