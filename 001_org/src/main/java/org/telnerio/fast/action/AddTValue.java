package org.telnerio.fast.action;

import org.telnerio.box.Entity;
import org.telnerio.box.event.BoxEvent;
import org.telnerio.box.exception.DomainException;
import org.telnerio.fast.storage.Storage;

/**
 * Inserts a text value at the index (-1 appends). The subject must be in the domain, the text must
 * be a value of the range, and the maximum cardinality must allow one more value. A DMap value is
 * kept, logged and replayed in its stored form.
 */
public class AddTValue implements WriteAction, BoxEvent {

	private final String object;
	private final String prop;
	private String value;
	private final int index;
	/** the value is already in its stored form (replay, undo) */
	private boolean stored;
	private int realIndex;

	public AddTValue(String[] data) {
		this(data[0], data[1], data[2], Integer.parseInt(data[3]));
		stored = true;
	}

	public AddTValue(String object, String prop, String value, int index) {
		this.object = object;
		this.prop = prop;
		this.value = value;
		this.index = index;
	}

	@Override
	public void preverify(Storage s) {
		int o = s.verify(object, Entity.ONTOBJECT);
		int p = s.verify(prop, Entity.TPROPERTY);
		Integer domain = s.tpropDomain.getDirect(p);
		if (domain != null && !s.isInstance(o, domain))
			throw new DomainException(object + " is not in the domain of " + prop + " (" + s.name(domain) + ")");
		s.typed(p, value);
		s.verifyAdd(p, s.countTValues(o, p), index);
	}

	@Override
	public void doAction(Storage s) {
		int o = s.id(object);
		int p = s.id(prop);
		if (!stored && s.isDMapTProp(p)) value = s.storeDMap(value);
		stored = true;
		realIndex = index == -1 ? s.countTValues(o, p) : index;
		s.addTValue(o, p, index, s.typed(p, value));
	}

	@Override
	public WriteAction getUndoAction() {
		return new RemoveTValue(object, prop, realIndex);
	}

	@Override
	public String[] saveData() {
		return new String[]{object, prop, value, String.valueOf(index)};
	}
}
