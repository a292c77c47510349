/*
 * Undoable storage write: preverify validates, doAction applies, saveData returns arguments.
 */
package org.telnerio.fast.action;

import org.telnerio.fast.storage.Storage;

public interface WriteAction {
	void preverify(Storage storage);
	void doAction(Storage storage);
	WriteAction getUndoAction();
	String[] saveData();
}
