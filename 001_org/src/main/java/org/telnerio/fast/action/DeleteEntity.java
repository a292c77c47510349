/*
 * preverify refuses the deletion with a DeleteException that names the reason. doAction copies
 * everything kept under the id that the undo needs, then removes the entity. The undo puts the
 * entity and those copies back. Properties pass preverify with no check beyond their kind, so
 * their annotations, cardinality, domain, range and whole value maps are carried in the fields.
 * Only the name is saved, so a replay deletes by name.
 */
package org.telnerio.fast.action;

import com.teacode.collection.primitive.process.ObjectProcessor;

import java.util.Map;

import org.telnerio.box.Entity;
import org.telnerio.box.event.BoxEvent;
import org.telnerio.box.exception.DeleteException;
import org.telnerio.fast.storage.Storage;
import org.telnerio.fast.util.mapmany.BMapInt;
import org.telnerio.fast.util.mapmany.BMapIntBooleanLazy;
import org.telnerio.fast.util.mapmany.BMapIntIntLazy;
import org.telnerio.fast.util.mapmany.BMapIntLongLazy;
import org.telnerio.fast.util.mapmany.BMapIntStringLazy;

/**
 * Deletes a named entity of one kind that nothing refers to any more: an empty ontology, a class
 * without objects, class links, or properties using it, an object without classes and values, a
 * type no property uses. A property goes with its values. The undo brings it back under its id.
 */
public abstract class DeleteEntity implements WriteAction, BoxEvent {

	private final String name;
	private final Entity kind;
	// what the undo restores
	private int id;
	private Map<String, String> anno;
	private Integer maxcard, domain, range;
	private BMapIntIntLazy ovalues, tintegers;
	private BMapIntLongLazy tlongs;
	private BMapIntBooleanLazy tbooleans;
	private BMapIntStringLazy tstrings;

	protected DeleteEntity(String name, Entity kind) {
		this.name = name;
		this.kind = kind;
	}

	public final String getName() {
		return name;
	}

	@Override
	public final void preverify(Storage s) {
		int id = s.verify(name, kind);
		String reason = null;
		switch (kind) {
		case ONTOLOGY:
			// Any member of any kind under the ontology's id blocks the deletion.
			if (!s.objects.getReverse(id).isEmpty() || !s.classes.getReverse(id).isEmpty() || !s.types.getReverse(id).isEmpty()
					|| !s.tProperties.getReverse(id).isEmpty() || !s.oProperties.getReverse(id).isEmpty())
				reason = "the ontology is not empty";
			break;
		case ONTCLASS:
			// The checks run in order, and the first one that holds gives the reason.
			if (!s.objectClasses.getReverse(id).isEmpty()) reason = "the class has objects";
			else if (!s.subclasses.getDirect(id).isEmpty() || !s.subclasses.getReverse(id).isEmpty()) reason = "the class has sub- or superclasses";
			else if (!s.tpropDomain.getReverse(id).isEmpty() || !s.opropDomain.getReverse(id).isEmpty() || !s.opropRange.getReverse(id).isEmpty())
				reason = "the class is a domain or range of a property";
			break;
		case ONTOBJECT:
			if (!s.objectClasses.getDirect(id).isEmpty()) reason = "the object has classes";
			else if (!free(s, id)) reason = "the object has values";
			break;
		case TYPE:
			if (!s.tpropRange.getReverse(id).isEmpty()) reason = "the type is a range of a property";
			break;
		// Properties reach this branch with no reference check; their values are removed along
		// with them.
		default:
		}
		if (reason != null) throw new DeleteException(Storage.label(kind), name, reason);
	}

	/** No value is held by the object. */
	private static boolean free(Storage s, final int object) {
		// True when the object holds no value in that property's map.
		ObjectProcessor<BMapInt> none = map -> map.getDirectSize(object) == 0;
		// Runs over every property's map for each of the five value kinds.
		return s.ovalues.forEachValue(none::process) && s.tintegers.forEachValue(none::process) && s.tlongs.forEachValue(none::process)
				&& s.tbooleans.forEachValue(none::process) && s.tstrings.forEachValue(none::process);
	}

	@Override
	public final void doAction(Storage s) {
		// The snapshots are taken before removeEntity, which drops everything stored under the id.
		id = s.id(name);
		anno = s.annotations.get(id);
		maxcard = s.propMaxCard.get(id);
		// Domain, range and value maps are only kept for properties; for other kinds these fields
		// stay null.
		if (kind == Entity.TPROPERTY) {
			domain = s.tpropDomain.getDirect(id);
			range = s.tpropRange.getDirect(id);
			tintegers = s.tintegers.get(id);
			tlongs = s.tlongs.get(id);
			tbooleans = s.tbooleans.get(id);
			tstrings = s.tstrings.get(id);
		} else if (kind == Entity.OPROPERTY) {
			domain = s.opropDomain.getDirect(id);
			range = s.opropRange.getDirect(id);
			ovalues = s.ovalues.get(id);
		}
		s.removeEntity(id);
	}

	@Override
	public final WriteAction getUndoAction() {
		// Re-adds the entity under the saved id, so data that still names that id matches it
		// again. addEntity gives a property a null domain, which the saved domain then replaces,
		// null included.
		return new Undo(s -> {
			s.addEntity(name, kind, id);
			if (anno != null) s.annotations.put(id, anno);
			if (maxcard != null) s.propMaxCard.put(id, maxcard);
			if (kind == Entity.TPROPERTY) {
				s.tpropDomain.put(id, domain);
				// A range is put back only when there was one, so a property without a range stays
				// without one.
				if (range != null) s.tpropRange.put(id, range);
				if (tintegers != null) s.tintegers.put(id, tintegers);
				if (tlongs != null) s.tlongs.put(id, tlongs);
				if (tbooleans != null) s.tbooleans.put(id, tbooleans);
				if (tstrings != null) s.tstrings.put(id, tstrings);
			} else if (kind == Entity.OPROPERTY) {
				s.opropDomain.put(id, domain);
				if (range != null) s.opropRange.put(id, range);
				if (ovalues != null) s.ovalues.put(id, ovalues);
			}
		});
	}

	@Override
	public final String[] saveData() {
		return new String[]{name};
	}
}
