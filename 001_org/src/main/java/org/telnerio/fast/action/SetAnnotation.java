/*
 * Sets or removes one annotation on a named entity as an undoable storage write. preverify checks
 * that the entity exists. For the maxcard annotation it also checks that the entity is a property
 * and that no current subject already holds more values than the new limit. doAction updates the
 * entity's annotation map and mirrors maxcard into storage.propMaxCard. It also records the
 * previous value, so getUndoAction gives a correct inverse only after doAction has run.
 */
package org.telnerio.fast.action;

import java.util.HashMap;
import java.util.Map;

import org.telnerio.box.Entity;
import org.telnerio.box.event.SetAnnotationEvent;
import org.telnerio.box.exception.NotFoundException;
import org.telnerio.fast.storage.Storage;
import org.telnerio.fast.util.AnnoNameVerifier;
import org.telnerio.fast.util.mapmany.BMapInt;
import org.telnerio.fast.util.mapmany.BMapIntIntLazy;

public class SetAnnotation implements WriteAction, SetAnnotationEvent {

	private final String    name;
	private final String	annoName;
	private final String	annoValue;
	private String			oldAnnoValue;
	public SetAnnotation(String[] data) {
		// Saved rows may omit the value; a two-element row sets the annotation to an empty string.
		this(data[0], data[1], data.length>2 ? data[2] : "");
	}
	public SetAnnotation(String name, String annoName, String annoValue) {
		this.name 			= name;
		// The stored name is whatever AnnoNameVerifier.getNewName returns, so saveData and the
		// undo carry that form rather than the raw argument.
		this.annoName 		= AnnoNameVerifier.getNewName(annoName);
		this.annoValue 		= annoValue;
		
	}
	@Override
	public final void preverify(Storage storage) {
		//checking name
		Integer id = storage.id(name);
		if(id==null) throw new NotFoundException("entity", name);
		//checking annotation name
		if(annoName == null) throw new IllegalArgumentException("annotation name is null");
		Storage.verifyAnnoName(annoName);
		if(annoName.equals("http://telnerio.org/#maxcard") && annoValue!=null) {
			// A non-numeric value makes parseInt throw NumberFormatException, which rejects the
			// write.
			int card = Integer.parseInt(annoValue);
			Entity type = storage.getType(id);
			if(type==Entity.TPROPERTY) {
				// Existing values are checked against the limit only when storage.useCard is set;
				// otherwise any limit is accepted.
				if(storage.useCard) {
					BMapInt tints = storage.getValueMap(id);
					if(tints!=null) {
						// Each subject key is checked on its own: with card 2, a subject holding 3
						// values throws.
						for(int i: tints.keys()) {
							int size = tints.getDirectSize(i);
							if(size >card) {
								throw new IllegalArgumentException("Property "+name+" has more than "+card+" integer values ("+size+")");
							}
						}	
					}
					
				}
			} else if (type == Entity.OPROPERTY) {
				if(storage.useCard) {
					BMapIntIntLazy ovals = storage.ovalues.get(id);
					if(ovals!=null) {
						for (int i: ovals.keys()) {
							int size = ovals.getDirect(i).size();
							if(size>card) {
								throw new IllegalArgumentException("Property "+name+" has more than "+card+" object values ("+size+")");
							}
						}   
					}
				}
			} else {
				throw new IllegalArgumentException("Cardinality can be set only for properties ("+type+")");
			}
			
			
		}
		
	}
	@Override
	public final void doAction(Storage storage) {
		// The unboxing assumes preverify already found the entity; an unknown name would throw
		// NullPointerException here.
		int id = storage.id(name);
		Map<String, String> anno = storage.annotations.get(id);
		if(anno==null) {
			anno = new HashMap<String, String>();
			storage.annotations.put(id, anno);
		}
		// Captured before the change so the undo can restore it; a null here makes the undo remove
		// the annotation.
		oldAnnoValue = anno.get(annoName);
		if(annoValue==null) {
			anno.remove(annoName);
		} else {
			anno.put(annoName, annoValue);
		}
		if(annoName.equals("http://telnerio.org/#maxcard")) {
			if(annoValue!=null) {
				storage.propMaxCard.put(id, Integer.parseInt(annoValue));
			} else {
				storage.propMaxCard.removeKey(id);
			}
		}
		
		
	}
	@Override
	public final String[] saveData() {
		return new String[]{name, annoName, annoValue};
	}
	@Override
	public final WriteAction getUndoAction() {
		return new SetAnnotation(name, annoName, oldAnnoValue);
	}
	@Override
	public final String getName() {
		return name;
	}
	@Override
	public final String getAnnoName() {
		return annoName;
	}
	@Override
	public final String getAnnoValue() {
		return annoValue;
	}
	@Override
	public final String getOldAnnoValue() {
		return oldAnnoValue;
	}
}
