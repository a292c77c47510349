/*
 * Stand-in for the outside library com.teacode (util): only the members this code calls.
 */
package com.teacode.util;

import java.util.HashMap;

/** Shares equal strings: string(s) gives the first instance seen that equals s. */
public class StringCompressor {
	private final HashMap<String, String> strings = new HashMap<String, String>();

	public String string(String s) {
		final String known = strings.putIfAbsent(s, s);
		return known == null ? s : known;
	}
}
