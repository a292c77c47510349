/*
 * Stand-in for the outside library com.teacode (util): only the members this code calls.
 */
package com.teacode.util;

public final class Base64 {
	private Base64() {}

	public static String encodeBytes(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}
}
