/*
 * Collects integer entity ids and deletes each one through the BoxWorker's write access, newest
 * first.
 */
package org.fenvara.model.test.support;

import com.teacode.collection.primitive.CCreator;
import com.teacode.collection.primitive.IntList;
import com.teacode.collection.primitive.process.IntProcessor;

import org.telnerio.box.BoxWorker;

public class WorkerCleaner {
	private final BoxWorker worker;

	public WorkerCleaner(final BoxWorker worker) {
		this.worker = worker;
	}

	private IntList list = CCreator.newIntList(100);

	public void add(final int entity) {
		// Inserting at the front reverses the order: ids added as 5, then 7, are deleted 7 first,
		// then 5.
		list.insert(0, entity);
	}

	public void cleanup() {
		list.forEach(new IntProcessor() {
			public boolean process(final int i) {
				// write() is called again for each id.
				worker.write().delete(i);
				return true;
			}
		});
	}
}
