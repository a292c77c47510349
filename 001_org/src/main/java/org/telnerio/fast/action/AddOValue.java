/*
 * Adds an object value. preverify resolves the subject, the property and the value, and checks
 * them against the property's domain, its range and its maximum cardinality. doAction inserts the
 * value's id into the property's map. The undo removes the value again at the position it actually
 * took. The four saved strings feed the String[] constructor back in the same order.
 */
package org.telnerio.fast.action;

import org.telnerio.box.Entity;
import org.telnerio.box.event.BoxEvent;
import org.telnerio.box.exception.DomainException;
import org.telnerio.box.exception.RangeException;
import org.telnerio.fast.storage.Storage;
import org.telnerio.fast.util.mapmany.BMapIntIntLazy;

/**
 * Inserts an object value at the index (-1 appends). The subject must be in the domain, the
 * value in the range, and the maximum cardinality must allow one more value.
 */
public class AddOValue implements WriteAction, BoxEvent {

	private final String object;
	private final String prop;
	private final String value;
	private final int index;
	/**
	 * Position the value really took, set by doAction. An index of -1 becomes the size before the
	 * append, so with two values already held it is 2 and the undo removes position 2.
	 */
	private int realIndex;

	public AddOValue(String[] data) {
		this(data[0], data[1], data[2], Integer.parseInt(data[3]));
	}

	public AddOValue(String object, String prop, String value, int index) {
		this.object = object;
		this.prop = prop;
		this.value = value;
		this.index = index;
	}

	@Override
	public void preverify(Storage s) {
		int o = s.verify(object, Entity.ONTOBJECT);
		int p = s.verify(prop, Entity.OPROPERTY);
		int v = s.verify(value, Entity.ONTOBJECT);
		Integer domain = s.opropDomain.getDirect(p);
		if (domain != null && !s.isInstance(o, domain))
			throw new DomainException(object + " is not in the domain of " + prop + " (" + s.name(domain) + ")");
		Integer range = s.opropRange.getDirect(p);
		if (range != null && !s.isInstance(v, range))
			throw new RangeException(value + " is not in the range of " + prop + " (" + s.name(range) + ")");
		s.verifyAdd(p, s.countOValues(o, p), index);
	}

	@Override
	public void doAction(Storage s) {
		int o = s.id(object);
		int p = s.id(prop);
		BMapIntIntLazy map = s.ovalues.get(p);
		// The per-property map is made when the property gets its first value.
		if (map == null) s.ovalues.put(p, map = new BMapIntIntLazy());
		realIndex = index == -1 ? map.getDirectSize(o) : index;
		map.add(o, index, s.id(value));
	}

	@Override
	public WriteAction getUndoAction() {
		return new RemoveOValue(object, prop, realIndex);
	}

	@Override
	public String[] saveData() {
		return new String[]{object, prop, value, String.valueOf(index)};
	}
}
