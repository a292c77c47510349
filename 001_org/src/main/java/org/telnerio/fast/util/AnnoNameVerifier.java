/*
 * Maps annotation names to the names they should be stored under. getNewName first looks the name
 * up in a fixed table of replacements and logs a warning on a hit. Otherwise it keeps the name if
 * Storage.verifyAnnoName accepts it, and wraps it in a URL-encoded legacy name if not.
 */
package org.telnerio.fast.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.telnerio.fast.storage.Storage;

public class AnnoNameVerifier {
	private static final Logger logger = Logger.getLogger(AnnoNameVerifier.class.getName());
	/**
	 * Maps an old name to its replacement; several old names can share one target, as both mincard
	 * keys do.
	 */
	private static final Map<String, String> deprecated = new HashMap<>();
	static {
		deprecated.put("org.fenvara.fast.property.mincard", "http://telnerio.org/#mincard");
		deprecated.put("http://fenvara.org/model#mincard", "http://telnerio.org/#mincard");
		deprecated.put("org.fenvara.fast.property.maxcard", "http://telnerio.org/#maxcard");
		deprecated.put("http://fenvara.org/model#maxcard", "http://telnerio.org/#maxcard");
		deprecated.put("org.fenvara.model.Title", "http://fenvara.org/model#title");
		deprecated.put("org.fenvara.model.Comment", "http://fenvara.org/model#comment");
		deprecated.put("org.fenvara.model.Cascade", "http://fenvara.org/model#cascade");
		deprecated.put("com.teacode.meta2.client.control", "http://fenvara.org/meta2#control");
		deprecated.put("org.fenvara.client.control", "http://fenvara.org/meta2#control");
		deprecated.put("org.fenvara.client.node.mask", "http://fenvara.org/meta2#mask");
		deprecated.put("org.fenvara.view", "http://fenvara.org/meta2#view");
	}
	public static String getNewName(String name) {
		String n = deprecated.get(name);
		if (n != null) {
			logger.warning("Annotation " + name + " replaced with " + n);
			return n;
		}
		try {
			Storage.verifyAnnoName(name);
			return name;
		} catch (Exception e) {
			try {
				return "http://telnerio.org/#legacy-name-" +
						URLEncoder.encode(name, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				throw new IllegalStateException(e1);
			}
		}
	}
}
