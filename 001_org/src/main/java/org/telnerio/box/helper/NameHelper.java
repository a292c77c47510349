package org.telnerio.box.helper;

import java.util.HashMap;
import java.util.Map;

import org.telnerio.box.BoxWorker;

/**
 * Full names are "ontology-uri#local".
 */
public class NameHelper {

	/** Splits at the first '#'; null if there is none. */
	public static SplittedName splitName(String name) {
		int i = name.indexOf('#');
		if (i < 0) return null;
		return new SplittedName(name.substring(0, i), name.substring(i + 1));
	}

	/**
	 * New prefixes for the ontologies of the box that the mapping (prefix to URI) lacks. A prefix
	 * is made of the last word of the URI, numbered if it is taken.
	 */
	public static Map<String, String> generatePrefixes(BoxWorker worker, Map<String, String> existing) {
		Map<String, String> ret = new HashMap<String, String>();
		for (int ont : worker.ontologies()) {
			String uri = worker.name(ont);
			if (existing.containsValue(uri)) continue;
			String base = uri.replaceAll("[^A-Za-z0-9]+$", "").replaceAll("^.*[^A-Za-z0-9]", "").toLowerCase();
			if (base.isEmpty() || !Character.isLetter(base.charAt(0))) base = "ns" + base;
			String prefix = base;
			for (int i = 1; existing.containsKey(prefix) || ret.containsKey(prefix); i++)
				prefix = base + i;
			ret.put(prefix, uri);
		}
		return ret;
	}
}
