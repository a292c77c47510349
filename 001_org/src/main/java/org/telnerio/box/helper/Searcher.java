/*
 * Narrows a set of objects by successive property and value matches: findByString seeds the set
 * from the worker's owners, and each andByString intersects it.
 */
package org.telnerio.box.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import org.telnerio.box.BoxWorker;

/**
 * Objects found by their t-property values: <code>findByString(w, p1, v1).andByString(p2, v2).single()</code>.
 */
public class Searcher {

	private final BoxWorker worker;
	/**
	 * Duplicate owners collapse, and the first search's order is kept.
	 */
	private final Set<Integer> found = new LinkedHashSet<Integer>();

	private Searcher(BoxWorker worker) {
		this.worker = worker;
	}

	public static Searcher findByString(BoxWorker worker, String tprop, String value) {
		Searcher ret = new Searcher(worker);
		for (int owner : worker.owners(worker.resolve(tprop), value))
			ret.found.add(owner);
		return ret;
	}

	public Searcher andByString(String tprop, String value) {
		Set<Integer> owners = new LinkedHashSet<Integer>();
		for (int owner : worker.owners(worker.resolve(tprop), value))
			owners.add(owner);
		// Once found is empty, every later call leaves it empty.
		found.retainAll(owners);
		return this;
	}

	/** The only object found, or null. */
	public Integer single() {
		// Zero matches and several matches both give null.
		return found.size() == 1 ? found.iterator().next() : null;
	}
}
