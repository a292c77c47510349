package org.telnerio.box.helper;

import org.telnerio.box.BoxWorker;
import org.telnerio.box.Entity;
import org.telnerio.box.exception.DeleteException;

/**
 * Temporary objects are the instances of class http://telnerio.org/#Temporary, made when first
 * needed.
 */
public class TempHelper {

	public static final String TEMPORARY = "http://telnerio.org/#Temporary";

	public static void makeTemporary(BoxWorker worker, int object) {
		Integer cl = worker.id(TEMPORARY);
		if (cl == null) cl = worker.write().newClass(TEMPORARY);
		if (!RHelper.contains(worker.classesDirect(object), cl))
			worker.write().addObjectClass(object, cl);
	}

	public static boolean isTemporary(BoxWorker worker, int object) {
		Integer cl = worker.id(TEMPORARY);
		return cl != null && RHelper.isInstanceOf(worker, object, cl);
	}

	/** Deletes the temporary objects, except those that other objects still hold. */
	public static void cleanUp(BoxWorker worker) {
		if (worker.entity(TEMPORARY) != Entity.ONTCLASS) return;
		int cl = worker.id(TEMPORARY);
		for (boolean deleted = true; deleted;) {
			deleted = false;
			for (int object : worker.objects(cl)) {
				if (worker.entity(object) == null) continue; // gone in a cascade
				try {
					worker.write().delete(object);
					deleted = true;
				} catch (DeleteException e) {
					// still held; retried after the others are gone
				}
			}
		}
	}
}
