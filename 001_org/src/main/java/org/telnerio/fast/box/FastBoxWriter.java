/*
 * Turns box edits into named write actions run through a FastBoxWorker. Methods that take entity
 * ids first map them to names with worker.name, build the matching action and hand it to
 * worker.execute. The create methods look the new entity's id up by the same name only after the
 * action has run, since the id cannot exist before that. Object deletion takes the most steps: it
 * refuses objects still used as values, gathers cascade targets, clears values, deletes the freed
 * targets, drops class links and only then deletes the object.
 */
package org.telnerio.fast.box;

import com.teacode.collection.primitive.IntSet;
import com.teacode.collection.primitive.process.IntObjectProcessor;
import com.teacode.collection.primitive.process.ObjectProcessor;

import java.util.ArrayList;
import java.util.Collection;

import org.telnerio.box.base.BaseBoxWriter;
import org.telnerio.box.exception.DeleteException;
import org.telnerio.fast.action.AddOValue;
import org.telnerio.fast.action.AddObjectClass;
import org.telnerio.fast.action.AddSubclass;
import org.telnerio.fast.action.AddTValue;
import org.telnerio.fast.action.CreateClass;
import org.telnerio.fast.action.CreateOProperty;
import org.telnerio.fast.action.CreateObject;
import org.telnerio.fast.action.CreateOntology;
import org.telnerio.fast.action.CreateTProperty;
import org.telnerio.fast.action.CreateType;
import org.telnerio.fast.action.DeleteClass;
import org.telnerio.fast.action.DeleteOProperty;
import org.telnerio.fast.action.DeleteObject;
import org.telnerio.fast.action.DeleteOntology;
import org.telnerio.fast.action.DeleteTProperty;
import org.telnerio.fast.action.DeleteType;
import org.telnerio.fast.action.ReadAction;
import org.telnerio.fast.action.RemoveOValue;
import org.telnerio.fast.action.RemoveObjectClass;
import org.telnerio.fast.action.RemoveSubclass;
import org.telnerio.fast.action.RemoveTValue;
import org.telnerio.fast.action.SetAnnotation;
import org.telnerio.fast.action.SetName;
import org.telnerio.fast.action.SetOPropertyDomain;
import org.telnerio.fast.action.SetOPropertyRange;
import org.telnerio.fast.action.SetTPropertyDomain;
import org.telnerio.fast.action.SetTPropertyRange;
import org.telnerio.fast.action.SetURI;
import org.telnerio.fast.storage.Storage;
import org.telnerio.fast.util.mapmany.BMapIntIntLazy;

public class FastBoxWriter extends BaseBoxWriter {
	
	/**
	 * The same instance given to the superclass constructor, kept here with its FastBoxWorker type
	 * so name lookups, reads and action execution are reachable.
	 */
	private FastBoxWorker worker;

	public FastBoxWriter(FastBoxWorker base) {
		super(base);
		this.worker = base;
	}

	@Override
	public int createOntology(String uri) {
		worker.execute(new CreateOntology(uri));
		return worker.id(uri);
	}

	@Override
	public int createClass(String name) {
		worker.execute(new CreateClass(name));
		return worker.id(name);
	}

	@Override
	public int createObject(final String name) {
		worker.execute(new CreateObject(name));
		// Unlike the other create methods, the id is read inside a ReadAction straight from the
		// Storage rather than through worker.id.
		return worker.read(new ReadAction<Integer>() {
			@Override
			public Integer read(Storage storage) {
				return storage.id(name);
			}
		});
	}

	@Override
	public int createOProperty(String fn) {
		worker.execute(new CreateOProperty(fn));
		return worker.id(fn);
	}

	@Override
	public int createTProperty(String fn) {
		worker.execute(new CreateTProperty(fn));
		return worker.id(fn);
	}

	@Override
	public int createType(String fn) {
		worker.execute(new CreateType(fn));
		return worker.id(fn);
	}

	@Override
	protected void domainForTProperty(int prop, Integer domain) {
		// A null domain is passed on as a null name instead of being looked up.
		String d = domain != null ? worker.name(domain) : null;
		worker.execute(new SetTPropertyDomain(worker.name(prop), d));
	}

	@Override
	protected void domainForOProperty(int prop, Integer domain) {
		String d = domain != null ? worker.name(domain) : null;
		worker.execute(new SetOPropertyDomain(worker.name(prop), d));
	}

	@Override
	protected void rangeForTProperty(int prop, Integer range) {
		String r = range != null ? worker.name(range) : null;
		worker.execute(new SetTPropertyRange(worker.name(prop), r));
	}

	@Override
	protected void rangeForOProperty(int prop, Integer range) {
		String r = range != null ? worker.name(range) : null;
		worker.execute(new SetOPropertyRange(worker.name(prop), r));
	}

	@Override
	public void addSubclass(int _sup, int _sub) {
		worker.execute(new AddSubclass(worker.name(_sup), worker.name(_sub)));
	}

	@Override
	public void removeSubclass(int _sup, int _sub) {
		worker.execute(new RemoveSubclass(worker.name(_sup), worker.name(_sub)));
	}

	@Override
	public void addObjectClass(int object, int cl) {
		worker.execute(new AddObjectClass(worker.name(object), worker.name(cl)));
	}

	@Override
	public void removeObjectClass(int object, int cl) {
		worker.execute(new RemoveObjectClass(worker.name(object), worker.name(cl)));
	}

	@Override
	public void addObject(int object, int oprop, int index, int value) {
		// Here the value is itself an entity id, so it is turned into a name like the object and
		// property; addString passes its string value through unchanged.
		worker.execute(new AddOValue(worker.name(object), worker.name(oprop), worker.name(value), index));
	}

	@Override
	public void addString(int object, int oprop, int index, String value) {
		worker.execute(new AddTValue(worker.name(object), worker.name(oprop), value, index));
	}

	@Override
	protected void removeValueForTProperty(int object, int prop, int index) {
		worker.execute(new RemoveTValue(worker.name(object), worker.name(prop), index));
	}

	@Override
	protected void removeValueForOProperty(int object, int prop, int index) {
		worker.execute(new RemoveOValue(worker.name(object), worker.name(prop), index));
	}

	@Override
	protected void deleteForType(int id) {
		worker.execute(new DeleteType(worker.name(id)));
	}

	@Override
	protected void deleteForClass(int id) {
		String n = worker.name(id);
		// Each class returned by classesDirect goes in as the superclass side of RemoveSubclass,
		// with this class as the subclass, so those links are gone before DeleteClass runs.
		for(int cl : worker.classesDirect(id))
			worker.execute(new RemoveSubclass(worker.name(cl), n));
		worker.execute(new DeleteClass(n));
	}

	@Override
	protected void deleteForObject(final int id) {
		final String n = worker.name(id);
		// Guard pass before any change: for each o-property map in storage, getReverse(id) gives
		// the owners holding this object as a value, and any owner aborts with a DeleteException
		// naming that o-property.
		worker.read(new ReadAction<Object>() {
			@Override
			public Object read(Storage storage) {
				storage.ovalues.forEachEntry(new IntObjectProcessor<BMapIntIntLazy>() {
					@Override
					public boolean process(int key, BMapIntIntLazy value) {
						IntSet owners = value.getReverse(id);

						if (!owners.isEmpty()) {
							throw new DeleteException("Object", n, "the object is an o-property value\nO-Property :" + storage.name(key));
						}
						return true;
					}
				});
				return null;
			}
		});

		// Gathered before removeValues, because the targets are read from this object's own
		// o-property values; only properties whose cascade annotation equals "cascade-delete"
		// contribute.
		Collection<Integer> cascadeDelete = new ArrayList<Integer>();
		for(int oprop : worker.oprops(id)) {
			if ("cascade-delete".equals(worker.anno(oprop, "http://fenvara.org/model#cascade"))) {
				for(int value : worker.objects(id, oprop))
					cascadeDelete.add(value);
			}
		}
		removeValues(id);

		for(Integer value : cascadeDelete) {
			// free is the result of forEachValue with a processor that tests, map by map, whether
			// any owner still lists the target; a target another owner still refers to should
			// therefore not be deleted.
			Boolean free = worker.read(new ReadAction<Boolean>() {
				@Override
				public final Boolean read(final Storage storage) {
					// free of object values
					return storage.ovalues.forEachValue(new ObjectProcessor<BMapIntIntLazy>() {
						public boolean process(BMapIntIntLazy ov) {
							return ov.getReverse(value).isEmpty();
						}
					});
				}
			});

			if (free)
				delete(value);
		}

		// Class memberships are removed one by one before DeleteObject, as deleteForClass does for
		// subclass links.
		for(int cl : worker.classesDirect(id))
			worker.execute(new RemoveObjectClass(n, worker.name(cl)));
		worker.execute(new DeleteObject(n));
	}

	@Override
	protected void deleteForOntology(int id) {
		worker.execute(new DeleteOntology(worker.name(id)));
	}

	@Override
	protected void deleteForOProperty(int id) {
		worker.execute(new DeleteOProperty(worker.name(id)));
	}

	@Override
	protected void deleteForTProperty(int id) {
		worker.execute(new DeleteTProperty(worker.name(id)));
	}

	@Override
	protected void renameOntology(int id, String newFn) {
		// Ontologies are renamed by setting their URI, other named entities through SetName.
		worker.execute(new SetURI(worker.name(id), newFn));
	}

	@Override
	protected void renameNamedEntity(int id, String newFn) {
		worker.execute(new SetName(worker.name(id), newFn));
	}

	@Override
	protected void annotateForEntity(int id, String name, String value) {
		worker.execute(new SetAnnotation(worker.name(id), name, value));
	}

}
