/*
 * Shared contract for sources of module instances: lookup by class, removal and a text
 * description.
 */
package org.fenvara.module;

import java.util.List;

public interface ModuleLoader {
	<T> List<T> getModules(Class<T> moduleClass);

	boolean remove(Object moduleObject);

	String getInfo();
}
