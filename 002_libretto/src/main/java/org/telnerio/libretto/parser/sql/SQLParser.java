package org.telnerio.libretto.parser.sql;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fenvara.model.OntClass;
import org.fenvara.model.OntObject;
import org.fenvara.model.Ontology;
import org.fenvara.model.TProperty;
import org.telnerio.box.box2model.BoxConnection;
import org.telnerio.box.exception.NotFoundException;
import org.telnerio.libretto.getchar.CharStream;

/**
 * Reads SQL text from a CharStream. A table is a class of the ontology and a column a t-property
 * of the same local name.
 * <ul>
 * <li>sql2path: SELECT (* | column, ...) FROM table [alias] [WHERE condition] becomes a Libretto
 * query over the ontology (prefix s). A condition compares columns and literals (= &lt;&gt; != &lt;
 * &gt; &lt;= &gt;=), tests IS [NOT] NULL, and joins them with AND, OR, NOT and parentheses.</li>
 * <li>sql2ontobox: CREATE TABLE makes the class and one t-property per column (at most one
 * value, typed from the SQL type); INSERT INTO makes an object of the class per row. A column
 * already known in the ontology keeps its property; one of another table loses its domain.</li>
 * </ul>
 */
public class SQLParser {

	private static final String TYPES = "http://telnerio.org/#";

	private final CharStream in;
	// the current token: a word, a number, a string value (quoted set) or a symbol; null at the end
	private String tok;
	private boolean quoted;
	// table -> its columns in order, from the CREATE TABLE statements read here
	private final Map<String, List<String>> columns = new HashMap<>();
	// inside an odd number of NOTs
	private boolean negated;

	public SQLParser(CharStream input) {
		in = input;
	}

	public void sql2path(Writer writer, String ontologyUri) {
		next();
		expect("SELECT");
		List<String> cols = new ArrayList<>();
		if (!accept("*")) {
			do cols.add(column()); while (accept(","));
		}
		expect("FROM");
		String table = name();
		accept("AS");
		if (tok != null && !quoted && isName() && !is("WHERE")) next(); // alias
		String where = accept("WHERE") ? or() : null;
		accept(";");
		if (tok != null)
			throw new RuntimeException("Unexpected " + tok);
		StringBuilder sb = new StringBuilder("prefix s \"" + ontologyUri + "\";\ns:" + table);
		if (where != null)
			sb.append('[').append(where).append(']');
		if (cols.size() == 1)
			sb.append("/s:").append(cols.get(0));
		else if (cols.size() > 1) {
			sb.append("/(");
			for (int i = 0; i < cols.size(); i++)
				sb.append(i > 0 ? ", s:" : "s:").append(cols.get(i));
			sb.append(')');
		}
		try {
			writer.write(sb.append(";\n").toString());
			writer.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void sql2ontobox(String ontologyUri, BoxConnection con) {
		Ontology ont;
		try {
			ont = con.getOntology(ontologyUri);
		} catch (NotFoundException e) {
			ont = con.createOntology(ontologyUri);
		}
		next();
		while (tok != null) {
			if (accept("CREATE"))
				createTable(ont);
			else if (accept("INSERT"))
				insert(ont);
			else
				throw new RuntimeException("CREATE TABLE or INSERT INTO expected, " + tok + " found");
			if (!accept(";") && tok != null)
				throw new RuntimeException("';' expected, " + tok + " found");
		}
	}

	private void createTable(Ontology ont) {
		expect("TABLE");
		String table = name();
		OntClass cls = ont.createOntClass(table);
		List<String> cols = new ArrayList<>();
		expect("(");
		do {
			if (is("PRIMARY") || is("FOREIGN") || is("UNIQUE") || is("CONSTRAINT") || is("CHECK")) {
				skipDefinition();
				continue;
			}
			String col = name();
			String type = name().toUpperCase();
			skipDefinition(); // size, NOT NULL, DEFAULT, ...
			TProperty prop = property(ont, col);
			if (prop == null)
				ont.createTProperty(col, cls, TYPES + type(type), null, 1);
			else if (!cls.equals(prop.getDomain()))
				prop.setDomain(null); // a column of several tables: no one class is its domain
			cols.add(col);
		} while (accept(","));
		expect(")");
		columns.put(table, cols);
	}

	private static TProperty property(Ontology ont, String col) {
		try {
			return ont.getTProperty(col);
		} catch (NotFoundException e) {
			return null;
		}
	}

	private static String type(String sql) {
		switch (sql) {
		case "INT": case "INTEGER": case "SMALLINT": case "TINYINT":
			return "int";
		case "BIGINT":
			return "long";
		case "FLOAT": case "DOUBLE": case "REAL": case "DECIMAL": case "NUMERIC":
			return "double";
		case "BOOLEAN": case "BOOL":
			return "boolean";
		default:
			return "string";
		}
	}

	// skips to the ',' or ')' that ends a column or constraint definition
	private void skipDefinition() {
		int depth = 0;
		while (tok != null && (depth > 0 || quoted || !tok.equals(",") && !tok.equals(")"))) {
			if (!quoted && tok.equals("(")) depth++;
			if (!quoted && tok.equals(")")) depth--;
			next();
		}
	}

	private void insert(Ontology ont) {
		expect("INTO");
		String table = name();
		OntClass cls = ont.getOntClass(table);
		List<String> cols = new ArrayList<>();
		if (accept("(")) {
			do cols.add(name()); while (accept(","));
			expect(")");
		} else if (columns.containsKey(table))
			cols = columns.get(table);
		else
			throw new RuntimeException("Column list needed for table " + table);
		List<TProperty> props = new ArrayList<>();
		for (String col : cols)
			props.add(ont.getTProperty(col));
		expect("VALUES");
		do {
			expect("(");
			OntObject obj = ont.createOntObject(cls);
			for (int i = 0; i < props.size(); i++) {
				if (i > 0) expect(",");
				String val = value();
				if (val != null)
					obj.addTPropertyString(props.get(i), val);
			}
			expect(")");
		} while (accept(","));
	}

	// a literal in INSERT: its text, or null for NULL
	private String value() {
		String val = tok;
		if (quoted)
			next();
		else if (accept("NULL"))
			return null;
		else if (accept("TRUE") || accept("FALSE"))
			return val.toLowerCase();
		else if (accept("-"))
			return "-" + number();
		else
			number();
		return val;
	}

	private String number() {
		if (tok == null || quoted || !Character.isDigit(tok.charAt(0)))
			throw new RuntimeException("Value expected, " + tok + " found");
		String n = tok;
		next();
		return n;
	}

	// condition = and (OR and)*; and = not (AND not)*; not = NOT not | '(' condition ')' | comparison
	private String or() {
		String s = and();
		while (accept("OR"))
			s += " or " + and();
		return s;
	}

	private String and() {
		String s = not();
		while (accept("AND"))
			s += " and " + not();
		return s;
	}

	private String not() {
		// Libretto's not binds tighter than a comparison, so its operand is parenthesized
		if (accept("NOT")) {
			negated = !negated;
			String s = "not (" + not() + ")";
			negated = !negated;
			return s;
		}
		if (accept("(")) {
			String s = or();
			expect(")");
			return "(" + s + ")";
		}
		String left = operand();
		if (accept("IS")) {
			boolean not = accept("NOT");
			expect("NULL");
			return not ? left : "not " + left;
		}
		String op = tok;
		if (quoted || !Arrays.asList("=", "<>", "!=", "<", ">", "<=", ">=").contains(op))
			throw new RuntimeException("Comparison expected, " + op + " found");
		next();
		op = op.equals("=") ? "==" : op.equals("<>") ? "!=" : op;
		String right = operand();
		String s = left + " " + op + " " + right;
		// As in SQL, a NULL column matches no comparison, nor its NOT: Libretto's != holds for a
		// property without value and the others fail, so where that differs the columns are tested
		if (negated != op.equals("!="))
			for (String col : new String[] {left, right})
				if (col.startsWith("s:"))
					s = negated ? "(not " + col + " or " + s + ")" : "(" + col + " and " + s + ")";
		return s;
	}

	// a column (s:name) or a literal
	private String operand() {
		String val = tok;
		if (accept("TRUE") || accept("FALSE")) // the values as INSERT stores them
			return '"' + val.toLowerCase() + '"';
		if (tok != null && !quoted && isName() && !is("NULL"))
			return "s:" + column();
		if (!quoted && accept("-"))
			return "-" + number();
		if (quoted) {
			String s = tok;
			next();
			return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("{", "\\{").replace("}", "\\}")
					.replace("\n", "\\n").replace("\r", "\\r") + '"';
		}
		return number();
	}

	// column or alias.column
	private String column() {
		String col = name();
		if (accept("."))
			col = name();
		return col;
	}

	private String name() {
		if (tok == null || quoted || !isName())
			throw new RuntimeException("Name expected, " + tok + " found");
		String name = tok;
		next();
		return name;
	}

	private boolean isName() {
		return Character.isLetter(tok.charAt(0)) || tok.charAt(0) == '_';
	}

	// is the current token this keyword or symbol
	private boolean is(String s) {
		return tok != null && !quoted && tok.equalsIgnoreCase(s);
	}

	private boolean accept(String s) {
		if (!is(s))
			return false;
		next();
		return true;
	}

	private void expect(String s) {
		if (!accept(s))
			throw new RuntimeException(s + " expected, " + tok + " found");
	}

	private void next() {
		while (!in.isEndOfStream() && Character.isWhitespace(in.ch))
			in.next();
		quoted = false;
		if (in.isEndOfStream()) {
			tok = null;
			return;
		}
		StringBuilder sb = new StringBuilder();
		char c = in.ch;
		if (Character.isLetterOrDigit(c) || c == '_') {
			while (Character.isLetterOrDigit(in.ch) || in.ch == '_' || in.ch == '.' && Character.isDigit(c)) {
				sb.append(in.ch);
				in.next();
			}
		} else if (c == '\'') {
			// '' inside a string is one quote
			quoted = true;
			while (true) {
				in.next();
				if (in.isEndOfStream())
					throw new RuntimeException("Unclosed string");
				if (in.ch == '\'') {
					in.next();
					if (in.ch != '\'')
						break;
				}
				sb.append(in.ch);
			}
		} else {
			sb.append(c);
			in.next();
			if ((c == '<' || c == '>' || c == '!') && in.ch == '=' || c == '<' && in.ch == '>') {
				sb.append(in.ch);
				in.next();
			}
		}
		tok = sb.toString();
	}
}
