/*
 * Stand-in for the outside library com.teacode (code.java): only the members this code calls.
 */
package com.teacode.code.java;

public final class JavaString {
	private JavaString() {}

	/** The Java string literal, quotes included, that stands for s. */
	public static String javaString(String s) {
		final StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < ' ') sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
		}
		return sb.append('"').toString();
	}
}
