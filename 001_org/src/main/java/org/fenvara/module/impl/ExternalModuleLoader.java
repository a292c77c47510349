/*
 * Loads modules from the subdirectories of a base directory. Each subdirectory's module.properties
 * names entry-point classes. Each class is loaded from the jars in that subdirectory's lib folder
 * through its own class loader, created with a no-argument constructor, and registered under every
 * declared module class it is an instance of. All of this happens in the constructor, so the
 * contents are fixed once the loader is built. getInfo reports each module's directory through the
 * ModuleClassLoader that defined it.
 */
package org.fenvara.module.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExternalModuleLoader extends AbstractModuleLoader {
    private static final Logger logger
        = Logger.getLogger(ExternalModuleLoader.class.getName());

    public ExternalModuleLoader(final File baseDir, Class[] moduleClasses)
        throws MalformedURLException {
        super(moduleClasses);

        logger.info("baseDir=" + baseDir.getAbsoluteFile());
        // A missing base directory, or one that is not a directory, leaves every group empty
        // instead of failing.
        if (!baseDir.exists() || !baseDir.isDirectory()) {
            logger.warning("directory is not found or not directory");
            return;
        }

        File[] dirs = baseDir.listFiles();
        for (File dir : dirs) {
            // Plain files in the base directory are ignored; only subdirectories count as modules.
            if (!dir.isDirectory()) {
                continue;
            }
            logger.info("Found module: " + dir);
            loadFromDir(dir);
        }
    }

    /**
     * Class names come back in property order, and entry points load in that order.
     */
    void loadFromDir(File dir) throws MalformedURLException {
        List<String> classNames = analizeProperties(dir);
        for (String className : classNames) {
            logger.info("Java entry point:" + className);
            loadModule(dir, className, moduleClasses);
        }
    }

    private static List<String> analizeProperties(File moduleDir) {
        // A directory without this file yields no class names and loads nothing.
        File propFile = new File(moduleDir, "module.properties");
        if (propFile.exists() && propFile.isFile()) {
            Properties prop = new Properties();
            try {
                InputStream in = new FileInputStream(propFile);
                try {
                    prop.load(in);
                } finally {
                    in.close();
                }

                List<String> ret = new ArrayList<String>();
                // The plain java key, when present, always comes before any numbered key.
                String str = prop.getProperty("java");
                if (str != null) {
                    ret.add(str);
                }
                List<Integer> tempList = new ArrayList<Integer>();
                Map<Integer, String> tempMap = new HashMap<Integer, String>();

                final String PREFIX = "java.";
                for (Object o : prop.keySet()) {
                    String key = (String) o;
                    if (key.startsWith(PREFIX)) {
                        String num = key.substring(PREFIX.length());
                        try {
                            // Keys such as java.x, whose suffix is not an integer, are skipped.
                            // Numbers sort numerically, so java=A, java.10=C, java.2=B gives A, B,
                            // C.
                            Integer i = Integer.valueOf(num);
                            tempList.add(i);
                            tempMap.put(i, prop.getProperty(key));
                        } catch (Exception ex) {
                            // unknown format - skip
                        }
                    }
                }
                Collections.sort(tempList);
                for (Integer num : tempList) {
                    ret.add(tempMap.get(num));
                }

                return ret;
            } catch (Exception e) {
                // Any read or parse failure drops the whole directory with a warning.
                logger.log(Level.WARNING, "loading properties failed", e);
            }
        }

        return Collections.emptyList();
    }

    void loadModule(File moduleDir,
                    String className, Class[] moduleClasses) throws MalformedURLException {
        File libDir = new File(moduleDir, "lib");
        URL[] urls;
        if (libDir.exists() && libDir.isDirectory()) {
            List<URL> jarURLs = new ArrayList<URL>();
            // Only files ending in .jar, in any letter case, are added. Subdirectories of lib are
            // not searched.
            for (File jarFile : libDir.listFiles()) {
                if (!jarFile.isFile()
                    || !jarFile.getName().toLowerCase().endsWith(".jar")) {
                    continue;
                }
                logger.info("\tfound jar: " + jarFile);
                URL jarURL = jarFile.toURI().toURL();
                logger.info("\tURL: " + jarURL);
                jarURLs.add(jarURL);
            }
            urls = new URL[jarURLs.size()];
            jarURLs.toArray(urls);
        } else {
            // Without a lib folder the class loader has no URLs and finds classes only through its
            // parent.
            urls = new URL[0];
        }

        // A new loader is created for each entry point, even within one directory. Its parent is
        // this class's loader, so shared module types resolve to the same Class objects that
        // isInstance checks against.
        ModuleClassLoader loader = new ModuleClassLoader(urls, getClass().getClassLoader(), moduleDir);
        boolean added = false;
        try {
            @SuppressWarnings("unchecked")
            final Class cl = loader.loadClass(className);
            // newInstance needs an accessible no-argument constructor. Any failure is logged and
            // the module is skipped.
            added = addModule(moduleClasses, cl.newInstance());
        } catch (Exception e) {
            logger.log(Level.WARNING, "newInstance: ", e);
        } finally {
            // The loader stays open only when the instance was registered, because the instance's
            // classes keep coming from it. Otherwise it is closed, and errors on close are
            // ignored.
            if (!added) {
                try {
                    loader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The instance is registered under every module class it is an instance of. If none match, it
     * is dropped without a message and false is returned.
     */
    boolean addModule(Class[] moduleClasses, Object obj) {
        // added stays false when no class matches, and loadModule then closes the class loader.
        boolean added = false;
        for (Class cl : moduleClasses) {
            if (cl.isInstance(obj)) {
                logger.info(obj + " added as " + cl.getName());
                addModule(cl, obj);
                added = true;
            }
        }
        return added;
    }

    @Override
    protected String getAddModuleInfo(Object mod) {
        // Modules from the ordinary class path have a different loader and get no extra detail.
        ClassLoader cl = mod.getClass().getClassLoader();
        if (cl instanceof ModuleClassLoader) {
            ModuleClassLoader mcl = (ModuleClassLoader) cl;
            try {
                // If the canonical path cannot be resolved, the module gets no extra detail.
                return "Загружен из " + mcl.getBaseDir().getCanonicalPath();
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /**
     * Remembers the module directory it was created for, so getInfo can report where a module came
     * from.
     */
    static class ModuleClassLoader extends URLClassLoader {
        final File baseDir;

        public ModuleClassLoader(URL[] urls, ClassLoader parent, File baseDir) {
            super(urls, parent);
            this.baseDir = baseDir;
        }

        public File getBaseDir() {
            return baseDir;
        }
    }
}
