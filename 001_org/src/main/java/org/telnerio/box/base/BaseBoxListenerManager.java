package org.telnerio.box.base;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.telnerio.box.BoxEventListener;
import org.telnerio.box.BoxListenerManager;

/**
 * Keeps the registered listeners; the list is read on the event thread while others register.
 */
public abstract class BaseBoxListenerManager implements BoxListenerManager {

	protected final List<BoxEventListener> eventListeners = new CopyOnWriteArrayList<BoxEventListener>();

	@Override
	public void addListener(BoxEventListener listener) {
		eventListeners.add(listener);
	}

	@Override
	public void removeListener(BoxEventListener listener) {
		eventListeners.remove(listener);
	}
}
