package org.telnerio.libretto.parser;

import java.util.ArrayList;

import org.telnerio.libretto.T;
import org.telnerio.libretto.collection.OntCollection;
import org.telnerio.libretto.getchar.CharStream;
import org.telnerio.libretto.helper.Helper;
import org.telnerio.libretto.metalang.EmbeddedLanguage;

public class Token {

	public static final int KEY_PROPERTY = 115; // "@"
	TokenType type;
	int value;
	String name; 
	String prefix;
	String uri;
	String position;
	Object obj;
	Object info;
	int prior;
	int number;
	Sequence seq;


	private int checkbox = 0;

	/**
	 * COLLECTION_WISE (3) contains the ELEMENT_WISE bit (1), so a collection-wise token also
	 * carries the element-wise bit. Flags are only ever ORed in and never cleared. The shifted
	 * flags below are 4, 8 and 16, which stay clear of the low two bits.
	 */
	private static final int COLLECTION_WISE = 3;
	private static final int ELEMENT_WISE = 1;
	private static int EDITED_PROP_IS_RIGHTMOST = 4;
	private static int TEMPORARY_OBJECT = (EDITED_PROP_IS_RIGHTMOST<<1);
	private static int EDITED_PROP_IN_OBJ_CREATOR = (TEMPORARY_OBJECT<<1);

	public Token(TokenType tt, int v, CharStream in) {
		this.type = tt;
		this.value = v;
		seq = null;
		// With no stream, the position is the empty string rather than null.
		if(in != null) {
			this.position = in.getPosition();
		} else {
			this.position = "";
		}
	}
	
	public Token(TokenType tt, String n, CharStream in) {
		this.type = tt;
		this.name = n;
		if(in != null) {
			this.position = in.getPosition();
		} else {
			this.position = "";
		}
	}

	public Token(TokenType tt, int v, Object o, CharStream in) {
		this.type = tt;
		this.value = v;
		obj = o;
		seq = null;
		if(in != null) {
			this.position = in.getPosition();
		} else {
			this.position = "";
		}
	}
	
	public Token(TokenType tt, String pr, String nm, CharStream in) {
		this.type = tt;
		this.prefix = pr;
		this.name = nm;
		seq = null;
		if(in != null) {
			this.position = in.getPosition();
		} else {
			this.position = "";
		}
	}

	public Token(TokenType tt, int val, String pr, String nm, Object o, CharStream in) {
		this.type = tt;
		this.value = val;
		this.prefix = pr;
		this.name = nm;
		this.obj = o;
		seq = null;
		if(in != null) {
			this.position = in.getPosition();
		} else {
			this.position = "";
		}
	}


	/**
	 * Creates the child sequence on first use, with this token as parent. getNewSeq instead always
	 * replaces it and drops existing children.
	 */
	public Sequence getSeq() {
		if (seq == null)
			seq = new Sequence(this, (short)1);
		return seq;
	}

	public void setSeq(Sequence s) {
		this.seq = s;
	}

	public void setType(TokenType tt) {
		type = tt;
	}

	public void setValue(int v) {
		value = v;
	}

	public void setUri(String u) {
		uri = u;
	}

	public String getUri() {
		return uri;
	}
	
	public Token getSub() {
		if(seq == null) return null;
		if(seq.size() == 0) return null;
		return seq.get(0);
	}

	public Token getSub(int i) {
		if(seq == null) return null;
		// An index past the end gives null rather than throwing.
		if(seq.size() <= i) return null;
		return seq.get(i);
	}


	public Sequence getNewSeq() {
		seq = new Sequence(this, (short)1);
		return seq;
	}

	/**
	 *  Checks whether token is "update" keyword.
	 *  
	 * @return true if token is "update" keyword
	 */
	public boolean isUpdateKw() {
		if(type != TokenType.KEYWORD) return false;
		// For keyword tokens, value must be a valid KeyWord ordinal, or the array lookup throws.
		KeyWord v = KeyWord.values()[value];
		if(v == KeyWord.UPDATE) return true;
		return false;
	}

	/**
	 *  Checks whether token is "query" keyword.
	 *  
	 * @return true if token is "query" keyword
	 */
	public boolean isQueryKw() {
		return type == TokenType.KEYWORD && value == KeyWord.QUERY.ordinal();	
	}

	/**
	 *  Checks whether token is "function" or "generator" keyword.
	 *  
	 * @return true if token is "function" or "generator" keyword
	 */
	public boolean isFunctionDeclarationKw() {
		return type == TokenType.KEYWORD && (value == KeyWord.FUNCTION.ordinal() || 
						value == KeyWord.GENERATOR.ordinal());	
	}

	/**
	 *  Checks whether token is "if" keyword.
	 *  
	 * @return true if token is "if" keyword
	 */
	public boolean isIfKw() {
		return type == TokenType.KEYWORD && value == KeyWord.IF.ordinal();	
	}

	/**
	 *  Checks whether token is "else" keyword.
	 *  
	 * @return true if token is "else" keyword
	 */
	public boolean isElseKw() {
		return type == TokenType.KEYWORD && value == KeyWord.ELSE.ordinal();	
	}

	/**
	 *  Checks whether token is "for" keyword.
	 *  
	 * @return true if token is "for" keyword
	 */
	public boolean isForKw() {
		return type == TokenType.KEYWORD && value == KeyWord.FOR.ordinal();	
	}

	/**
	 *  Checks whether token is "in" operation.
	 *  
	 * @return true if token is "in" operation
	 */
	public boolean isInOp() {
		return type == TokenType.OPER && value == Operation.IN.ordinal();	
	}

	/**
	 *  Checks whether token is the given keyword.
	 *  
	 * @param kw the keyword
	 * @return true if token is the given keyword
	 */
	public boolean isKw(KeyWord kw) {
		return type == TokenType.KEYWORD && value == kw.ordinal();	
	}

	/**
	 *  Checks whether token is "end-of-file" delimeter.
	 *  
	 * @return true if token is "end-of-file" delimeter
	 */
	public boolean isEOF() {
		return type == TokenType.DELIM && value == Delimiter.EOF.ordinal();
	}

	/**
	 *  Checks whether token is delimeter given by its character.
	 *  
	 * @param d the delimeter character
	 * @return true if token is the given delimeter
	 */
	public boolean isDelim(char d) {
		if(type != TokenType.DELIM) return false;
		switch(d) {
		case '(':
			return value == Delimiter.OPEN_PARENTH.ordinal();
			
		case ')':
			return value == Delimiter.CLOSE_PARENTH.ordinal();
			
		case '{':
			return value == Delimiter.OPEN_CURLY.ordinal();
			
		case '}':
			return value == Delimiter.CLOSE_CURLY.ordinal();
			
		case '[':
			return value == Delimiter.OPEN_BRACKET.ordinal();
		
		case ']':
			return value == Delimiter.CLOSE_BRACKET.ordinal();

		case ',':
			return value == Delimiter.COMMA.ordinal();

		case ';':
			return value == Delimiter.SEMICOLON.ordinal();
		
		case '<':
			return value == Delimiter.LANGLE.ordinal();
			
		case '>':
			return value == Delimiter.RANGLE.ordinal();
			
	
		default:
			return false;
		}
	}

	/**
	 *  Checks whether token is closing delimiter like ")", "}", "]", ";", ","
	 *  
	 * @return true if token is closing delimeter
	 */
	public boolean isClosingDelim() {
		// Comma, semicolon and ">" count as closing delimiters, besides the closing brackets.
		return type == TokenType.DELIM && 
			(value == Delimiter.CLOSE_PARENTH.ordinal() ||
			 value == Delimiter.CLOSE_CURLY.ordinal() ||
			 value == Delimiter.CLOSE_BRACKET.ordinal() ||

			 value == Delimiter.COMMA.ordinal() ||
			 value == Delimiter.SEMICOLON.ordinal() ||
			 
			 value == Delimiter.RANGLE.ordinal());
	}

	/**
	 *  Checks if token is slash, i.e., '/' character.
	 * @return true if token is slash
	 */
	public boolean isSlash() {
		return type == TokenType.SLASH;	
	}

	/**
	 *  Checks if token is double slash (dslash), i.e., "//" string.
	 * @return true if token is dslash
	 */
	public boolean isDSlash() {
		return type == TokenType.DSLASH;	
	}

	/**
	 *  Checks if token is the opening part of a string segment.
	 * @return true if token is opening part of a string segment
	 */
	public boolean isOpenStringSegment() {
		return type == TokenType.STRING_SEGMENT && value == 0;	
	}

	/**
	 *  Checks if token is assignment, i.e, ":=".
	 * @return true if token is assignment
	 */
	public boolean isAssignment() {
		return type == TokenType.PROP_OPERATOR && value == Operator.ASSIGN.ordinal();
	}

	/**
	 *  Checks if token represents a value, i.e, it may be a constant, variable, basic type value, etc.
	 * @return true if token represents a value
	 */
	public boolean isValue() {
		switch(this.type) {
			case BASIC_TYPE: case ENTITY_TYPE: case LIB_TYPE: case QNAME: case OBJ_NAME: case VAR_REF: case QUESTION:
			case DOT: case DDOT: case PROP_NAME: case PATH_EXP: case QUOTED_EXP: case ASTERISK: case SET_EXP:
			case ASSIGN_INSTR: case CLASS_NAME: case GET_FIELD: case FUN_CALL: case YIELD:
			case MAP_OBJECT_CREATOR:
			case MAP:
			case IF_EXP: case FOR_EXP: case STRING_SEGMENT: case EMBEDDED_LANG:
			case OBJ_MODIFIER: case INDX: case ANONYM_FUN: case BREAK: case RETURN: case SWITCH: case DECLARE_INSTR:
				return true;
		default:
			return false;
		}	
	}

	/**
	 *  Checks if token is atomic.
	 * @return true if token is atomic
	 */
	public boolean isAtomic() {
		switch(this.type) {
			case BASIC_TYPE: case ENTITY_TYPE: case LIB_TYPE: case QNAME: case OBJ_NAME: case VAR_REF: case QUESTION:
				case DOT: case DDOT: case PROP_NAME: case ASTERISK: case STRING_SEGMENT:
					return true;
			default:
				return false;
			}
		}
	
	/**
	 *  Checks if token is infix operation, i.e, it may occur between two arguments like
	 * "+", "*".
	 * @return true if token is operation
	 */
	public boolean isInfixOp() {
		return type == TokenType.OPER && (
				value == Operation.PLUS.ordinal() ||
				value == Operation.PPLUS.ordinal() ||
				value == Operation.MINUS.ordinal() ||
				value == Operation.MULT.ordinal() ||
				value == Operation.DIV.ordinal() ||
				value == Operation.MOD.ordinal() ||

				value == Operation.GEQ.ordinal() ||
				value == Operation.GT.ordinal() ||
				value == Operation.LEQ.ordinal() ||
				value == Operation.LT.ordinal() ||
				value == Operation.NEQ.ordinal() ||
				value == Operation.EQ.ordinal() ||
				
				value == Operation.AND.ordinal() ||
				value == Operation.OR.ordinal() ||
				value == Operation.IN.ordinal()
				
				);
	}

	/**
	 *  Checks if token is prefix operation, i.e, it may occur before an argument, like
	 * "!", "-".
	 * @return true if token is prefix operation
	 */
	public boolean isPrefixOp() {
		return type == TokenType.OPER && (
				value == Operation.NOT.ordinal() ||
				value == Operation.UMINUS.ordinal() ||
				value == Operation.EVAL.ordinal());
	}

	/**
	 *  Checks if token is a property name without a prefix.
	 * @return true if token is an unqualified property name
	 */
	public boolean isUnQName() {
		return type == TokenType.PROP_NAME && prefix == null;
	}

	/**
	 *   It returns true if element is a comment.
	 * 
	 * @return true if element is a comment
	 */
	public boolean isComment() {
		return type == TokenType.COMMENT;	
	}

	/**
	 * It returns true if element is a variable.
	 * 
	 * @return true if element is a variable
	 */
	public boolean isVar() {
		return type == TokenType.VAR_REF;
	}

	public boolean isWord(String word) {
		// Only an unprefixed name of one of the three name types matches, and the comparison is
		// case-sensitive. word must not be null.
		return (type == TokenType.PROP_NAME || type == TokenType.CLASS_NAME || type == TokenType.ENTITY_TYPE) && word.equals(name) && prefix == null;
	}

///////////////////////////////  property getters  ////////////////////////////

	public final TokenType getType() {
		return type;
	}
	public final int getValue() {
		return value;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String n) {
		name = n;
	}

	public final String getPrefix() {
		return prefix;
	}

	public final void setPrefix(String p) {
		prefix = p;
	}

	public final Object getObj() {
		return obj;
	}
	public final Object getInfo() {
		return info;
	}
	public final void setInfo(Object o) {
		info = o;
	}
	public final void setNumber(int num) {
		number = num;
	}
	public final void setObj(Object o) {
		this.obj = o;
	}
	public final int getNumber() {
		return number;
	}
	
	public final String getPosition() {
		return position;
	}
	
	public final void setPosition(String pos) {
		position = pos;
	}


	// ======================= auxiliary functions =============================

	public Sequence createSingleton() {
		// Unlike getSeq, the singleton sequence has no parent, and this token's own seq is left
		// untouched.
		Sequence seq = new Sequence(null, (short)1);
		seq.sequence.add(this);
		return seq;
	}
	
	/**
	 * The position taken from the stream is overwritten with this token's position. The info field
	 * and the checkbox flags are not carried over, and the copied sequence is re-parented to the
	 * new token.
	 */
	public Token copy(CharStream in) {
		Token tk = new Token(type, value, prefix, name, obj, in);
		tk.position = this.position;
		tk.uri = this.uri;
		tk.number = this.number;
		if(this.seq != null) {
			tk.seq = this.seq.copy();
			tk.seq.parent = tk;
		}
		return tk;
	}

	/**
	 * It moves all information from the upper token (tok) to the current token.
	 * 
	 * @param tok a token-parent with all the sub-tokens
	 * @return itself with information from the parentToken
	 */
	public Token copyFrom(Token tok) {
		// The sequence is shared, not copied, and its parent is left unchanged. This token keeps
		// its own position, number, info and checkbox flags.
		this.type = tok.type;
		this.value = tok.value;
		this.prefix = tok.prefix;
		this.name = tok.name;
		this.obj = tok.obj;
		this.seq = tok.seq;
		this.uri = tok.uri;
		return this;
	}

	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// An exception during rendering, such as a missing sequence or sub-token, is printed and
		// its text is returned instead of the path.
		try {
			pathToString(sb, null);
		} catch(Exception e) {
			e.printStackTrace();
			return e.toString();
		}
		return sb.toString();
	}
	


	public void pathToString(StringBuilder sb, Object[] args) {
	
	switch(this.type) {
///// CONSTANTS /////			
		case BASIC_TYPE:	
			if(obj instanceof String) { 
				sb.append('"').append(escaped((String) obj)).append('"'); 
			} else {
				sb.append(obj);
			}
			break;
		case OBJ_NAME: case PROP_NAME: case CLASS_NAME: case INVERSE_OPROP_NAME: case EDITED_PROP_NAME:
			// Prefix marks in order: "&" for object names, "&&" for temporary objects, "~" for
			// inverse properties, then "@" for keys. With no prefix, name must be non-null.
			if(type == TokenType.OBJ_NAME) {
				sb.append('&'); 
				if(this.isTemporaryObj()) sb.append('&');
			}
			if(type == TokenType.INVERSE_OPROP_NAME) 
				sb.append('~');
			if(this.isKey()) sb.append("@");
			if(prefix != null) {
				sb.append(prefix).append(':'); 
			} else if(name.length() == 0) {
				name = name; // empty name: nothing to add
			} else if(type == TokenType.PROP_NAME && name.length() > 0 && !Helper.isFirstNameLetter(name.charAt(0))) {
				sb.append(':'); // a name not starting with a name letter is written as :name
			} 
			sb.append(name); // may be "" !
			break;

		case VAR_REF:
			sb.append('$');
			String s = name;
			sb.append(s);
			if(args != null && obj != null) {
				sb.append('(');
				// When args and obj are both set, the variable's argument slot is kept as a
				// non-positive value. Value 0 reads args[0] and value -2 reads args[2]. A
				// one-element collection is printed as its single element.
				Object o = args[-value]; 
				if(o == null) {
					sb.append('?');
				} else {
					if(o instanceof OntCollection 
							&& ((OntCollection) o).size() ==1)
						o = ((OntCollection) o).get(0);
					sb.append(o.toString());
				}
				sb.append(')');
			}
			break;
			
		case DOT:
			sb.append('.');break;

		case DDOT:
			sb.append("..");break;
		
		
///// EXPRESSION /////
			
		case PATH_EXP:	
			seq.toString(sb, args);
			break;
		case QUOTED_EXP:
			sb.append('`');
			seq.toString(sb, args);
			break;
		case ASTERISK:
			// AST_ALL prints "**", and AST_NS with a non-empty prefix prints "prefix*". Every
			// other case prints "*".
			if(value == Asterisk.AST_ALL.ordinal()) {
				sb.append("*");
			} else if(value == Asterisk.AST_NS.ordinal() && prefix != null && !prefix.equals("")) {
				sb.append(prefix);
			}
			sb.append('*');
			break;
		case SET_EXP:
			sb.append('(');
			for(int i = 0; i < seq.size(); i++) { 
				if(i > 0) sb.append(", ");
				seq.get(i).pathToString(sb, args);
			}
			sb.append(')');
			break;

		case ASSIGN_INSTR:
			seq.get(0).pathToString(sb, args);
			sb.append(" := ");
			seq.get(1).pathToString(sb, args);				
			break;

		case FUN_CALL:
			// An empty prefix is treated like no prefix. f with arguments a and b prints "f(a,
			// b)".
			String funname = (prefix != null && !prefix.equals("")) ? (prefix+":"+name) : name;
			seqToString(sb, funname + '(', ")", ", ", args);
			break;
			
		case YIELD:
			sb.append("yield ");
			// Rendered through toString, so args are not passed down to the operand.
			sb.append(getSub(0));
			break;

		case MAP_OBJECT_CREATOR:
			int ii = 0;
			for(Token tk : seq) {			
				if(ii>0) sb.append(' ');
				ii++; 
				tk.pathToString(sb, args);
			}
			break;
			
		case MAP:
			sb.append('&');
			break;

		case IF_EXP:
			sb.append("if (");
			getSub(0).pathToString(sb, args);
			sb.append(") ");
			getSub(1).pathToString(sb, args);
			sb.append(" else ");
			getSub(2).pathToString(sb, args);
			break;
			
		case FOR_EXP:
			sb.append("for (");
			seq.get(0).pathToString(sb, args); // variable
			sb.append(" in ");
			seq.get(1).pathToString(sb, args);	// collection
			sb.append(") ");

			// The sequence is laid out as variable, collection, name/value pairs, body, so its
			// size is odd. With one pair (size 5) this prints "for (v in c) x := e body". The
			// separator goes in only from the second pair on.
			for(int i = 2; i < seq.size()-1; i+=2) {
			if(i>3) sb.append(", ");			
			seq.get(i).pathToString(sb, args);
			sb.append(" := ");
			seq.get(i+1).pathToString(sb, args);
			}
			
			sb.append(" ");
			seq.get(seq.size()-1).pathToString(sb, args); // return
			break;

		case STRING_SEGMENT:
			sb.append('"');
			sb.append(seq.get(0).name);
			// Literal parts sit at even indexes and hold their text in name, and embedded
			// expressions sit at odd indexes. "a{$x}b" is stored as [a, $x, b]. Literal text is
			// written as stored, not escaped.
			for(int i = 1; i < seq.size()-1; i+=2) {
				sb.append('{');
				seq.get(i).pathToString(sb, args);
				sb.append('}');
				sb.append(seq.get(i+1).name);
			}
			sb.append('"');
			break;

		case EMBEDDED_LANG:{
			ArrayList objs = (ArrayList<Object>) obj;
			EmbeddedLanguage el = (EmbeddedLanguage) objs.get(0);
			String id = el.getID();
			// Only the language id and a fixed placeholder are printed, not the content held in
			// obj. obj must be a list whose first element is an EmbeddedLanguage.
			sb.append(id).append("::");
			sb.append("_<a/>_");
		}	break;

///// INSTRUCTIONS /////
			
		case OBJ_MODIFIER: case ANONYM_FUN:
			sb.append("{");
			for(int i = 0; i < seq.size(); i++) { 
				if(i > 0) sb.append("; ");
				// A variable is always followed by the token assigned to it. The pair takes two
				// slots, so the index skips the second one.
				if(seq.get(i).isVar()) {
					seq.get(i).pathToString(sb, args); // variable
					i++;
					sb.append(" := ");
					seq.get(i).pathToString(sb, args); // assignment to the variable
				} else {
					seq.get(i).pathToString(sb, args);
				}
			}
			sb.append('}');
			break;

		case INDX:
			sb.append("at ");
			break;
		
		case BREAK:
			sb.append("break ");
			break;
		
		case RETURN:
			sb.append("return ");
			// getSeq creates the sequence if it is missing. The operand is printed only when there
			// is exactly one.
			if(this.getSeq().size() == 1) {
				sb.append(this.getSub(0));
			} 
			break;
		
		case SWITCH:
			sb.append("{");
			// Entries come in case/result pairs, so the size is even. A null case token prints as
			// a bare "case" for the default branch.
			for(int i = 0; i < seq.size(); i += 2) { 
				if(i > 0) sb.append("; ");
				sb.append("case ");
				if(seq.get(i) != null) seq.get(i).pathToString(sb, args); // blank (default) case
				sb.append(" => ");
				seq.get(i+1).pathToString(sb, args);
			}
			sb.append('}');
			break;
			
		case DECLARE_INSTR:			
			sb.append("def ");
			sb.append(' ');
		
			if(value == T.COLLECTION_WISE.ordinal()) { 
				sb.append("all ");
			}
			seq.get(0).pathToString(sb, args); // type definer
			sb.append(' ');
		
			// The sequence holds the type definer, then name/value pairs, then the body as its
			// last element.
			for(int i = 1; i < seq.size()-1; i+=2) {
				if(i>1) sb.append(", ");			
				seq.get(i).pathToString(sb, args);
				sb.append(" := ");
				seq.get(i+1).pathToString(sb, args);
			}
			
			if(seq.size()>2) { 
				sb.append(", ");		
			} else {
				sb.append(" ");
			}
			seq.get(seq.size()-1).pathToString(sb, args); // return
			break;

		case QUERY_INSTR:
			seq.toString(sb, args);
			sb.append(';');
			break;
		
		case CLS_MODIFY_INSTR:
			sb.append("class ");
			seq.get(0).pathToString(sb, args); // updated class
			sb.append(" {");
			for(int i=1; i < seq.size(); i++) {
				if(i>1) sb.append(", ");			
				seq.get(i).pathToString(sb, args);			
			}
			sb.append("};");
			break;

		case ONT_MODIFY_INSTR:
			sb.append(name);
			sb.append(' ');
			seq.get(0).pathToString(sb, args);
			sb.append(' ');
			seq.get(1).pathToString(sb, args);
			sb.append(';');
			break;
	
		case FUNCTOR:
			// Only a null prefix is left out here, so an empty prefix still yields ":name".
			funname = (prefix == null) ? name : (prefix+":"+name);
			sb.append(funname);
			sb.append('(');
			boolean next = false;
			if(seq != null) {
				for(Token t : seq) {
					if(next) sb.append(", ");
					next = true;
					t.pathToString(sb, args);
				}
			}
			sb.append(")");
			break;
			
		case TPROP_UPDATER: case OPROP_UPDATER:
			seq.get(0).pathToString(sb, args); 
			int min = seq.get(1).value; 
			int max = seq.get(2).value;
			// The sequence holds property, min, max and body in that order. Bounds are printed
			// unless they are the pair 0, -1; min 1 and max 3 give "p[1, 3] {...}".
			if(!((min == 0) && (max == -1))) { 
				sb.append('[').append(min).append(", ").append(max).append(']');
			}
			sb.append(" {");
			seq.get(3).pathToString(sb, args);
			sb.append("}");
			break;	
		
		case PREDICATE:
			sb.append('[');
			seq.toString(sb, args);
			sb.append(']');
			break;
		case TERM_EXP:
			seq.toString(sb, args);
			break;

		case SORTER:
			Token ordered = getSub();
			ordered.pathToString(sb, args);
			sb.append("<<");
			// obj holds the sort keys as a Sequence, and the ordered expression is the first
			// sub-token. This gives "expr<<k1, k2>>".
			Sequence srt = (Sequence) obj;
			for (int j=0; j<srt.size(); j++) {
				if (j > 0) {
					sb.append(", ");
				}
				srt.get(j).pathToString(sb, args);
			}
			sb.append(">>");
			break;
	
		case EMPTY_CONTEXT:
			sb.append("// ");
			break;

		case INDX_OPER:
			sb.append("at ");
			seq.get(0).pathToString(sb, args); // index obj
			break;

		case PROPERTY_COMMAND:
			seq.get(0).pathToString(sb, args);
			break;

		case OBJ_MODIFY_INSTR:
			if(value == Operator.ASSIGN.ordinal())
				sb.append(":= ");
			else 
			if(value == Operator.INSERT_BEFORE.ordinal())
				sb.append(".= ");
			else 
			if(value == Operator.INSERT_AFTER.ordinal())
				sb.append("+= ");
			else 
				sb.append("-- ");

			// Every value other than the three listed operators prints as "--". Only DELETE_VALUE
			// omits the operand.
			if(value != Operator.DELETE_VALUE.ordinal()) { 
				getSub(0).pathToString(sb, args); // value added to the structure
			}
			break;
			
		case FORALL_QUANT:	// application operators "!" and "!!"
			getSub(0).pathToString(sb, args);
			if(value == 1) {
				sb.append(" ! ");
			} else {
				sb.append(" !! ");
			}
			// The second operand is rendered through toString, so the caller's args do not reach
			// it and variables inside show no bound values. Value 1 selects "!", and any other
			// value selects "!!".
			sb.append(getSub(1));
			break;
		
		case OPER:
			sb.append(obj);
			break;

		case CLOSURE:  
			Object[] rargs1 = (Object[]) obj;
			// The closure renders with its own stored argument array instead of the caller's.
			seq.toString(sb, rargs1);
			ii = 0;
			break;
		
		case SET_FIELD:
			sb.append("as $").append(name);
			break;
	
		case PROP_OPERATOR:
			if(value == Operator.ASSIGN.ordinal())
				sb.append(":= ");
			else 
			if(value == Operator.INSERT_BEFORE.ordinal())
				sb.append(".= ");
			else 
			if(value == Operator.INSERT_AFTER.ordinal())
				sb.append("+= ");
			else 
				sb.append("-- ");

			break;

		case DELIM:
			sb.append(obj);
			break;
			
		default:
			sb.append(type).append("?"); // something undefined
		}; //switch(type) 
	} //pathToString
	
	
	/**
	 * Writes a sequence of tokens separated by delim and enclosed by open and close strings
	 * to a string buffer.
	 * 
	 * @param sb string buffer to keep the sequence 
	 * @param open opening string
	 * @param close closing string
	 * @param delim delimiter between tokens
	 */
	private void seqToString(StringBuilder sb, String open, String close, String delim, Object[] args) {
		sb.append(open);
		for(int i = 0; i < seq.size(); i++) {
			if(i > 0) sb.append(delim);
			seq.get(i).pathToString(sb, args);
		}
		sb.append(close);
	}


	/**
	 * seq must already exist. The cleared sequence is returned so it can be refilled.
	 */
	Sequence clear() {
		seq.clear();
		return seq;
	}


	String escaped(String str) {
		char[] cs = str.toCharArray();
		StringBuffer sb = new StringBuffer();
		for(char c : cs) {
			if (c == '\r') 
				sb.append("\\r");
			else if(c == '\n') 
				sb.append("\\n");
			else if(c == '\t') 
				sb.append("\\t");
			else
				sb.append(c);
			// A backslash is appended by the else branch and again here, so it comes out doubled.
			// Only CR, LF, tab and backslash are escaped; a line break, for example, becomes \n.
			if (c == '\\') 
				sb.append(c);
		}
		return sb.toString();
	}

	public void setAsCollectionWise() {
		checkbox = checkbox | COLLECTION_WISE;
	}
	public void setAsElementWise() {
		checkbox = checkbox | ELEMENT_WISE;
	}
	
	/**
	 * Reading the mode has a side effect. While neither flag bit is set, the token registers
	 * itself with the parser and the method returns false. An element-wise token returns false
	 * without registering.
	 */
	public boolean isCollectionWise(Parser parser) {
		int check = (checkbox & COLLECTION_WISE);
		if(check == 0) { // neither collection-wise nor element-wise flag set yet
			parser.setCollectionWiseTok(this);
		}
		return (checkbox & COLLECTION_WISE) == COLLECTION_WISE;		
	}

	public void setRightmostEditedProp() {
		checkbox = checkbox | EDITED_PROP_IS_RIGHTMOST;
	}
	public boolean isRightmostEditedProp() {
		return (checkbox & EDITED_PROP_IS_RIGHTMOST) != 0 ;		
	}

	public void setAsTemporaryObj() {
		checkbox = checkbox | TEMPORARY_OBJECT;
	}
	public boolean isTemporaryObj() {
		return (checkbox & TEMPORARY_OBJECT) != 0 ;		
	}

	public void setAsPropInObjCreator() {
		checkbox = checkbox | EDITED_PROP_IN_OBJ_CREATOR;
	}
	public boolean isPropInObjCreator() {
		return (checkbox & EDITED_PROP_IN_OBJ_CREATOR) != 0 ;		
	}

	/**
	 * The key mark lives in value, not in checkbox. So setKey replaces any ordinal stored there,
	 * and any token whose value is 115 reads as a key.
	 */
	public boolean isKey() {
		return value == KEY_PROPERTY;
	}
	public void setKey() {
		value = KEY_PROPERTY;
	}

	/**
	 * Wraps this token as the only child of a new quoted expression whose position is empty.
	 */
	public Token quote() {
		Token t = new Token(TokenType.QUOTED_EXP, 0, null);
		t.getSeq().addToken(this);
		return t;
	}

}
