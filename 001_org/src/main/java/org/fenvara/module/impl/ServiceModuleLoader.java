/*
 * At construction, fills each declared module class with the providers that
 * java.util.ServiceLoader finds for it through the thread context class loader.
 */
package org.fenvara.module.impl;

import java.util.ServiceLoader;
import java.util.logging.Logger;

public class ServiceModuleLoader extends AbstractModuleLoader {
    private static final Logger logger
        = Logger.getLogger(ServiceModuleLoader.class.getName());


    public ServiceModuleLoader(Class[] moduleClasses) {
        super(moduleClasses);
        for (Class moduleClass : moduleClasses) {
            logger.info(moduleClass.getName());
            // Each class is looked up separately, so a provider listed for two classes gives two
            // distinct instances, one in each group.
            for (Object mod : ServiceLoader.load(moduleClass)) {
                logger.info(mod.getClass().getName());
                addModule(moduleClass, mod);
            }
        }
    }
}
