package org.telnerio.fast.event;

import java.util.List;

import org.telnerio.fast.action.WriteAction;

/**
 * Told of the actions of each committed transaction, in order.
 */
public interface ActionListener {
	void actionsExecuted(List<WriteAction> actions);
}
