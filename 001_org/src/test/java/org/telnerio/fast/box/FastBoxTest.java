/*
 * Tests FastBox. Box.client runs a callback in a worker, keeps its changes and drops them when the
 * callback throws. Workers come in read-only, autocommit and plain kinds. owners counts an owner
 * once even when it holds equal values, both in memory and in a directory. Listeners receive
 * committed actions as event batches. Each test uses its own in-memory FastBox, closed afterwards;
 * the file-backed one lives in the temporary folder.
 */
package org.telnerio.fast.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.telnerio.box.Box;
import org.telnerio.box.BoxEventListener;
import org.telnerio.box.BoxWorker;
import org.telnerio.box.BoxWriter;
import org.telnerio.box.event.BoxEvent;
import org.telnerio.box.exception.DeleteException;
import org.telnerio.box.helper.WHelper;
import org.telnerio.fast.action.CreateClass;
import org.telnerio.fast.action.CreateOntology;
import org.telnerio.fast.action.SetAnnotation;

public class FastBoxTest {
	private static final String URI = "http://test.example/";

	private final Box box = new FastBox();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void close() {
		box.close();
	}

	/** As StressTest: a class with a t-property, then objects made in blocks through Box.client. */
	@Test
	public void clientMakesObjectsInBlocks() {
		// Each client call's changes stay in the box, as the read-only count of 3000 below shows.
		box.client(w -> {
			w.write().newOntology(URI);
			WHelper.ontclass(w, URI + "#Class").tprop(URI + "#TProp", null);
			return null;
		});
		for (int round = 0; round < 3; round++) {
			box.client(w -> {
				int ont = w.id(URI), cl = w.id(URI + "#Class"), prop = w.id(URI + "#TProp");
				BoxWriter writer = w.write();
				for (int t = 0; t < 1000; t++) {
					// newName gives each object a fresh name in the ontology, so 1000 objects per
					// round never collide.
					int obj = writer.newObject(writer.newName(ont));
					writer.addObjectClass(obj, cl);
					writer.addInt(obj, prop, t);
				}
				return null;
			});
		}
		BoxWorker w = box.workRO();
		try {
			int[] objects = w.objects(w.id(URI));
			assertEquals(3000, objects.length);
			assertEquals(3000, w.objects(w.id(URI + "#Class")).length);
			// Each round stored 0 to 999, so the value 7 occurs once per round: three owners in
			// all.
			assertEquals(3, w.owners(w.id(URI + "#TProp"), "7").length);
		} finally {
			w.close();
		}
		// a failing client leaves nothing behind
		try {
			box.client(w2 -> {
				w2.write().newOntology("http://other.example/");
				// The checked exception comes back wrapped in a RuntimeException whose cause holds
				// the message.
				throw new Exception("stop");
			});
			fail();
		} catch (RuntimeException e) {
			assertEquals("stop", e.getCause().getMessage());
		}
		w = box.work();
		try {
			// The ontology made before the throw is gone.
			assertNull(w.id("http://other.example/"));
		} finally {
			w.close();
		}
	}

	/**
	 * A read-only worker refuses writes; an autocommit worker commits each write; commit collects
	 * light-weight objects that nothing holds or locks.
	 */
	@Test
	public void workers() {
		BoxWorker ro = box.workRO();
		try {
			// A read-only worker's writer throws IllegalStateException on the first write.
			ro.write().newOntology(URI);
			fail();
		} catch (IllegalStateException e) {
			// expected
		} finally {
			ro.close();
		}

		BoxWorker auto = box.workAutocommit();
		// Closed with no commit; the next worker still finds the ontology because autocommit
		// committed the write.
		auto.write().newOntology(URI);
		auto.close();

		BoxWorker w = box.work();
		try {
			assertNotNull(w.id(URI));
			BoxWriter writer = w.write();
			int holder = writer.newObject(URI + "#holder");
			int prop = writer.newOProperty(URI + "#holds");
			// free is held by nothing, locked carries the Lock annotation, and held becomes a
			// value of holder.
			int free = writer.newLWObject(), locked = writer.newLWObject(), held = writer.newLWObject();
			writer.annotate(locked, "http://telnerio.org/#Lock", "yes");
			writer.addObject(holder, prop, held);
			w.commit();
			assertNull(w.entity(free));
			assertNotNull(w.entity(locked));
			assertNotNull(w.entity(held));
			// Once holder lets go, the next commit collects held as well.
			writer.removeValues(holder, prop);
			w.commit();
			assertNull(w.entity(held));
		} finally {
			w.close();
		}
	}

	/** Removing one of two equal values keeps the owner found through the other one. */
	@Test
	public void equalValueLeftKeepsOwner() {
		BoxWorker w = box.work();
		try {
			BoxWriter wr = w.write();
			wr.newOntology(URI);
			int a = wr.newObject(URI + "#a"), b = wr.newObject(URI + "#b");
			int text = wr.newTProperty(URI + "#text"), link = wr.newOProperty(URI + "#link");
			// a ends up with the string x twice and two links to b.
			for (int t = 0; t < 2; t++) {
				wr.addString(a, text, "x");
				wr.addObject(a, link, b);
			}
			// owners lists a once, despite its two equal values.
			assertArrayEquals(new int[] {a}, w.owners(text, "x"));
			assertArrayEquals(new int[] {a}, w.owners(b));
			wr.removeValue(a, text, 0);
			wr.removeValue(a, link, 0);
			// After one of the equal values is removed, the other still makes a the owner, and b
			// cannot be deleted while a holds it.
			assertArrayEquals(new int[] {a}, w.owners(text, "x"));
			assertThrows(DeleteException.class, () -> wr.delete(b));
		} finally {
			w.close();
		}
	}

	/** In a directory, an object holding one long DMap text twice is its owner once, as in memory. */
	@Test
	public void longTextHeldTwiceOwnedOnce() throws Exception {
		Box fileBox = new FastBox(tmp.newFolder());
		BoxWorker w = fileBox.work();
		try {
			BoxWriter wr = w.write();
			wr.newOntology(URI);
			int o = wr.newObject(URI + "#o"), p = wr.newTProperty(URI + "#p");
			wr.setRange(p, w.id("http://telnerio.org/#dmapString"));
			// Long text in a dmapString property, added twice to the same object.
			String text = "a text longer than forty-five characters, kept in the DMap";
			wr.addString(o, p, text);
			wr.addString(o, p, text);
			// The directory box lists the owner once, as the in-memory box does in
			// equalValueLeftKeepsOwner.
			assertArrayEquals(new int[] {o}, w.owners(p, text));
		} finally {
			w.close();
			fileBox.close();
		}
	}

	/** Listeners get the committed actions as events, in order, on the event thread; not those rolled back. */
	@Test
	public void eventsOfCommits() throws InterruptedException {
		BlockingQueue<List<BoxEvent>> got = new LinkedBlockingQueue<List<BoxEvent>>();
		// Each batch is copied into a queue, so the test can wait for events that arrive on the
		// event thread.
		BoxEventListener listener = events -> got.add(new ArrayList<BoxEvent>(events));
		box.getListenerManager().addListener(listener);
		BoxWorker w = box.work();
		try {
			w.write().newOntology("http://rolled.back/");
			// Rolled back, so this ontology sends no event.
			w.rollback();
			int ont = w.write().newOntology(URI);
			w.write().newClass(w.name(ont, "C"));
			w.commit();
			w.write().annotate(ont, "http://test.example/#a", "1");
			w.commit();
		} finally {
			w.close();
		}
		// The first commit gives one batch of two events in order: the ontology, then the class.
		List<BoxEvent> first = got.poll(5, TimeUnit.SECONDS);
		assertEquals(2, first.size());
		assertEquals(URI, ((CreateOntology) first.get(0)).getName());
		assertEquals(URI + "#C", ((CreateClass) first.get(1)).getName());
		// The second commit's batch starts with the annotation and its value.
		assertEquals("1", ((SetAnnotation) got.poll(5, TimeUnit.SECONDS).get(0)).getAnnoValue());

		// a removed listener gets nothing more
		box.getListenerManager().removeListener(listener);
		BlockingQueue<List<BoxEvent>> other = new LinkedBlockingQueue<List<BoxEvent>>();
		box.getListenerManager().addListener(events -> other.add(new ArrayList<BoxEvent>(events)));
		// client keeps its changes, so making D sends an event to the new listener.
		box.client(w2 -> w2.write().newClass(URI + "#D"));
		assertEquals(URI + "#D", ((CreateClass) other.poll(5, TimeUnit.SECONDS).get(0)).getName());
		// The removed listener's queue stays empty even though the new listener already got D's
		// event.
		assertNull(got.poll());
	}
}
