package org.telnerio.fast.queue;

import org.telnerio.fast.action.WriteAction;

/**
 * Handles the actions of an ActionsQueue on its thread: process for each action of a batch, then
 * flush once.
 */
public interface QueueProcessor {
	void process(WriteAction action) throws Exception;

	void flush() throws Exception;

	void close();
}
