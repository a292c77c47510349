package org.fenvara.client.gui.module;

import java.awt.Component;

/**
 * Stand-in for the module API of the ontology editor, a host program that is not in this code
 * base: only the members its modules call. The host's window, the parent of a module's dialogs.
 */
public class UIHelper {
	private final Component parent;

	/** parent may be null: dialogs then have no owner. */
	public UIHelper(Component parent) {
		this.parent = parent;
	}

	public Component getParent() {
		return parent;
	}
}
