package org.telnerio.fast.action;

import org.telnerio.box.event.BoxEvent;
import org.telnerio.fast.storage.Storage;
import org.telnerio.fast.util.mapmany.BMapIntInt;

/**
 * Adds or removes a direct link between two entities (superclass to subclass, object to class).
 * Adding an existing link changes nothing; removing a missing one is refused.
 */
public abstract class LinkAction implements WriteAction, BoxEvent {

	private final String from;
	private final String to;
	private final boolean add;
	// set by doAction for the undo; -1: nothing changed
	private int fromId, toId, index = -1;

	protected LinkAction(String from, String to, boolean add) {
		this.from = from;
		this.to = to;
		this.add = add;
	}

	/** The link map of this kind of link */
	protected abstract BMapIntInt links(Storage storage);

	/** Checks the kinds (and, when adding, more) and throws if the link may not be made. */
	protected abstract void verify(Storage storage, String from, String to);

	@Override
	public final void preverify(Storage s) {
		verify(s, from, to);
		if (!add && links(s).getDirect(s.id(from)).indexOf(0, s.id(to)) < 0)
			throw new IllegalArgumentException("No link " + from + " - " + to);
	}

	@Override
	public final void doAction(Storage s) {
		fromId = s.id(from);
		toId = s.id(to);
		BMapIntInt links = links(s);
		int i = links.getDirect(fromId).indexOf(0, toId);
		if (!add) {
			links.removeDirect(fromId, index = i);
		} else if (i < 0) {
			links.add(fromId, toId);
			index = links.getDirect(fromId).size() - 1;
		}
	}

	@Override
	public final WriteAction getUndoAction() {
		if (index < 0) return new Undo(s -> {});
		if (add) return new Undo(s -> links(s).removeDirect(fromId, index));
		return new Undo(s -> links(s).add(fromId, index, toId));
	}

	@Override
	public final String[] saveData() {
		return new String[]{from, to};
	}
}
