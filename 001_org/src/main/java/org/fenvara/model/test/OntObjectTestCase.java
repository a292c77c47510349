/*
 * Exercises the ontology object layer against a live session: each test builds objects, classes
 * and properties in one ontology, then asserts lookup, naming, ordered multi-valued properties,
 * class membership, owner tracking, cascading deletion and map views. setUp opens a connection
 * from the inherited session and creates the ontology; tearDown deletes it and then closes the
 * connection, so every test shares those two fields and must leave them usable. Each test removes
 * what it made in finally blocks, either by explicit deletes (objects before the properties and
 * classes they use) or through a cleaner whose cleanup runs last. testVMap also drives the
 * connection's worker directly, and many of its query results are printed rather than asserted.
 */
package org.fenvara.model.test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.fenvara.model.Connection;
import org.fenvara.model.OProperty;
import org.fenvara.model.OntClass;
import org.fenvara.model.OntObject;
import org.fenvara.model.Ontology;
import org.fenvara.model.TProperty;
import org.fenvara.model.test.support.OntologyCleaner;
import org.fenvara.model.test.support.SessionTestCase;
import org.fenvara.model.test.support.WorkerCleaner;
import org.telnerio.box.BoxWorker;
import org.telnerio.box.exception.AlreadyExistsException;
import org.telnerio.box.exception.NotFoundException;
import org.telnerio.box.helper.MapHelper;
import org.telnerio.box.helper.TempHelper;
import org.telnerio.box.helper.VMap;
import org.telnerio.box.helper.Values;
import org.telnerio.box.query.QContext;
import org.telnerio.box.query.Query;

public class OntObjectTestCase extends SessionTestCase {
	
	/**
	 * Shared local name; every test that creates it deletes it in finally, so the next test can
	 * create it again without hitting AlreadyExistsException.
	 */
	private static final String NAME = "testobject";
	
	/**
	 * Set fresh by setUp before each test and closed by tearDown; all entities below are created
	 * through it or the ontology it returned.
	 */
	private Connection con;
	private Ontology ont;
	
	@Override
	protected void setUp() throws Exception {	
		con = session.openConnection();
		ont = con.createOntology("http://meta2.teacode.com/testcase");
	}
	
	@Override
	protected void tearDown() throws Exception {
		// The inner finally closes the connection even when deleting the ontology throws; the
		// outer catch prints and swallows the error so a teardown failure cannot replace the
		// test's own result.
		try {
			try {
				ont.delete();
			} finally {
				con.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	public void testCreateOntObject() throws Exception{
		OntObject obj = ont.createOntObject(NAME);
		try {
			// The full name is the ontology identifier, a '#', then the local name, the same form
			// testDeleteOntObject builds by hand.
			assertEquals("http://meta2.teacode.com/testcase#testobject", obj.getFullName());
			OntObject obj2 = ont.getOntObject(NAME);
			assertEquals(obj.getFullName(), obj2.getFullName());
			obj2 = con.getOntObjectByFullName(obj.getFullName());
			assertEquals(obj.getFullName(), obj2.getFullName());
		} finally{
			obj.delete();
		}
	}
	
	public void testCreateOntObject2() throws Exception {
		// The no-argument form picks the name itself, so the test only checks that whatever name
		// it chose resolves through the connection.
		OntObject obj = ont.createOntObject();
		try {
			OntObject obj2 = con.getOntObjectByFullName(obj.getFullName());
			assertEquals(obj.getFullName(), obj2.getFullName());
		} finally {
			obj.delete();
		}		
	}
	
	public void testCreateOntObjectDub() throws Exception {
		OntObject obj = ont.createOntObject(NAME);
		try {
			// The second create with the same name must throw; reaching the empty catch is the
			// passing path, and finally deletes only the first object.
			ont.createOntObject(NAME);
			fail("should raise AlreadyExistsException");
		} catch(AlreadyExistsException e) {
		} finally{
			obj.delete();
		}
	}
	
	public void testCreateOntObjectFast() throws Exception {
		// Created objects are collected as they go, so finally deletes every one that exists even
		// if creation fails partway through the 1000.
		List<OntObject> objs = new ArrayList<OntObject>();
		try {
			final int NUM = 1000;
			for(int t=0; t<NUM; t++) {
				OntObject obj = ont.createOntObject();
				objs.add(obj);
			}
		} finally {
			for(OntObject obj : objs)
				obj.delete();
		}		
	}
	
	public void testDeleteOntObject() throws Exception {
		OntObject obj = ont.createOntObject(NAME);
		try {
			OntObject o1 = ont.getOntObject(NAME);
			OntObject o2 = con.getOntObjectByFullName(ont.getURI()+'#'+NAME);
			// Lookup by local name in the ontology and by full name through the connection must
			// yield equal objects with matching ontology, name and full name.
			assertEquals(o1, o2);
			assertEquals(o1.getOntology(), o2.getOntology());
			assertEquals(o1.getName(), o2.getName());
			assertEquals(o1.getFullName(), o2.getFullName());
		} finally {
			obj.delete();
		}
		// After deletion both lookup paths must throw NotFoundException instead of returning a
		// stale object.
		try {
			ont.getOntObject(NAME);
			fail("should raise NotFoundException");
		} catch(NotFoundException e) {		
		}
		try {
			con.getOntObjectByFullName(ont.getURI()+'#'+NAME);
			fail("should raise NotFoundException");
		} catch(NotFoundException e) {			
		}
	}
	
	@SuppressWarnings("unchecked")
	public void testAddRemoveOValue() throws Exception {
		OntObject obj = ont.createOntObject();
		OntObject tempObj1 = ont.createOntObject();
		OntObject tempObj2 = ont.createOntObject();
		OntObject tempObj3 = ont.createOntObject();
		OProperty oprop = ont.createOProperty("oprop", null, null, null, null);
		try {
			// The raw List is why the method suppresses unchecked warnings; values come back in
			// insertion order and are cast to OntObject to compare full names.
			List values = obj.getOPropertyValues(oprop);
			assertTrue(values.isEmpty());
			obj.addOPropertyValue(oprop, tempObj1);
			values = obj.getOPropertyValues(oprop);
			assertEquals(1, values.size());
			assertEquals(tempObj1.getFullName(), ((OntObject)values.get(0)).getFullName());
			obj.addOPropertyValue(oprop, tempObj3);
			values = obj.getOPropertyValues(oprop);
			assertEquals(2, values.size());
			assertEquals(tempObj1.getFullName(), ((OntObject)values.get(0)).getFullName());
			assertEquals(tempObj3.getFullName(), ((OntObject)values.get(1)).getFullName());
			// Inserting at index 1 shifts tempObj3 from position 1 to 2, giving the order
			// tempObj1, tempObj2, tempObj3.
			obj.addOPropertyValue(oprop, 1, tempObj2);
			values = obj.getOPropertyValues(oprop);
			assertEquals(3, values.size());
			assertEquals(tempObj1.getFullName(), ((OntObject)values.get(0)).getFullName());
			assertEquals(tempObj2.getFullName(), ((OntObject)values.get(1)).getFullName());
			assertEquals(tempObj3.getFullName(), ((OntObject)values.get(2)).getFullName());
			try {
				// With only three values, index 4 is out of range, so the insert must throw; any
				// exception type counts as a pass.
				obj.addOPropertyValue(oprop, 4, tempObj1);
				fail("should raise an exception");
			} catch (Exception e) {				
			}
			assertEquals(3, values.size());
			assertEquals(tempObj1.getFullName(), ((OntObject)values.get(0)).getFullName());
			assertEquals(tempObj2.getFullName(), ((OntObject)values.get(1)).getFullName());
			assertEquals(tempObj3.getFullName(), ((OntObject)values.get(2)).getFullName());
			// Removing index 1 drops tempObj2 and closes the gap, leaving tempObj1 at 0 and
			// tempObj3 at 1.
			obj.removeOPropertyValue(oprop, 1);
			values = obj.getOPropertyValues(oprop);
			assertEquals(2, values.size());
			assertEquals(tempObj1.getFullName(), ((OntObject)values.get(0)).getFullName());
			assertEquals(tempObj3.getFullName(), ((OntObject)values.get(1)).getFullName());
			obj.removeOPropertyValue(oprop, 0);
			values = obj.getOPropertyValues(oprop);
			assertEquals(1, values.size());
			obj.removeOPropertyValue(oprop, 0);
			values = obj.getOPropertyValues(oprop);
			assertEquals(0, values.size());
			try {
				// The list is empty at this point, so removing index 0 must throw.
				obj.removeOPropertyValue(oprop, 0);
				fail("should raise an exception");
			} catch (Exception e) {				
			}
		} finally {
			// Objects are deleted before the property they were linked through.
			obj.delete();
			tempObj1.delete();
			tempObj2.delete();
			tempObj3.delete();
			oprop.delete();
		}
	}
	
	@SuppressWarnings("unchecked")
	public void testAddRemoveTValue() throws Exception {
		String v1 = "value1"; 
		String v2 = "value2"; 
		String v3 = "value3";
		OntObject obj = ont.createOntObject();
		TProperty tprop = ont.createTProperty("tprop", null, null, null, null);
		try {
			// Same ordered-insert and remove sequence as the object-valued test, applied to string
			// values of a text property.
			List strings = obj.getTPropertyStrings(tprop);
			assertTrue(strings.isEmpty());
			obj.addTPropertyString(tprop, v1);
			strings = obj.getTPropertyStrings(tprop);
			assertEquals(1, strings.size());
			assertEquals(v1, (String)strings.get(0));
			obj.addTPropertyString(tprop, v3);
			strings = obj.getTPropertyStrings(tprop);
			assertEquals(2, strings.size());
			assertEquals(v1, (String)strings.get(0));
			assertEquals(v3, (String)strings.get(1));
			// Inserting v2 at index 1 pushes v3 to index 2, restoring the v1, v2, v3 order.
			obj.addTPropertyString(tprop, 1, v2);
			strings = obj.getTPropertyStrings(tprop);
			assertEquals(3, strings.size());
			assertEquals(v1, (String)strings.get(0));
			assertEquals(v2, (String)strings.get(1));
			assertEquals(v3, (String)strings.get(2));
			try {
				obj.addTPropertyString(tprop, 4, v1);
				fail("should raise an exception");
			} catch (Exception e) {				
			}
			assertEquals(3, strings.size());
			assertEquals(v1, (String)strings.get(0));
			assertEquals(v2, (String)strings.get(1));
			assertEquals(v3, (String)strings.get(2));
			// Removing index 1 leaves v1 and v3; two more removals at index 0 then empty the list.
			obj.removeTPropertyValue(tprop, 1);
			strings = obj.getTPropertyStrings(tprop);
			assertEquals(2, strings.size());
			assertEquals(v1, (String)strings.get(0));
			assertEquals(v3, (String)strings.get(1));
			obj.removeTPropertyValue(tprop, 0);
			strings = obj.getTPropertyStrings(tprop);
			assertEquals(1, strings.size());
			obj.removeTPropertyValue(tprop, 0);
			strings = obj.getTPropertyStrings(tprop);
			assertEquals(0, strings.size());
			try {
				obj.removeTPropertyValue(tprop, 0);
				fail("should raise an exception");
			} catch (Exception e) {				
			}
		} finally {
			obj.delete();
			tprop.delete();
		}		
	}
	
	public void testGetAllOntObjects() throws Exception {
		OntObject obj1 = ont.createOntObject();
		OntObject obj2 = ont.createOntObject();
		OntObject obj3 = ont.createOntObject();
		try {
			Collection<OntObject> col = ont.getAllOntObjects();
			// Exactly three are expected, so this passes only if earlier tests left no objects
			// behind in the shared ontology.
			assertEquals(3, col.size());
			for(OntObject object : col) {
				if(!object.equals(obj1) && !object.equals(obj2) && !object.equals(obj3))
					fail("unknown object returned ("+object.getFullName()+')');
			}			
		} finally {
			obj3.delete();
			obj2.delete();
			obj1.delete();
		}
	}
	
	public void testCreateObjectInit() throws Exception {
		OntClass c1 = ont.createOntClass("someclass1");
		OntClass c2 = ont.createOntClass("someclass2");
		TProperty tprop = ont.createTProperty("tprop", c1, "http://telnerio.org/#string", 0, 1);
		// Passing a class at creation makes the object an instance of it; the later call passes a
		// name plus two classes at once.
		OntObject obj1 = ont.createOntObject(c1);
		obj1.addTPropertyString(tprop, "123");
		OntObject obj2 = ont.createOntObject("an-object", c1, c2);
		try {
			assertTrue(obj1.getOntClasses().contains(c1));
			assertTrue(obj2.getOntClasses().contains(c1));
			assertTrue(obj2.getOntClasses().contains(c2));
			// getTPropertyString returns the single stored value written a few lines above.
			assertEquals(obj1.getTPropertyString(tprop), "123");
		} finally {
			// The object's property values are cleared before the object, the property and the
			// classes are deleted.
			obj1.removeAllValues();
			obj1.delete();
			obj2.delete();
			tprop.delete();
			c1.delete();
			c2.delete();
		}
	}
	
	public void testGetAllOntObjectsForOntClass() throws Exception {
		OntClass baseCl = ont.createOntClass("baseClass");
		OntClass child1 = ont.createOntClass("child1");
		OntClass child2 = ont.createOntClass("child2");
		OntClass child3 = ont.createOntClass("child3");
		try {
			// Builds the hierarchy base, then child1 and child2 under base, and child3 under
			// child1, with one instance created per class.
			baseCl.addSubClass(child1);
			baseCl.addSubClass(child2);
			child1.addSubClass(child3);
			
			OntObject objB = ont.createOntObject(baseCl);
			OntObject obj1 = ont.createOntObject(child1);
			OntObject obj2 = ont.createOntObject(child2);
			OntObject obj3 = ont.createOntObject(child3);
			try {								
				Collection<OntObject> c;
				
				// getOntObjects returns only direct instances, so base yields just objB even
				// though three more objects sit in its subclasses.
				c = baseCl.getOntObjects();
				assertEquals(1, c.size());
				assertTrue(c.contains(objB));
				
				// getAllOntObjects follows subclasses transitively: base covers all four, child1
				// covers obj1 and obj3, and the leaf classes cover only their own instance.
				c = baseCl.getAllOntObjects();
				assertEquals(4, c.size());
				assertTrue(c.contains(objB));
				assertTrue(c.contains(obj1));
				assertTrue(c.contains(obj2));
				assertTrue(c.contains(obj3));
				
				c = child1.getAllOntObjects();
				assertEquals(2, c.size());
				assertTrue(c.contains(obj1));
				assertTrue(c.contains(obj3));
				
				c = child1.getOntObjects();
				assertEquals(1, c.size());
				assertTrue(c.contains(obj1));
				
				c = child2.getAllOntObjects();
				assertEquals(1, c.size());
				assertTrue(c.contains(obj2));
				assertEquals(obj2.getFullName(), c.iterator().next().getFullName());
				
				c = child2.getOntObjects();
				assertEquals(1, c.size());
				assertTrue(c.contains(obj2));
				
				c = child3.getAllOntObjects();
				assertEquals(1, c.size());
				assertTrue(c.contains(obj3));
				assertEquals(obj3.getFullName(), c.iterator().next().getFullName());
				
				c = child3.getOntObjects();
				assertEquals(1, c.size());
				assertTrue(c.contains(obj3));
				
			} finally {
				// Instances are removed before classes, and classes leaf first: child3, child2,
				// child1, then base.
				obj3.delete();
				obj2.delete();
				obj1.delete();
				objB.delete();
			}			
		} finally {
			child3.delete();
			child2.delete();
			child1.delete();
			baseCl.delete();
		}		
	}
		
	public void testObjectSetName() throws Exception {
		OntObject obj1 = ont.createOntObject();
		OntObject obj2 = ont.createOntObject("justaname");
		try {
			// Both an auto-named and an explicitly named object can be renamed.
			obj1.setName("test1");
			obj2.setName("test2");
			assertEquals("test1", obj1.getName());
			assertEquals("test2", obj2.getName());
			try {
				// Taking a name already held by obj1 must fail and must leave both objects' names
				// unchanged, as the asserts that follow check.
				obj2.setName("test1");
				fail("should raise Exception");				
			} catch (Exception e) {				
			}
			assertEquals("test1", obj1.getName());
			assertEquals("test2", obj2.getName());
			// The new names are also what the ontology resolves, so renaming updates the lookup
			// index as well as the object.
			OntObject o1 = ont.getOntObject("test1");
			OntObject o2 = ont.getOntObject("test2");
			assertEquals(obj1.getFullName(), o1.getFullName());
			assertEquals(obj2.getFullName(), o2.getFullName());
			// Setting an object's own current name must not be treated as a clash.
			obj1.setName(obj1.getName());
			obj2.setName(obj2.getName());
		} finally {
			obj1.delete();
			obj2.delete();
		}		
	}
		
	public void testGetPropertiesByShortName() throws Exception {
		// Each entity is registered right after it is created, so cleanup removes whatever exists
		// even if a later step throws.
		OntologyCleaner cleaner = new OntologyCleaner();
		try {
			OntClass baseCl = ont.createOntClass("base");
			cleaner.addEntity(baseCl);
			OntClass base2Cl = ont.createOntClass("base2");
			cleaner.addEntity(base2Cl);
			OntClass subCl = ont.createOntClass("subclass");
			cleaner.addEntity(subCl);
			
			OProperty o1 = ont.createOProperty("o1", null, null, 0, 1);
			cleaner.addEntity(o1);
			OProperty o2 = ont.createOProperty("o2", baseCl, null, 0, 1);
			cleaner.addEntity(o2);
			OProperty o3 = ont.createOProperty("o3", subCl, null, 0, 1);
			cleaner.addEntity(o3);
			OProperty o4 = ont.createOProperty("o4", base2Cl, null, 0, 1);
			cleaner.addEntity(o4);
			
			TProperty t1 = ont.createTProperty("t1", null, "http://telnerio.org/#string", 0, 1);
			cleaner.addEntity(t1);
			TProperty t2 = ont.createTProperty("t2", baseCl, "http://telnerio.org/#string", 0, 1);
			cleaner.addEntity(t2);
			TProperty t3 = ont.createTProperty("t3", subCl, "http://telnerio.org/#string", 0, 1);
			cleaner.addEntity(t3);
			TProperty t4 = ont.createTProperty("t4", base2Cl, "http://telnerio.org/#string", 0, 1);
			cleaner.addEntity(t4);
	
			// The object belongs to two classes, so the properties it reaches can come from either
			// one.
			OntObject object1 = ont.createOntObject(subCl, base2Cl);
			cleaner.addEntity(object1);
						
			// Every reachable property has a distinct short name, so looking one up by its short
			// name must return exactly that property and no other.
			for(OProperty oprop : object1.getAllOProperties()) {
				Collection<OProperty> properties = object1.getOProperties(oprop.getName());
				assertTrue(properties.contains(oprop));
				assertEquals(1, properties.size());
			}
			
			for(TProperty tprop : object1.getAllTProperties()) {
				Collection<TProperty> properties = object1.getTProperties(tprop.getName());
				assertTrue(properties.contains(tprop));
				assertEquals(1, properties.size());
			}
						
		} finally {
			cleaner.cleanup();
		}
	}
	
	public void testOnwer() throws Exception {
		OntologyCleaner cleaner = new OntologyCleaner();
		try {
			OntClass cl = ont.createOntClass("cl");
			cleaner.addEntity(cl);
			OProperty prop = ont.createOProperty("prop", cl, cl, null, null);
			cleaner.addEntity(prop);
			
			OntObject v = ont.createOntObject(cl);
			cleaner.addEntity(v);
			OntObject owner1 = ont.createOntObject(cl);
			cleaner.addEntity(owner1);
			OntObject owner2 = ont.createOntObject(cl);
			cleaner.addEntity(owner2);
			OntObject owner3 = ont.createOntObject(cl);
			cleaner.addEntity(owner3);
						
			// getOwners lists the objects that hold v through the given property; none do yet.
			Collection<OntObject> owners = v.getOwners(prop);
			assertEquals(0, owners.size());
			
			owner1.addOPropertyValue(prop, v);			
			owners = v.getOwners(prop);
			assertEquals(1, owners.size());
			assertTrue(owners.contains(owner1));
			
			owner2.addOPropertyValue(prop, v);
			owners = v.getOwners(prop);
			assertEquals(2, owners.size());
			assertTrue(owners.contains(owner1));
			assertTrue(owners.contains(owner2));
			
			// owner2 linking v a second time leaves the owner count at 2, so owners are distinct
			// objects, not one per stored value.
			owner2.addOPropertyValue(prop, v);
			owners = v.getOwners(prop);
			assertEquals(2, owners.size());
			assertTrue(owners.contains(owner1));
			assertTrue(owners.contains(owner2));
			
			owner3.addOPropertyValue(prop, v);
			owners = v.getOwners(prop);
			assertEquals(3, owners.size());
			assertTrue(owners.contains(owner1));
			assertTrue(owners.contains(owner2));
			assertTrue(owners.contains(owner3));			
		} finally {
			cleaner.cleanup();
		}
	}
	
	public void testCascade() throws Exception {
		OntologyCleaner cleaner = new OntologyCleaner();
		try {
			OntClass cl = ont.createOntClass("cl1");
			cleaner.addEntity(cl);
			OProperty oprop1 = ont.createOProperty("oprop1", null, null, null, null);
			cleaner.addEntity(oprop1);
			OProperty oprop2 = ont.createOProperty("oprop2", null, cl, null, null);
			cleaner.addEntity(oprop2);
			OProperty oprop3 = ont.createOProperty("oprop3", cl, null, null, null);
			cleaner.addEntity(oprop3);
			
			// All three properties carry the cascade-delete annotation, so deleting a holder also
			// deletes the objects it references through them.
			oprop1.putAnnotation("http://fenvara.org/model#cascade", "cascade-delete");
			oprop2.putAnnotation("http://fenvara.org/model#cascade", "cascade-delete");
			oprop3.putAnnotation("http://fenvara.org/model#cascade", "cascade-delete");
					
			OntObject obj = ont.createOntObject(cl);
			// These anonymous values are never registered with the cleaner; only the cascade from
			// deleting obj removes them.
			obj.addOPropertyValue(oprop1, ont.createOntObject());
			obj.addOPropertyValue(oprop1, ont.createOntObject());
			OntObject value = ont.createOntObject(cl);
			obj.addOPropertyValue(oprop2, value);
			obj.addOPropertyValue(oprop3, ont.createOntObject(cl));
						
			OntObject obj2 = ont.createOntObject();
			obj2.addOPropertyValue(oprop1, value);
			
			assertEquals(2, obj.getOPropertyValues(oprop1).size());
			assertEquals(1, obj.getOPropertyValues(oprop2).size());
			assertEquals(1, obj.getOPropertyValues(oprop3).size());
			assertEquals(1, obj2.getOPropertyValues(oprop1).size());
			// Six objects: obj, two values under oprop1, value, the oprop3 value and obj2.
			assertEquals(6, ont.getAllOntObjects().size());
				
			// Deleting obj cascades to the two oprop1 values and the oprop3 value; value survives
			// because obj2 still references it, leaving obj2 and value, which is the count of 2
			// below.
			obj.delete();
			
			assertEquals(1, obj2.getOPropertyValues(oprop1).size());
			assertEquals(2, ont.getAllOntObjects().size());
									
			// With its last holder gone, value is removed along with obj2, emptying the ontology.
			obj2.delete();
			
			assertEquals(0, ont.getAllOntObjects().size());
				
		} catch (Exception e) {
			// Prints the error before rethrowing it, so finally still cleans up and the test still
			// fails.
			System.out.println("!!!!"+e);
			throw e;
		} finally {
			cleaner.cleanup();
		}
	}
			
	public void testVMap() {
		BoxWorker w = con.getWorker();
		OntologyCleaner cleaner = new OntologyCleaner();
		try {
			OntClass cl = ont.createOntClass("cl1");
			cleaner.addEntity(cl);
			TProperty tprop1 = ont.createTProperty("tprop1", cl, null, null, null);
			cleaner.addEntity(tprop1);
			OProperty oprop1 = ont.createOProperty("oprop1", cl, null, null, null);
			cleaner.addEntity(oprop1);
			
			OntObject obj = ont.createOntObject(cl);
			cleaner.addEntity(obj);
			
			// Builds a map view over the object from the worker's numeric id; its keys are the
			// full names of the two properties on the object's class, present even before any
			// value is set.
			VMap map = new VMap(w, w.id(obj.getFullName()).intValue());
			assertEquals(2, map.size());
			assertFalse(map.isEmpty());
			assertTrue(map.containsKey(tprop1.getFullName()));
			assertTrue(map.containsKey(oprop1.getFullName()));
			assertTrue(map.keySet().contains(tprop1.getFullName()));
			assertTrue(map.keySet().contains(oprop1.getFullName()));
			assertNull(map.get(tprop1.getFullName()).string());
			assertTrue(map.get(tprop1.getFullName()).strings().isEmpty());
			assertNull(map.get(oprop1.getFullName()).object());
			assertTrue(map.get(oprop1.getFullName()).objects().isEmpty());
			// The map built earlier now returns the new string without being rebuilt, so each
			// lookup reads the current stored value.
			obj.addTPropertyString(tprop1, "vvv");
			assertEquals("vvv", map.get(tprop1.getFullName()).string());
			
			OntObject obj2 = ont.createOntObject(cl);
			cleaner.addEntity(obj2);
			obj2.addTPropertyString(tprop1, "zzz");
			try {
				obj.addOPropertyValue(oprop1, obj2);
				// An object-valued entry exposes the referenced object as a nested map, reachable
				// through get().map() or the mMap shortcut, carrying its id and full name.
				assertEquals("zzz", map.get(oprop1.getFullName()).map().get(tprop1.getFullName()).string());
				assertEquals("zzz", map.mMap(oprop1.getFullName()).mString(tprop1.getFullName()));
				assertEquals(w.id(obj2.getFullName()).intValue(), map.get(oprop1.getFullName()).map().id());
				assertEquals(w.id(obj2.getFullName()).intValue(), map.mMap(oprop1.getFullName()).id());
				assertEquals(obj2.getFullName(), map.get(oprop1.getFullName()).map().name());
				assertEquals(obj2.getFullName(), map.mMap(oprop1.getFullName()).name());
			} finally {
				// Clears obj's values, including its link to obj2, before the cleaner deletes both
				// objects.
				obj.removeAllValues();
			}
		} finally {
			cleaner.cleanup();
		}
		
		// Works on a raw map made through the worker; WorkerCleaner tracks the ids added to it and
		// deletes them in cleanup.
		WorkerCleaner cleaner2 = new WorkerCleaner(w);
		try {
			int m = MapHelper.create(w);
			cleaner2.add(m);
			// tkey gives the key entity for a short name within map m, and a string is written
			// under that key.
			w.write().addString(m, MapHelper.tkey(w, m, "t1"), "1");
			w.write().addString(m, MapHelper.tkey(w, m, "t2"), "2");			
			
			VMap map = new VMap(w, m);
			assertEquals(2, map.size());
			assertFalse(map.isEmpty());
			// Each key can be looked up either by its short name or by the worker's name for the
			// key entity, and both return the same value.
			assertTrue(map.containsKey("t1"));
			assertTrue(map.containsKey(w.name(MapHelper.tkey(w, m, "t1"))));
			assertTrue(map.containsKey("t2"));
			assertTrue(map.containsKey(w.name(MapHelper.tkey(w, m, "t2"))));
			assertTrue(map.keySet().contains("t1"));
			assertTrue(map.keySet().contains("t2"));
			assertEquals("1", map.get("t1").string());
			assertEquals("1", map.get(w.name(MapHelper.tkey(w, m, "t1"))).string());
			assertEquals("2", map.get("t2").string());
			assertEquals("2", map.get(w.name(MapHelper.tkey(w, m, "t2"))).string());
			
			QContext c = new QContext();
			c.setDefaultPrefix(ont.getURI());
			
			// The placeholder is bound positionally, index 0 to "1"; the same query is run for ids
			// and for names, and the results are only printed.
			Query q = c.createQuery("*[@t1==?];");
			q.setString(0, "1");
			List<Integer> objects = w.qObjects(c, q);
			for(Integer object : objects)
				System.out.println("Object id: "+object);
			List<String> strings = w.qStrings(c, q);
			for(String string : strings)
				System.out.println("Object full name: "+string);
			
			strings = w.qStrings(c, "*/@t1;");
			for(String string : strings)
				System.out.println("Value: "+string);
			
			VMap vmap = w.qMap(c, "&&_ { @test1 = 'aaa'; @test2 = 'bbb'}");
			System.out.println(vmap.get("test1").string());
			System.out.println(vmap.mString("test1"));
			System.out.println(vmap.get("test2").string());
			System.out.println(vmap.mString("test2"));
			
			// Switching the default prefix to the name of m's ontology lets the query refer to m
			// by its local name alone.
			c.setDefaultPrefix(w.name(w.ontology(m)));
			String qstr = "123; &"+w.local(m)+";";
			map = w.qMap(c, qstr);
			System.out.println(qstr+", t1="+map.mString("t1"));
			System.out.println(qstr+", t2="+map.mString("t2"));			
			
			q = c.createQuery("?;");			
			// The placeholder is bound three ways in turn: by id, by full name, and by local name
			// through setObj.
			q.setObject(0, m);
			System.out.println(w.qString(c, q));
			q.setObject(0, w.name(m));
			System.out.println(w.qString(c, q));
			q.setObj(0, w.local(m));
			System.out.println(w.qString(c, q));						
			
			System.out.println("Map: "+w.qString(c, "map:Map;"));
			System.out.println("Map-aaa: "+w.qString(c, "map:Map[test1='aaa'];"));
			System.out.println("Map-ccc: "+w.qString(c, "map:Map[test1='ccc'];"));
			
			q = c.createQuery("map:Map[test1=?];");
			q.setString(0, "aaa");
			System.out.println("Map-aaa: "+w.qString(c, q));
			q.setString(0, "ccc");
			System.out.println("Map-ccc: "+w.qString(c, q));
			
			// A second context keeps the ontology as its default and maps the prefix "m" to m's
			// ontology, so m is addressed as m: plus its local name.
			QContext ctx = new QContext();
			ctx.setDefaultPrefix(ont.getURI());
			ctx.setPrefix("m", w.name(w.ontology(m)));			
			map = w.qMap(ctx, "123; &m:"+w.local(m)+";");
			System.out.println(map.mString("t1"));
			System.out.println(map.mString("t2"));						
			
			// Each query form is run both from a string and from a prepared Query; the outputs are
			// printed, not compared.
			List<VMap> maps = w.qMaps(ctx, "*");
			for(VMap vMap : maps)
				System.out.println(vMap.keySet());
			
			maps = w.qMaps(ctx, ctx.createQuery("*"));
			for(VMap vMap : maps)
				System.out.println(vMap.keySet());			
							
			Values values = w.qValues(ctx, "*");
			for(String s : values.strings())
				System.out.println(s);
			for(String s : w.qStrings(ctx, "*"))
				System.out.println(s);
			
			values  = w.qValues(ctx, ctx.createQuery("*"));
			for(String s : values.strings())
				System.out.println(s);
			
			values = w.qValues(ctx, "*/@t1");
			for(String s : values.strings())
				System.out.println(s);
			
			values = w.qValues(ctx, ctx.createQuery("*/@t1"));
			for(String s : values.strings())
				System.out.println(s);
			
			for(String s : w.qStrings(ctx, ctx.createQuery("*/@t1")))
				System.out.println(s);
			
			for(String s : w.qStrings(ctx, "*[@t1='1'];"))
				System.out.println(s);
			
			// Same filter as the literal query above, with the value bound at index 0.
			Query q1 = ctx.createQuery("*[@t1=?];");
			q1.setString(0, "1");
			for(String s : w.qStrings(ctx, q1))
				System.out.println(s);
			
		} finally{
			cleaner2.cleanup();
			// TempHelper.cleanUp runs after the tracked maps are removed.
			TempHelper.cleanUp(w);
		}
	}
	
}
