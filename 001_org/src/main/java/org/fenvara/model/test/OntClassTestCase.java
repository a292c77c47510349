/*
 * Tests ontology classes: naming and lookup, duplicate and deleted names, and the subclass
 * hierarchy, where direct and transitive queries on subclasses, superclasses and instance
 * membership must agree with the links added. Each test runs in a new ontology from setUp.
 * tearDown deletes it and closes the connection, printing any error rather than rethrowing it, so
 * a cleanup failure does not replace the test's own result. One test drives the worker and writer
 * API with integer class ids; the rest use OntClass objects and delete them in reverse creation
 * order in finally blocks.
 */
package org.fenvara.model.test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.fenvara.model.Connection;
import org.fenvara.model.OntClass;
import org.fenvara.model.OntObject;
import org.fenvara.model.Ontology;
import org.fenvara.model.test.support.SessionTestCase;
import org.fenvara.model.test.support.WorkerCleaner;
import org.telnerio.box.BoxWorker;
import org.telnerio.box.BoxWriter;
import org.telnerio.box.exception.AlreadyExistsException;
import org.telnerio.box.exception.NotFoundException;

public class OntClassTestCase extends SessionTestCase
{
	private static final String NAME = "testclass";
	private Connection con;
	private Ontology ont;
	
	protected void setUp() throws Exception
	{
		con = this.session.openConnection();
		ont = con.createOntology("http://models.example/testcase"); 		
	}
	
	protected void tearDown() throws Exception
	{
		try
		{
			ont.delete();
			con.close();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void testCreateOntClass() throws Exception
	{
		OntClass cl = ont.createOntClass(NAME);
		try
		{
			// The full name is the ontology URI, a '#', then the short name. The class is then
			// found again both by short name in the ontology and by full name through the
			// connection.
			assertEquals("http://models.example/testcase#" + NAME, cl.getFullName());
			
			OntClass cl2 = ont.getOntClass(NAME);
			assertEquals(cl.getFullName(), cl2.getFullName());

			cl2 = con.getOntClassByFullName(cl.getFullName());
			assertEquals(cl.getFullName(), cl2.getFullName());
		}
		finally
		{
			cl.delete();
		}
	}
	
	public void testCreateOntClassVargs() throws Exception
	{
		OntClass c1 = ont.createOntClass("c1");
		// The extra argument makes the new class a subclass of the given one, giving c1 > c2 > c3,
		// so c3 reaches c1 only through c2.
		OntClass c2 = ont.createOntClass("c2", c1);
		OntClass c3 = ont.createOntClass("c3", c2);
		try
		{
			assertTrue(c3.isSubclassOf(c1));
			assertTrue(c3.isSubclassOf(c2));
			assertTrue(c2.isSubclassOf(c1));
			assertFalse(c1.isSubclassOf(c3));
			assertFalse(c2.isSubclassOf(c3));
			assertFalse(c1.isSubclassOf(c2));
		}
		finally
		{
			c3.delete();
			c2.delete();
			c1.delete();
		}
	}
	
	
	public void testCreateOntClassDub() throws Exception
	{
		OntClass cl = ont.createOntClass("testclass");
		try
		{
			// A second class with the same short name must throw AlreadyExistsException. Only the
			// first class is deleted, since this create is expected to fail.
			ont.createOntClass("testclass");
			fail("should raise AlreadyExistsException exception");
		}catch(AlreadyExistsException e)
		{
		}
		finally
		{
			cl.delete();
		}
	}
	
	public void testDeleteOntClass() throws Exception
	{
		OntClass cl = ont.createOntClass("testclass");
		cl.delete();
		
		try
		{
			// Once deleted, looking the class up by name throws NotFoundException rather than
			// returning null.
			ont.getOntClass("testclass");
			fail("should raise NotFoundException");
		}catch(NotFoundException e)
		{
		}
	}
	
	public void testSubClass7()
	{
		BoxWorker worker = con.getWorker();

		String name = ont.getURI();

		
		// This local int hides the Ontology field of the same name for the rest of the method.
		int ont = worker.id(name);
		WorkerCleaner cleaner = new WorkerCleaner(worker);
		try
		{
			BoxWriter writer = worker.write();
			
			// Classes are created by full name and come back as integer ids, each handed to the
			// cleaner straight away. The chain built is Resource > cl1 > cl2, and then the direct
			// link Resource > cl2, already implied, must still be accepted.
			int resource = writer.newClass(name+"#Resource");
			cleaner.add(resource);

			int cl1 = writer.newClass(name+"#cl1");
			cleaner.add(cl1);
			writer.addSubclass(resource, cl1);
			
			int cl2 = writer.newClass(name+"#cl2");
			cleaner.add(cl2);
			writer.addSubclass(cl1, cl2);

			writer.addSubclass(resource, cl2);
			worker.classes(cl2);
			
			// Making cl1 its own subclass, or putting cl1 below cl2 when cl2 already sits below
			// cl1, would each close a loop. Both calls must throw, and any exception type passes.
			try
			{
				writer.addSubclass(cl1, cl1);
				fail("should fail");
			}catch(Exception e){}

			try
			{
				writer.addSubclass(cl2, cl1);
				fail("should fail");
			}catch(Exception e){}
		}
		finally
		{
			cleaner.cleanup();
		}
	}
	
	
	public void testSubClass() throws Exception
	{
		OntClass baseCl = ont.createOntClass("baseClass");
		OntClass child1 = ont.createOntClass("child1");
		OntClass child2 = ont.createOntClass("child2");
		OntClass child3 = ont.createOntClass("child3");
		
		try
		{
			baseCl.addSubClass(child1);
			baseCl.addSubClass(child2);
			child2.addSubClass(child3);

			assertTrue(child3.isSubclassOf(child2));
			assertTrue(child3.isSubclassOf(baseCl));
			assertTrue(child2.isSubclassOf(baseCl));
			assertTrue(child1.isSubclassOf(baseCl));
			assertFalse(child3.isSubclassOf(child1));
			
			// obj placed in child3 becomes an instance of child2 and baseCl through the chain, but
			// not of child1, which is on a sibling branch. Adding child1 then covers all four.
			OntObject obj = ont.createOntObject();
			try
			{
				assertFalse(obj.isInstanceOf(baseCl));
				assertFalse(obj.isInstanceOf(child1));
				assertFalse(obj.isInstanceOf(child2));
				assertFalse(obj.isInstanceOf(child3));
				
				obj.addOntClass(child3);
				assertTrue(obj.isInstanceOf(baseCl));
				assertFalse(obj.isInstanceOf(child1));
				assertTrue(obj.isInstanceOf(child2));
				assertTrue(obj.isInstanceOf(child3));
				
				obj.addOntClass(child1);
				assertTrue(obj.isInstanceOf(baseCl));
				assertTrue(obj.isInstanceOf(child1));
				assertTrue(obj.isInstanceOf(child2));
				assertTrue(obj.isInstanceOf(child3));
				
			}
			finally
			{
				obj.delete();
			}
		}
		finally
		{
			child3.delete();
			child2.delete();
			child1.delete();
			baseCl.delete();
		}
	}
	
	public void testSubClass2() throws Exception
	{
		OntClass baseCl = ont.createOntClass("baseClass");
		OntClass child1 = ont.createOntClass("child1");
		OntClass child2 = ont.createOntClass("child2");
		OntClass child3 = ont.createOntClass("child3");
		
		try
		{
			baseCl.addSubClass(child1);
			baseCl.addSubClass(child2);
			child1.addSubClass(child3);
			
			int count = 0;
			List<OntClass> cls = new ArrayList<OntClass>();
			// getSubClasses returns direct subclasses only. baseCl has child1 and child2, so the
			// count is 2 even though child3 sits below child1, and only child2 has no subclasses
			// of its own.
			for(OntClass ontClass : baseCl.getSubClasses())
			{
				if(ontClass.getSubClasses().isEmpty())
				{
					cls.add(ontClass);
				}
				count++;				
			}
			assertEquals(2, count);
			
			assertEquals(1,cls.size());
			assertEquals(child2, cls.get(0));
			assertEquals("child2", cls.get(0).getName());
			
			// getAllSuperClasses walks upward transitively, so child3 gets child1 and baseCl.
			// getSuperClasses gives only the direct parent, and the root baseCl gets empty results
			// from both.
			Collection<OntClass> c = child3.getAllSuperClasses();
			assertEquals(2, c.size());
			assertTrue(c.contains(child1));
			assertTrue(c.contains(baseCl));

			c = child3.getSuperClasses();
			assertEquals(1, c.size());
			assertTrue(c.contains(child1));

			c = child2.getAllSuperClasses();
			assertEquals(1, c.size());
			assertTrue(c.contains(baseCl));

			c = child2.getSuperClasses();
			assertEquals(1, c.size());
			assertTrue(c.contains(baseCl));

			c = baseCl.getAllSuperClasses();
			assertTrue(c.isEmpty());

			c = baseCl.getSuperClasses();
			assertTrue(c.isEmpty());
		}
		finally
		{
			child3.delete();
			child2.delete();
			child1.delete();
			baseCl.delete();
		}
	}
	
	/**
	 * Depth-first walk that collects every class below baseCl with no subclasses, or baseCl itself
	 * if it has none. There is no visited set, so it ends only on an acyclic hierarchy. With
	 * baseCl > child1 > child3 and baseCl > child2, it collects child3 and child2.
	 */
	private static void getLeafClasses(List<OntClass> cls, OntClass baseCl) throws Exception
	{
		boolean empty = true;
		for(OntClass ontClass : baseCl.getSubClasses())
		{
			empty = false;
			getLeafClasses(cls, ontClass);
		}
		if(empty)
		{
			cls.add(baseCl);
		}
	}
	
	public void testSubClass3() throws Exception
	{
		OntClass baseCl = ont.createOntClass("baseClass");
		OntClass child1 = ont.createOntClass("child1");
		OntClass child2 = ont.createOntClass("child2");
		OntClass child3 = ont.createOntClass("child3");
	
		try
		{
			// Links are added bottom-up, child2 > child3 before child1 and baseCl are attached,
			// and the transitive checks still see the whole chain, so the result does not depend
			// on the order the links were made.
			child2.addSubClass(child3);
			baseCl.addSubClass(child1);
			child1.addSubClass(child2);

			assertTrue(child1.isSubclassOf(baseCl));
			assertTrue(child2.isSubclassOf(baseCl));
			assertTrue(child3.isSubclassOf(baseCl));			
			assertTrue(child2.isSubclassOf(child1));			
			assertTrue(child3.isSubclassOf(child1));			
			assertTrue(child3.isSubclassOf(child2));			
		}
		finally
		{
			child3.delete();
			child2.delete();
			child1.delete();
			baseCl.delete();
		}
	}
	
	public void testSubClass4() throws Exception
	{
		OntClass baseCl = ont.createOntClass("baseClass");
		OntClass child1 = ont.createOntClass("child1");
		OntClass child2 = ont.createOntClass("child2");
		OntClass child3 = ont.createOntClass("child3");
	
		try
		{
			baseCl.addSubClass(child1);
			baseCl.addSubClass(child2);
			child1.addSubClass(child3);

			List<OntClass> cls = new ArrayList<OntClass>();
			getLeafClasses(cls, baseCl);
			assertEquals(2, cls.size());
			assertTrue(cls.contains(child2));
			assertTrue(cls.contains(child3));
		}
		finally
		{
			child3.delete();
			child2.delete();
			child1.delete();
			baseCl.delete();
		}
	}
	
	public void testSubClass5() throws Exception
	{
		// Variables start as null so the finally block deletes only the classes actually created
		// before any failure.
		OntClass baseCl = null;
		OntClass child1 = null;
		OntClass child2 = null;
		OntClass child3 = null;
	
		try
		{
			// Relies on the fresh ontology from setUp holding no classes. getBasicOntClasses
			// counts classes with no superclass: four roots drop to 3, 2 and finally 1 (baseCl) as
			// child1, child2 and child3 each get a parent, while getOntClasses stays at 4.
			assertEquals(0,ont.getOntClasses().size());
			assertEquals(0,ont.getBasicOntClasses().size());
			
			baseCl = ont.createOntClass("baseClass");
			assertEquals(1,ont.getOntClasses().size());
			assertEquals(1,ont.getBasicOntClasses().size());

			child1 = ont.createOntClass("child1");
			assertEquals(2,ont.getOntClasses().size());
			assertEquals(2,ont.getBasicOntClasses().size());
			
			child2 = ont.createOntClass("child2");
			assertEquals(3,ont.getOntClasses().size());
			assertEquals(3,ont.getBasicOntClasses().size());

			child3 = ont.createOntClass("child3");
			assertEquals(4,ont.getOntClasses().size());
			assertEquals(4,ont.getBasicOntClasses().size());
			
			baseCl.addSubClass(child1);
			assertEquals(4,ont.getOntClasses().size());
			assertEquals(3,ont.getBasicOntClasses().size());

			baseCl.addSubClass(child2);
			assertEquals(4,ont.getOntClasses().size());
			assertEquals(2,ont.getBasicOntClasses().size());

			child1.addSubClass(child3);
			assertEquals(4,ont.getOntClasses().size());
			assertEquals(1,ont.getBasicOntClasses().size());
		}
		finally
		{
			if(child3 != null)
			{
				child3.delete();
			}
			if(child2 != null)
			{
				child2.delete();
			}
			if(child1 != null)
			{
				child1.delete();
			}
			if(baseCl != null)
			{
				baseCl.delete();
			}
		}
	}

}
