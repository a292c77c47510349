/*
 * Sets or clears the domain class of a property whose values come from storage.getValueMap, as an
 * undoable write. preverify checks that the property and the class exist before looking at current
 * values. doAction swaps the entry in storage.tpropDomain and remembers the previous domain name,
 * which getUndoAction passes to a new instance of this action.
 */
package org.telnerio.fast.action;

import org.telnerio.box.event.SetTPropertyDomainEvent;
import org.telnerio.fast.storage.Storage;
import org.telnerio.fast.util.mapmany.BMapInt;
import org.telnerio.fast.util.mapone.BMapOneIntInt;

public class SetTPropertyDomain implements WriteAction, SetTPropertyDomainEvent {
	private final String name;
	private final String 			domain;
	/**
	 * Null both before doAction and when the property had no domain; in either case the undo
	 * clears the domain.
	 */
	private String					oldDomain;
	public SetTPropertyDomain(String[] data) {
		this(data[0], data[1]);
	}
	public SetTPropertyDomain(String name, String domain) {
		this.name 		= name;
		this.domain 	= domain;
	}

	@Override
	public final void preverify(Storage storage) {
		storage.verifyExistentTProperty(name);
		if(domain!=null) storage.verifyExistentClass(domain);
		BMapInt ts = storage.getValueMap(storage.id(name));
		// The domain may change only while the property holds no values; one subject with values
		// is enough to block it. Clearing it leaves every value valid, so that is always allowed.
		if(domain!=null && ts!=null && ts.keys().length!=0)
			throw new IllegalStateException("There are values, so domain cannot be changed");
	}

	@Override
	public final void doAction(Storage storage) {
		// Unboxed without a check, so preverify must have accepted the name first.
		int id = storage.id(name);
		BMapOneIntInt propDomain = storage.tpropDomain;
		Integer oldDomainId = propDomain.getDirect(id);
		if(oldDomainId!=null) {
			oldDomain = storage.name(oldDomainId);
		}
		if(domain==null) {
			propDomain.put(id, null);
		} else {
			propDomain.put(id, storage.id(domain));
		}
	}

	@Override
	public final String[] saveData() {
		return new String[]{name, domain};
	}

	@Override
	public final WriteAction getUndoAction() {
		return new SetTPropertyDomain(name, oldDomain);
	}

	@Override
	public final String getPropertyName() {
		return name;
	}

	@Override
	public final String getDomain() {
		return domain;
	}

	@Override
	public final String getOldDomain() {
		return oldDomain;
	}
}
