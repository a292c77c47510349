package org.telnerio.exchange;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the XML Schema datatypes to the box's types. Dates map to strings: their XSD text is not
 * the box's date form, and imported values keep their text.
 */
public class TypeMap {
	private static final String XSD = "http://www.w3.org/2001/XMLSchema#";
	private static final String BOX = "http://telnerio.org/#";
	private static final Map<String, String> types = new HashMap<>();

	static {
		String[][] pairs = {{"string", "string"}, {"normalizedString", "string"}, {"token", "string"},
				{"anyURI", "string"}, {"int", "int"}, {"short", "int"}, {"byte", "int"}, {"integer", "long"},
				{"long", "long"}, {"double", "double"}, {"float", "double"}, {"decimal", "double"},
				{"boolean", "boolean"}, {"date", "string"}, {"dateTime", "string"}};
		for (String[] pair : pairs) {
			types.put(XSD + pair[0], BOX + pair[1]);
		}
	}

	/** The box type of an XSD datatype full name; any other name is returned unchanged. */
	public static String type(String name) {
		return types.getOrDefault(name, name);
	}
}
