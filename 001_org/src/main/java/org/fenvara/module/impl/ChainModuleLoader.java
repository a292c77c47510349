/*
 * Combines several ModuleLoaders in the order they were added. It joins their lookup results and
 * descriptions, and asks them in turn to remove a module.
 */
package org.fenvara.module.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.fenvara.module.ModuleLoader;

public class ChainModuleLoader implements ModuleLoader {
	protected static Logger logger = Logger.getLogger(ChainModuleLoader.class.getName());
	private final List<ModuleLoader> loaders = new ArrayList<ModuleLoader>();

	public void addModuleLoader(ModuleLoader loader) {
		loaders.add(loader);
	}

	public <T> List<T> getModules(Class<T> moduleClass) {
		List<T> modules = new ArrayList<T>();
		for (ModuleLoader loader : loaders) {
			// An exception from any loader aborts the whole lookup, for example an
			// AbstractModuleLoader asked for an undeclared class. Null results are skipped.
			List m = loader.getModules(moduleClass);
			if (m != null) {
				for (Object o : m) {
					modules.add(moduleClass.cast(o));
				}
			}
		}
		return modules;
	}

	public boolean remove(Object moduleObject) {
		// Stops at the first loader that reports a removal, so later loaders keep their copy.
		for (ModuleLoader loader : loaders) {
			if (loader.remove(moduleObject)) {
				return true;
			}
		}
		return false;
	}

	public String getInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("<node title=\"Загрузчики\">");
		for (ModuleLoader loader : loaders) {
			// Each loader's description is inserted as raw text inside the wrapping node.
			sb.append(loader.getInfo());
		}
		sb.append("</node>");
		return sb.toString();
	}
}
