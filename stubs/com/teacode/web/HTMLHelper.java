/*
 * Stand-in for the outside library com.teacode (web): only the members this code calls.
 */
package com.teacode.web;

public final class HTMLHelper {
	private HTMLHelper() {}

	/** Escapes & < > " and ' (for attribute values). */
	public static String escape(String s) {
		return replace(s, true);
	}

	/** Escapes & < and > (for text). */
	public static String escapeLight(String s) {
		return replace(s, false);
	}

	private static String replace(String s, boolean quotes) {
		final StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append(quotes ? "&quot;" : "\""); break;
			case '\'': sb.append(quotes ? "&#39;" : "'"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Decodes numeric references (&#NN; and &#xHH;) and &amp; &lt; &gt; &quot; &apos;, in one
	 * pass; other references stay as they are.
	 */
	public static String unescape(String s) {
		final StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			final int semi = s.charAt(i) == '&' ? s.indexOf(';', i) : -1;
			final String ref = semi > i + 1 ? s.substring(i + 1, semi) : null;
			final int c = ref == null ? -1 : decode(ref);
			if (c < 0) {
				sb.append(s.charAt(i++));
			} else {
				sb.appendCodePoint(c);
				i = semi + 1;
			}
		}
		return sb.toString();
	}

	/** The code point of a reference's name, or -1. */
	private static int decode(String ref) {
		switch (ref) {
		case "amp": return '&';
		case "lt": return '<';
		case "gt": return '>';
		case "quot": return '"';
		case "apos": return '\'';
		}
		if (ref.charAt(0) != '#' || ref.length() < 2) return -1;
		try {
			final boolean hex = ref.charAt(1) == 'x' || ref.charAt(1) == 'X';
			final int c = Integer.parseInt(ref.substring(hex ? 2 : 1), hex ? 16 : 10);
			return Character.isValidCodePoint(c) ? c : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
