/*
 * Sets or clears the domain class of an object property as an undoable write. preverify refuses
 * the change while the property has any object values, even when the domain is being cleared.
 * doAction records the previous domain name before overwriting storage.opropDomain, so
 * getUndoAction gives a correct inverse only after doAction has run.
 */
package org.telnerio.fast.action;

import org.telnerio.box.event.SetOPropertyDomainEvent;
import org.telnerio.fast.storage.Storage;
import org.telnerio.fast.util.mapmany.BMapIntIntLazy;
import org.telnerio.fast.util.mapone.BMapOneIntInt;

public class SetOPropertyDomain implements WriteAction, SetOPropertyDomainEvent {
	private final String name;
	private final String 			domain;
	private String					oldDomain		=	null;
	public SetOPropertyDomain(String[] data) {
		this(data[0], data[1]);
	}
	public SetOPropertyDomain(String name, String domain) {
		this.name 		= name;
		this.domain 	= domain;
	}
	@Override
	public final void preverify(Storage storage) {
		storage.verifyExistentOProperty(name);
		if(domain!=null) storage.verifyExistentClass(domain);
		BMapIntIntLazy ov = storage.ovalues.get(storage.id(name));
		if(ov!=null && ov.keys().length!=0)
			throw new IllegalStateException("There are ovalues, so domain cannot be changed");
	}

	@Override
	public final void doAction(Storage storage) {
		int id = storage.id(name);
		BMapOneIntInt propDomain = storage.opropDomain;
		Integer oldDomainId = propDomain.getDirect(id);
		// With no previous domain, oldDomain stays null and the undo action will clear the domain.
		if(oldDomainId!=null) {
			oldDomain = storage.name(oldDomainId);
		}
		if(domain==null) {
			propDomain.put(id, null);
		} else {
			// The class was checked by preverify before this point, so its id is expected to
			// resolve.
			propDomain.put(id, storage.id(domain));
		}
	}
	@Override
	public final String[] saveData() {
		return new String[]{name, domain};
	}
	@Override
	public final WriteAction getUndoAction() {
		return new SetOPropertyDomain(name, oldDomain);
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
