package org.telnerio.fast.storage;

import com.teacode.collection.primitive.CCreator;
import com.teacode.collection.primitive.IntObjectMap;
import com.teacode.collection.primitive.ObjectIntMap;
import com.teacode.collection.primitive.process.ObjectProcessor;

/**
 * The full names of the entities and their ids, both ways.
 */
public class Names {
	private final ObjectIntMap<String> ids = CCreator.newObjectIntMap(1024);
	private final IntObjectMap<String> names = CCreator.newIntObjectMap(1024);

	/** null if the name is unknown */
	public Integer id(String name) {
		return ids.get(name);
	}

	/** null if the id is unknown */
	public String name(int id) {
		return names.get(id);
	}

	void put(String name, int id) {
		ids.put(name, id);
		names.put(id, name);
	}

	void remove(int id) {
		ids.removeKey(names.get(id));
		names.removeKey(id);
	}

	public boolean forEachName(ObjectProcessor<String> processor) {
		return ids.forEachKey(processor);
	}
}
