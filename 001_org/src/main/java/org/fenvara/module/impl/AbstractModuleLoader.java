/*
 * Keeps module instances grouped by the module classes fixed at construction. Subclasses fill the
 * groups through addModule. The loader answers lookups, removals and an XML description from these
 * groups.
 */
package org.fenvara.module.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.fenvara.module.ModuleLoader;

public abstract class AbstractModuleLoader implements ModuleLoader {
    /**
     * This array also sets the order of the groups in getInfo.
     */
    final Class[] moduleClasses;
    private final Map<Class, List<Object>> modules = new HashMap<Class, List<Object>>();

    AbstractModuleLoader(Class[] moduleClasses) {
        this.moduleClasses = moduleClasses;
        // Every declared class starts with an empty list, so getModules throws only for classes
        // that were never declared.
        for (Class moduleClass : moduleClasses) {
            modules.put(moduleClass, new ArrayList<Object>());
        }
    }

    /**
     * cl must be one of the declared module classes, because no list exists for any other key.
     */
    void addModule(Class cl, Object module) {
        List<Object> list = modules.get(cl);
        list.add(module);
    }

    @SuppressWarnings({"unchecked"})
    public <T> List<T> getModules(Class<T> moduleClass) {
        List<?> m = modules.get(moduleClass);
        if (m == null) {
            throw new RuntimeException("Unknown module class " + moduleClass);
        }
        // A new list is returned each time, so callers can change it without touching the stored
        // modules.
        List<T> ret = new ArrayList<T>();
        for (Object o : m) {
            ret.add(moduleClass.cast(o));
        }
        return ret;
    }

    public boolean remove(Object moduleObject) {
        boolean ret = false;
        // An object registered under several classes is removed from each group. List.remove drops
        // one occurrence per group, and the result is true if any group changed.
        for (List<Object> objects : modules.values()) {
            if (objects.remove(moduleObject)) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Hook that gives one line of extra detail per module. Returning null here means getInfo adds
     * no child node.
     */
    String getAddModuleInfo(Object mod) {
        return null;
    }

    private static Element createNode(String title) {
        Element node = new Element("node");
        node.setAttribute("title", title);
        return node;
    }

    public String getInfo() {
        // Builds a tree of node elements with title attributes: one node for the loader, one child
        // per declared class, one grandchild per module, and an extra detail node under a module
        // when the hook returns one.
        Element root = createNode("Загрузчик " + getClass().getName());
        for (Class moduleClass : moduleClasses) {
            List<Object> m = this.modules.get(moduleClass);
            Element modules = createNode("Модули класса " + moduleClass.getName());
            root.addContent(modules);
            if (!m.isEmpty()) {
                for (Object mod : m) {
                    Element mEl = createNode(mod.getClass().getName());
                    String addInfo = getAddModuleInfo(mod);
                    modules.addContent(mEl);
                    if (addInfo != null) {
                        mEl.addContent(createNode(addInfo));
                    }
                }
            }
        }
        return new XMLOutputter().outputString(root);
    }


}
