/*
 * Id value for an object. Both newId factories ignore their worker argument, and convert wraps an
 * int array into a list of ids in the same order.
 */
package org.telnerio.libretto.adapter;

import java.util.ArrayList;
import java.util.Collection;

import org.telnerio.box.BoxWorker;

public class ObjectId extends NamedEntityId {

	public ObjectId(int id) {
		super(id);
	}

	public static ObjectId newId(BoxWorker worker, int id) {
		return new ObjectId(id);
	}

	public static ObjectId newId(BoxWorker worker, Integer id) {
		return new ObjectId(id);
	}

	public static Collection<ObjectId> convert(BoxWorker worker, int[] ids) {
		Collection<ObjectId> ret = new ArrayList<ObjectId>(ids.length);
		for (int id : ids) {
			ret.add(new ObjectId(id));
		}
		return ret;
	}
}
