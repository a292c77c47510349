package org.telnerio.box.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.telnerio.box.Box;
import org.telnerio.box.BoxWorker;
import org.telnerio.box.BoxWriter;
import org.telnerio.box.Entity;
import org.telnerio.box.exception.DeleteException;
import org.telnerio.box.helper.MapHelper;
import org.telnerio.box.helper.TempHelper;
import org.telnerio.box.helper.XMLHelper;
import org.telnerio.storage.StorageBox;

public class BaseBoxWriterTest {
	private static final String URI = "http://test.example/";

	private final Box box = new StorageBox();
	private final BoxWorker w = box.work();
	private final BoxWriter wr = w.write();
	private final int ont = wr.newOntology(URI);

	@After
	public void close() {
		w.close();
		box.close();
	}

	/**
	 * An object held as a value is not deleted; a deleted object takes its values along, and the
	 * objects of cascade-delete properties when nothing else holds them; a class loses its objects
	 * and subclasses first; an ontology goes with all its content.
	 */
	@Test
	public void deleteCascades() {
		int cl = wr.newClass(URI + "#C"), sub = wr.newClass(URI + "#Sub");
		wr.addSubclass(cl, sub);
		int part = wr.newOProperty(URI + "#part"), ref = wr.newOProperty(URI + "#ref");
		wr.annotate(part, "http://fenvara.org/model#cascade", "cascade-delete");
		int whole = wr.newObject(URI + "#whole"), p1 = wr.newObject(URI + "#p1"), p2 = wr.newObject(URI + "#p2");
		int p3 = wr.newObject(URI + "#p3"), other = wr.newObject(URI + "#other");
		wr.addObjectClass(whole, sub);
		wr.addObject(whole, part, p1);
		wr.addObject(whole, part, p2);
		wr.addObject(p1, part, p3);
		wr.addObject(other, ref, p2);
		try {
			wr.delete(p2);
			fail();
		} catch (DeleteException e) {
			// other holds it
		}
		wr.delete(whole);
		assertNull(w.entity(whole));
		assertNull(w.entity(p1));
		assertNull(w.entity(p3));
		assertEquals(Entity.ONTOBJECT, w.entity(p2));

		wr.addObjectClass(other, sub);
		wr.delete(cl);
		assertArrayEquals(new int[0], w.classesDirect(sub));
		wr.delete(sub);
		assertArrayEquals(new int[0], w.classesDirect(other));

		int typed = wr.newTProperty(URI + "#t");
		wr.setRange(typed, wr.newType(URI + "#T"));
		wr.addString(other, typed, "v");
		wr.delete(ont);
		assertNull(w.entity(URI));
		assertNull(w.entity(p2));
		assertNull(w.entity(typed));
	}

	/** require builds the XML and the map ontology once; map keys and temporary objects are made when needed. */
	@Test
	public void builtOnDemand() {
		wr.require(XMLHelper.XML_URI);
		wr.require(XMLHelper.XML_URI);
		assertEquals(Entity.ONTCLASS, w.entity(XMLHelper.ELEMENT_CLASS));
		int map = MapHelper.create(w, ont);
		wr.addString(map, MapHelper.tkey(w, map, "k"), "v");
		wr.addObject(map, MapHelper.okey(w, map, "o"), map);
		assertArrayEquals(new String[] {"k"}, MapHelper.getTKeys(w, map));
		assertEquals("v", MapHelper.toTMaps2(w, map).get("k"));
		MapHelper.removeKey(w, map, "o");
		assertArrayEquals(new String[0], MapHelper.getOKeys(w, map));
		TempHelper.makeTemporary(w, map);
		TempHelper.cleanUp(w);
		assertNull(w.entity(map));
	}
}
