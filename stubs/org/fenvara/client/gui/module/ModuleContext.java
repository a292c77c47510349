package org.fenvara.client.gui.module;

/**
 * Stand-in for the module API of the ontology editor, a host program that is not in this code
 * base: only the members its modules call. What the host hands to a module.
 */
public class ModuleContext {
	private final UIHelper uiHelper;

	public ModuleContext(UIHelper uiHelper) {
		this.uiHelper = uiHelper;
	}

	public UIHelper getUIHelper() {
		return uiHelper;
	}
}
