/*
 * Tests whether a value conforms to a datatype. The value is unwrapped from any container, the
 * datatype's full name is looked up by id, and its local part after the base prefix selects the
 * test.
 */
package org.telnerio.libretto.datatype;

import java.util.Date;
import java.util.TimeZone;

import org.telnerio.box.BoxWorker;
import org.telnerio.libretto.LocalContext;
import org.telnerio.libretto.ObjectContainer;
import org.telnerio.libretto.adapter.ClassId;
import org.telnerio.libretto.adapter.FunctionId;
import org.telnerio.libretto.adapter.OPropertyId;
import org.telnerio.libretto.adapter.ObjectId;
import org.telnerio.libretto.adapter.OntologyId;
import org.telnerio.libretto.adapter.TPropertyId;
import org.telnerio.libretto.adapter.TypeId;
import org.telnerio.libretto.parser.Token;

/**
 * Data values against the datatypes of the base ontology http://telnerio.org/.
 */
public class DValue {

	private static final String BASE = "http://telnerio.org/#";

	/**
	 * Does the value conform to the datatype? False for an unknown (null) datatype. Another
	 * datatype takes any value but an object.
	 */
	public static boolean checkValue(BoxWorker worker, Object value, Integer datatypeId) {
		// An unknown datatype accepts nothing, not even null.
		if (datatypeId == null) {
			return false;
		}
		Object v = ObjectContainer.getObject(value);
		String type = worker.name(datatypeId);
		// A name outside the base prefix maps to "", so it reaches the default case and accepts
		// any value that is not an object.
		switch (type.startsWith(BASE) ? type.substring(BASE.length()) : "") {
		case "int":
			return v instanceof Integer;
		case "long":
			// An Integer also passes as a long, so int values widen.
			return v instanceof Long || v instanceof Integer;
		case "double":
			return v instanceof Number;
		case "string":
			return v instanceof String;
		case "boolean":
			// Only the exact lowercase strings "true" and "false" pass, because equals is
			// case-sensitive.
			return v instanceof Bool || v instanceof Boolean || "true".equals(v) || "false".equals(v);
		case "date":
			// A date string passes when getNormalizedDate, reading it in UTC, returns non-null.
			return v instanceof Date || v instanceof String
				&& LocalContext.getNormalizedDate((String) v, TimeZone.getTimeZone("UTC"), new String[1]) != null;
		case "ontology":
			return v instanceof OntologyId;
		case "tproperty":
			return v instanceof TPropertyId;
		case "oproperty":
			return v instanceof OPropertyId;
		case "class":
			return v instanceof ClassId;
		case "type":
			return v instanceof TypeId;
		case "function":
			return v instanceof FunctionId || v instanceof Token;
		case "expr":
			return v instanceof Token;
		default:
			return !(v instanceof ObjectId);
		}
	}
}
