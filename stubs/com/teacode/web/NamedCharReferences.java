/*
 * Stand-in for the outside library com.teacode (web): only the members this code calls.
 */
package com.teacode.web;

import java.util.HashMap;

/**
 * Resolves the common HTML named character references (Latin-1, typography, arrows). The five
 * XML ones (amp, lt, gt, quot, apos) and numeric references are left to HTMLHelper.unescape.
 */
public final class NamedCharReferences {
	private NamedCharReferences() {}

	private static final HashMap<String, Integer> NAMES = new HashMap<String, Integer>();
	static {
		// Code points 160 to 255, in order.
		final String[] latin1 = {
			"nbsp", "iexcl", "cent", "pound", "curren", "yen", "brvbar", "sect",
			"uml", "copy", "ordf", "laquo", "not", "shy", "reg", "macr",
			"deg", "plusmn", "sup2", "sup3", "acute", "micro", "para", "middot",
			"cedil", "sup1", "ordm", "raquo", "frac14", "frac12", "frac34", "iquest",
			"Agrave", "Aacute", "Acirc", "Atilde", "Auml", "Aring", "AElig", "Ccedil",
			"Egrave", "Eacute", "Ecirc", "Euml", "Igrave", "Iacute", "Icirc", "Iuml",
			"ETH", "Ntilde", "Ograve", "Oacute", "Ocirc", "Otilde", "Ouml", "times",
			"Oslash", "Ugrave", "Uacute", "Ucirc", "Uuml", "Yacute", "THORN", "szlig",
			"agrave", "aacute", "acirc", "atilde", "auml", "aring", "aelig", "ccedil",
			"egrave", "eacute", "ecirc", "euml", "igrave", "iacute", "icirc", "iuml",
			"eth", "ntilde", "ograve", "oacute", "ocirc", "otilde", "ouml", "divide",
			"oslash", "ugrave", "uacute", "ucirc", "uuml", "yacute", "thorn", "yuml",
		};
		for (int i = 0; i < latin1.length; i++) NAMES.put(latin1[i], 160 + i);
		final String[] other = {
			"OElig", "338", "oelig", "339", "Scaron", "352", "scaron", "353", "Yuml", "376", "fnof", "402",
			"circ", "710", "tilde", "732", "ensp", "8194", "emsp", "8195", "thinsp", "8201", "zwnj", "8204",
			"zwj", "8205", "lrm", "8206", "rlm", "8207", "ndash", "8211", "mdash", "8212", "lsquo", "8216",
			"rsquo", "8217", "sbquo", "8218", "ldquo", "8220", "rdquo", "8221", "bdquo", "8222", "dagger", "8224",
			"Dagger", "8225", "bull", "8226", "hellip", "8230", "permil", "8240", "prime", "8242", "Prime", "8243",
			"lsaquo", "8249", "rsaquo", "8250", "euro", "8364", "trade", "8482", "larr", "8592", "uarr", "8593",
			"rarr", "8594", "darr", "8595", "harr", "8596", "minus", "8722", "infin", "8734", "ne", "8800",
			"le", "8804", "ge", "8805",
		};
		for (int i = 0; i < other.length; i += 2) NAMES.put(other[i], Integer.valueOf(other[i + 1]));
	}

	/** s with each known &name; replaced by its character. */
	public static String process(String s) {
		final StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			final int semi = s.charAt(i) == '&' ? s.indexOf(';', i) : -1;
			final Integer c = semi > i + 1 ? NAMES.get(s.substring(i + 1, semi)) : null;
			if (c == null) {
				sb.append(s.charAt(i++));
			} else {
				sb.appendCodePoint(c);
				i = semi + 1;
			}
		}
		return sb.toString();
	}
}
