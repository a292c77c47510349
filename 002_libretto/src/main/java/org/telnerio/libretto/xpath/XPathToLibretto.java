package org.telnerio.libretto.xpath;

/**
 * Translates an XPath into the Libretto path that xpath/1 evaluates on an XML node. The path runs
 * over the XML ontology http://xml.telnerio.org/ with the prefix x, which the program must map
 * (require x "http://xml.telnerio.org/").
 * <p>
 * Understood: child steps (/), descendant steps (//), names, *, @name, @*, text(), and
 * predicates: a position [n], or a relative path such as @id, b or text(), alone or compared
 * with = or != to a quoted string or a number. The path starts at the context node; a leading '/'
 * starts there too, so an absolute path expects the document as the context. Attributes and
 * text() give their string values. A name prefix (ns:a) is dropped: names are compared by their
 * local part, as the XML import stores them.
 */
public class XPathToLibretto {

	// descendant-or-self: the node itself and every element below it
	private static final String DESCENDANTS = "(., x:content[x:Element]/x:ee())/";

	private final String xpath;
	private int pos;

	private XPathToLibretto(String xpath) {
		this.xpath = xpath;
	}

	public static String translate(String xpath) {
		XPathToLibretto t = new XPathToLibretto(xpath);
		String path = t.path();
		if (t.pos < xpath.length())
			throw t.error("unexpected '" + xpath.charAt(t.pos) + "'");
		return path;
	}

	// path = ['/' | '//'] step (('/' | '//') step)*
	private String path() {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		while (true) {
			if (eat("//"))
				sb.append(first ? "" : "/").append(DESCENDANTS);
			else if (eat("/")) {
				if (!first) sb.append('/');
			} else if (!first)
				return sb.toString();
			sb.append(step());
			first = false;
		}
	}

	// step = ('@' (name | '*') | '*' | 'text()' | name) predicate*
	private String step() {
		String step;
		if (eat("@"))
			step = eat("*") ? "x:attributes/x:value" : "x:attributes[x:name==" + quote(name()) + "]/x:value";
		else if (eat("*"))
			step = "x:content[x:Element]";
		else {
			String name = name();
			if (name.equals("text") && eat("(")) {
				expect(")");
				step = "x:content[x:Text]/x:text";
			} else
				step = "x:content[x:name==" + quote(name) + "]";
		}
		while (eat("[")) {
			skipSpaces();
			if (pos < xpath.length() && Character.isDigit(xpath.charAt(pos))) {
				// Libretto counts from 0 among the values of the parenthesized step
				int n = Integer.parseInt(number());
				if (n < 1)
					throw error("position " + n);
				step = "(" + step + ")[" + (n - 1) + "]";
			} else {
				String cond = path();
				// an element is compared by its text
				String text = cond.endsWith("x:value") || cond.endsWith("x:text") ? "" : "/x:tt()";
				if (eat("!="))
					cond += text + " != " + literal();
				else if (eat("="))
					cond += text + " == " + literal();
				step += "[" + cond + "]";
			}
			expect("]");
		}
		return step;
	}

	private String literal() {
		skipSpaces();
		if (pos < xpath.length() && (xpath.charAt(pos) == '\'' || xpath.charAt(pos) == '"')) {
			int end = xpath.indexOf(xpath.charAt(pos), pos + 1);
			if (end < 0)
				throw error("unclosed string");
			String s = xpath.substring(pos + 1, end);
			pos = end + 1;
			return quote(s);
		}
		return quote(number());
	}

	private String number() {
		int start = pos;
		while (pos < xpath.length() && (Character.isDigit(xpath.charAt(pos)) || xpath.charAt(pos) == '.'))
			pos++;
		if (start == pos)
			throw error("number or string expected");
		return xpath.substring(start, pos);
	}

	// an XML name; its prefix is dropped
	private String name() {
		skipSpaces();
		int start = pos;
		while (pos < xpath.length() && (Character.isLetterOrDigit(xpath.charAt(pos))
				|| "_-.:".indexOf(xpath.charAt(pos)) >= 0))
			pos++;
		if (start == pos)
			throw error("name expected");
		String name = xpath.substring(start, pos);
		return name.substring(name.lastIndexOf(':') + 1);
	}

	private boolean eat(String s) {
		skipSpaces();
		if (!xpath.startsWith(s, pos))
			return false;
		pos += s.length();
		return true;
	}

	private void expect(String s) {
		if (!eat(s))
			throw error("'" + s + "' expected");
	}

	private void skipSpaces() {
		while (pos < xpath.length() && Character.isWhitespace(xpath.charAt(pos)))
			pos++;
	}

	private RuntimeException error(String msg) {
		return new IllegalArgumentException("Invalid XPath \"" + xpath + "\" at " + pos + ": " + msg);
	}

	// a Libretto string literal
	private static String quote(String s) {
		return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("{", "\\{").replace("}", "\\}") + '"';
	}
}
