/*
 * Keeps one listener list for ontology events and one for entity renames; each fire method calls
 * every listener of its list in the order they were added.
 */
package org.fenvara.model.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners of one session. Events are delivered synchronously, in the thread that made the change.
 */
public class ModelListenerManager {
	/**
	 * A copy-on-write list lets a fire loop iterate a snapshot, so listeners may register or
	 * unregister during delivery. An exception from one listener is not caught, so it stops
	 * delivery to the listeners after it.
	 */
	private final List<OntoListener> ontoListeners = new CopyOnWriteArrayList<OntoListener>();
	private final List<NamedEntityListener> entityListeners = new CopyOnWriteArrayList<NamedEntityListener>();

	public void addOntoListener(OntoListener l) {
		ontoListeners.add(l);
	}

	public void removeOntoListener(OntoListener l) {
		ontoListeners.remove(l);
	}

	public void addNamedEntityListener(NamedEntityListener l) {
		entityListeners.add(l);
	}

	public void removeNamedEntityListener(NamedEntityListener l) {
		entityListeners.remove(l);
	}

	public void fireOntologyCreated(OntologyEvent e) {
		for (OntoListener l : ontoListeners)
			l.ontologyCreated(e);
	}

	public void fireOntologyRenamed(OntologyRenamedEvent e) {
		for (OntoListener l : ontoListeners)
			l.ontologyRenamed(e);
	}

	public void fireOntologyDeleted(OntologyEvent e) {
		for (OntoListener l : ontoListeners)
			l.ontologyDeleted(e);
	}

	public void fireNamedEntityRenamed(NamedEntityRenamedEvent e) {
		for (NamedEntityListener l : entityListeners)
			l.namedEntityRenamed(e);
	}
}
