/*
 * Renders tokens as short text for debugging, printed to standard output. Static tables map enum
 * ordinals (token type, keyword, delimiter, property operator, operation) to labels, and showToken
 * joins the type's label and a value-dependent part with a dot. The public tokenize pulls tokens
 * from the Tokens given to the constructor and prints each one until an EOF delimiter. The private
 * tokenize walks a parsed Sequence tree instead, picking separators from the parent token's type
 * and bracketing nested sequences.
 */
package org.telnerio.libretto.parser;

public class Display {

	private final Tokens tokens;
	/**
	 * Each table is indexed by an enum ordinal, so an enum with more constants than the array
	 * length would throw while the class initialises; entries never set stay null.
	 */
	private static final String[] tokshow = new String[100];
	private static final String[] keyshow = new String[50];
	private static final String[] delimshow = new String[50];
	private static final String[] poshow = new String[10];
	/**
	 * Unlike the other tables this one is package-private, so it can be read from elsewhere in the
	 * package.
	 */
	static final String[] opshow = new String[20];
	static {
		tokshow[TokenType.KEYWORD.ordinal()] = "kw";
		tokshow[TokenType.QNAME.ordinal()] = "qn";
		tokshow[TokenType.PROP_NAME.ordinal()] = "pn";
		tokshow[TokenType.OBJ_NAME.ordinal()] = "in";
		tokshow[TokenType.CLASS_NAME.ordinal()] = "cn";
		tokshow[TokenType.ONTO_NAME.ordinal()] = "";
		tokshow[TokenType.DATATYPE_NAME.ordinal()] = "dn";
		tokshow[TokenType.VAR_REF.ordinal()] = "";
		tokshow[TokenType.DOT.ordinal()] = "dt";
		tokshow[TokenType.SLASH.ordinal()] = "sl";
		tokshow[TokenType.OPER.ordinal()] = "";
		tokshow[TokenType.PROP_OPERATOR.ordinal()] = "po";
		tokshow[TokenType.ASTERISK.ordinal()] = "";
		tokshow[TokenType.FUNCTOR.ordinal()] = "";
		tokshow[TokenType.FORALL_QUANT.ordinal()] = "";
		tokshow[TokenType.QUESTION.ordinal()] = "qt";
		tokshow[TokenType.DELIM.ordinal()] = "dl";
		tokshow[TokenType.COMMENT.ordinal()] = "cm";
		tokshow[TokenType.EDITED_PROP_NAME.ordinal()] = "ed";
		tokshow[TokenType.INVERSE_OPROP_NAME.ordinal()] = "~";
		tokshow[TokenType.SORTER.ordinal()] = "sr";
		tokshow[TokenType.PROGRAM.ordinal()] = "\nprog";
		tokshow[TokenType.QUERY_INSTR.ordinal()] = "\nquery";
		tokshow[TokenType.DECLARE_INSTR.ordinal()] = "\ndecl";
		tokshow[TokenType.ONT_MODIFY_INSTR.ordinal()] = "\nont";
		tokshow[TokenType.CLS_MODIFY_INSTR.ordinal()] = "\nclass";
		tokshow[TokenType.ASSIGN_INSTR.ordinal()] = "\nassignVar";
		tokshow[TokenType.PATH_EXP.ordinal()] = "path";
		tokshow[TokenType.TERM_EXP.ordinal()] = "term";
		tokshow[TokenType.SET_EXP.ordinal()] = "set";
		tokshow[TokenType.OPROP_UPDATER.ordinal()] = "oup";
		tokshow[TokenType.TPROP_UPDATER.ordinal()] = "tup";
		tokshow[TokenType.PROPERTY_COMMAND.ordinal()] = "";
		tokshow[TokenType.SET_FIELD.ordinal()] = "^";
		tokshow[TokenType.GET_FIELD.ordinal()] = "^^";
		tokshow[TokenType.FUN_CALL.ordinal()] = "";
		tokshow[TokenType.IF_EXP.ordinal()] = "if";
		tokshow[TokenType.PREDICATE.ordinal()] = "pred";
		
		
		keyshow[KeyWord.CREATE.ordinal()] = "create";
		keyshow[KeyWord.CREATE_OR_UPDATE.ordinal()] = "create-or-update";
		keyshow[KeyWord.UPDATE.ordinal()] = "update";
		keyshow[KeyWord.QUERY.ordinal()] = "query";
		keyshow[KeyWord.FUNCTION.ordinal()] = "def";
		keyshow[KeyWord.GENERATOR.ordinal()] = "gen";
		keyshow[KeyWord.IF.ordinal()] = "if";
		keyshow[KeyWord.ONTOLOGY.ordinal()] = "on";
		keyshow[KeyWord.CLASS.ordinal()] = "cl";
		keyshow[KeyWord.REQUIRE.ordinal()] = "rq";
		
		
		delimshow[Delimiter.OPEN_PARENTH.ordinal()] = "(";
		delimshow[Delimiter.CLOSE_PARENTH.ordinal()] = ")";
		delimshow[Delimiter.OPEN_BRACKET.ordinal()] = "[";
		delimshow[Delimiter.CLOSE_BRACKET.ordinal()] = "]";
		delimshow[Delimiter.LANGLE.ordinal()] = "'<'";
		delimshow[Delimiter.RANGLE.ordinal()] = "'>'";
		delimshow[Delimiter.OPEN_CURLY.ordinal()] = "{";
		delimshow[Delimiter.CLOSE_CURLY.ordinal()] = "}";
		delimshow[Delimiter.COMMA.ordinal()] = ",";
		delimshow[Delimiter.SEMICOLON.ordinal()] = ";";
		delimshow[Delimiter.EOF.ordinal()] = "<eof>";
		
		poshow[Operator.ASSIGN.ordinal()] = ":=";
		poshow[Operator.INSERT_BEFORE.ordinal()] = ".=";
		poshow[Operator.INSERT_AFTER.ordinal()] = "+=";
		poshow[Operator.DELETE_VALUE.ordinal()] = "--";
		
		opshow[Operation.PLUS.ordinal()] = "+";
		opshow[Operation.MINUS.ordinal()] = "-";
		opshow[Operation.MULT.ordinal()] = "*";
		opshow[Operation.DIV.ordinal()] = "div";
		opshow[Operation.MOD.ordinal()] = "mod";
		opshow[Operation.EQ.ordinal()] = "=";
		opshow[Operation.NEQ.ordinal()] = "!=";
		opshow[Operation.LT.ordinal()] = "<";
		opshow[Operation.GT.ordinal()] = ">";
		opshow[Operation.LEQ.ordinal()] = "<=";
		opshow[Operation.GEQ.ordinal()] = ">=";
		opshow[Operation.AND.ordinal()] = "and";
		opshow[Operation.OR.ordinal()] = "or";
		opshow[Operation.NOT.ordinal()] = "not";
		opshow[Operation.FIELD.ordinal()] = "^";
		opshow[Operation.EVAL.ordinal()] = "^^";
		opshow[Operation.INVERSE.ordinal()] = "~";
		opshow[Operation.UMINUS.ordinal()] = "/-/";

	}
	Display(Tokens tok) {
		tokens = tok;
	}
	
	/**
	 * Builds "label.part", where the label comes from tokshow by type and the part from the
	 * token's value, name, prefix or obj. For example, a CLASS_NAME with prefix a and name Person
	 * gives "cn.@a:Person", and a VAR_REF named x with value 2 gives ".$x[2]", since its label is
	 * empty.
	 */
	private static String showToken(Token tk) {
		
		String res;
		switch (tk.type) {
		case KEYWORD:
			res = keyshow[tk.value];
			break;
		case BASIC_TYPE:
			// String literals are wrapped in quotes so that the text "5" and the number 5 print
			// differently.
			res = String.valueOf(tk.obj.toString());
			if (tk.obj instanceof String)
				res = '"' + res + '"';
			break;
		case PROP_NAME:
			res = showName(tk);
			break;
		case EDITED_PROP_NAME:
			res = showName(tk);
			break;
		case OBJ_NAME:
			res = '&' + showName(tk);
			break;
		case CLASS_NAME:
			res = '@' + showName(tk);
			break;
		case ONTO_NAME:
			res = ':' + tk.name;
			break;
		case VAR_REF:
			res = '$' + tk.name + '[' + tk.value + ']';
			break;
		case DOT:
			res = ".";
			break;
		case SLASH:
			res = "/";
			break;
		case OPER:
			res = opshow[tk.value];
			break;
		case PROP_OPERATOR:
			res = poshow[tk.value];
			break;
		case ASTERISK:
			// The value holds an Asterisk ordinal: AST_NS prints prefix:name, AST_ALL prints
			// "*:*", and any other value prints "*".
			if (tk.value == Asterisk.AST_NS.ordinal())
				res = showName(tk);
			else if (tk.value == Asterisk.AST_ALL.ordinal())
				res = "*:*";
			else
				res = "*";
			break;
		case FUNCTOR:
			// Prints name, value and an opening parenthesis, so name f with value 2 gives "f/2(".
			res = tk.name + '/' + tk.value + '(';
			break;
		case FORALL_QUANT:
			// A value of 1 prints "!", and every other value prints "!!".
			if (tk.value == 1)
				res = "!";
			else
				res = "!!";
			break;
		case QUESTION:
			res = "?";
			break;
		case DELIM:
			res = delimshow[tk.value];
			break;
		case COMMENT:
			res = '#' + tk.name;
			break;
		case PATH_EXP:
			res = "";
			break;
		case TERM_EXP:
			res = "";
			break;
		case SET_EXP:
			res = "";
			break;
		case ASSIGN_INSTR:
			res = "";
			break;
		case QUERY_INSTR:
			res = "";
			break;
		case DECLARE_INSTR:
			res = "";
			break;
		case ONT_MODIFY_INSTR:
			// Here the value holds a KeyWord ordinal, which showUpdater turns into a short code.
			res = showUpdater(tk.value);
			break;
		case CLS_MODIFY_INSTR:
			res = showUpdater(tk.value);
			break;
		case TPROP_UPDATER:
			res = "";
			break;
		case OPROP_UPDATER:
			res = "";
			break;
		case PROGRAM:
			res = "";
			break;
		case PROPERTY_COMMAND:
			// Shares the poshow table with PROP_OPERATOR, so its value is an Operator ordinal.
			res = poshow[tk.value];
			break;
		case FUN_CALL:
			res = tk.name + '/' + tk.value + '(';
			break;
		case SET_FIELD:
		case GET_FIELD:
			res = tk.name;
			break;
		case IF_EXP:
			res = "";
			break;
		case PREDICATE:
		case SORTER:
			res = "";
			break;
		case INVERSE_OPROP_NAME:
			res = tk.name;
			break;
		default:
			// Any type without a case prints "err" followed by the type's name.
			res = "err " + tk.type;
		}
		// A type whose tokshow entry was never set, BASIC_TYPE for one, gets the text "null" as
		// its label.
		return tokshow[tk.type.ordinal()] + '.' + res;
	}
	
	/**
	 * UPDATE gives "up" and CREATE gives "cr"; any other value, CREATE_OR_UPDATE included, gives
	 * "cu".
	 */
	private static String showUpdater(int val) {
		if (val == KeyWord.UPDATE.ordinal())
			return "up";
		else if (val == KeyWord.CREATE.ordinal())
			return "cr";
		else
			return "cu";
	}
	
	/**
	 * With prefix a and name age the result is "a:age"; without a prefix it is just "age".
	 */
	private static String showName(Token tk) {
		String res;
		if (tk.prefix != null)
			res = tk.prefix + ':';
		else
			res = "";
		res += tk.name;
		return res;
	}
	/**
	 * Prints a Sequence's tokens in order, recursing into each token's own sub-sequence inside
	 * square brackets. The separator is " / " under a path expression, a space under a term and ",
	 * " otherwise. seq.parent is read only from the second token on, so a one-token sequence may
	 * have no parent.
	 */
	private static void tokenize(Sequence seq) {
		int i = 0;
		for (Token tk : seq.sequence) {
			if (i > 0)
				if (seq.parent.type == TokenType.PATH_EXP)
					System.out.print(" / ");
				else if (seq.parent.type == TokenType.TERM_EXP)
					System.out.print(" ");
				else
					System.out.print(", ");
			
			// i counts tokens already printed, so a separator goes only before the second and
			// later ones.
			i++;
			// A null slot in the sequence prints "null " instead of failing.
			if (tk == null)
				System.out.print("null ");
			else {
				System.out.print(showToken(tk));
				if (tk.seq != null) {
					System.out.print('[');
					tokenize(tk.getSeq());
					System.out.print(']');
				}
			}
		}
	}
	
	/**
	 * просто токенизация
	 */
	public void tokenize() {
		
		// The do-while always prints at least one token. It stops only on a DELIM whose value is
		// the EOF ordinal, so the EOF token is printed too, as "dl.<eof>", and the loop relies on
		// Tokens eventually returning it.
		Token tk;
		do {
			tk = tokens.nextToken();
			System.out.print((showToken(tk)) + ' ');
		} while (tk.type != TokenType.DELIM || tk.value != Delimiter.EOF.ordinal());
		
	}
}
