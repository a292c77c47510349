/*
 * Registration of box event listeners, kept in BaseBoxListenerManager's list.
 */
package org.telnerio.box;

public interface BoxListenerManager {

	void addListener(BoxEventListener listener);

	void removeListener(BoxEventListener listener);
}
