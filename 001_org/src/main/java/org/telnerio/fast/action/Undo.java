/*
 * Wraps one storage step as a WriteAction for rollback. preverify does nothing, and asking it for
 * its own undo or its save data throws, so it can't be written in a transaction or logged.
 */
package org.telnerio.fast.action;

import org.telnerio.fast.storage.Storage;

/**
 * An undo step: a rollback runs only its doAction.
 */
final class Undo implements WriteAction {

	interface Step {
		void run(Storage storage);
	}

	private final Step step;

	Undo(Step step) {
		this.step = step;
	}

	@Override
	public void preverify(Storage storage) {
	}

	@Override
	public void doAction(Storage storage) {
		step.run(storage);
	}

	@Override
	public WriteAction getUndoAction() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String[] saveData() {
		throw new UnsupportedOperationException();
	}
}
