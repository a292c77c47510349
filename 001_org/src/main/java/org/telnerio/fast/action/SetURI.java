/*
 * Moves a whole ontology to a new URI as an undoable write. doAction first renames every entity
 * whose name splits into that ontology, then renames the ontology entry itself. It then rewrites
 * the annotation names in each entity's annotation map that start with the old URI followed by
 * '#'; annotation values are left as they are. The inverse is the same move with the URIs swapped,
 * so no state is captured.
 */
package org.telnerio.fast.action;

import com.teacode.collection.primitive.IntObjectMap;
import com.teacode.collection.primitive.process.IntObjectProcessor;
import com.teacode.collection.primitive.process.ObjectProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.telnerio.box.event.SetURIEvent;
import org.telnerio.box.helper.NameHelper;
import org.telnerio.box.helper.SplittedName;
import org.telnerio.fast.storage.Storage;

public class SetURI implements WriteAction, SetURIEvent {

	private final String    uri;
	private final String    newUri;
	public SetURI(String[] data) {
		this(data[0], data[1]);
	}
	public SetURI(String uri, String newUri) {
		this.uri 	 = uri;
		this.newUri  = newUri;
	}


	@Override
	public String getOldURI() {
		return uri;
	}


	@Override
	public String getNewURI() {
		return newUri;
	}


	@Override
	public void preverify(Storage storage) {
		storage.verifyExcistentOntology(uri);
		storage.verifyNewOntology(newUri);
	}


	@Override
	public void doAction(Storage storage) {
		//Names
		final Map<String, String> rename = new HashMap<String, String>();
		// Renames are collected during the walk and applied after it ends, so changeName is never
		// called while forEachName is iterating.
		storage.ids.forEachName(new ObjectProcessor<String>() {

			@Override
			public boolean process(String name) {
				SplittedName data = NameHelper.splitName(name);
				if(data==null) return true;
				if(!data.ontology().equals(uri)) return true;
				//string concatenation (+) is the same as StringBuilder
				String newName = newUri+'#'+data.local();
				rename.put(name, newName);
				return true;
			}
			
		});
		for(Map.Entry<String,String> entry: rename.entrySet()) {
			storage.changeName(entry.getKey(), entry.getValue());
		}
		storage.changeName(uri, newUri);
		//Annotations
		IntObjectMap<Map<String, String>> annotations = storage.annotations;
		final List<String>	names = new ArrayList<String>();
		final String uriHash = uri+'#';
		annotations.forEachEntry(new IntObjectProcessor<Map<String, String>>() {

			@Override
			public boolean process(int id, Map<String, String> map) {
				// The list is shared across entries and cleared for each map. Keys are gathered
				// first because the map cannot be edited while its key set is being iterated.
				names.clear();
				for(String s: map.keySet()) {
					if(s.startsWith(uriHash)) {
						names.add(s);
					}
				}
				for(String name: names) {
					String newName = newUri+'#'+NameHelper.splitName(name).local();
					String value = map.get(name);
					map.remove(name);
					map.put(newName, value);
				}
				return true;
			}
			
		});
	}


	@Override
	public String[] saveData() {
		return new String[]{uri, newUri};
	}


	@Override
	public WriteAction getUndoAction() {
		return new SetURI(newUri, uri);
	}

}
