package org.telnerio.libretto.parser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.telnerio.box.BoxWorker;
import org.telnerio.box.BoxWriter;
import org.telnerio.box.Entity;
import org.telnerio.box.helper.RHelper;
import org.telnerio.libretto.LocalContext;
import org.telnerio.libretto.T;
import org.telnerio.libretto.adapter.ClassId;
import org.telnerio.libretto.adapter.ObjectId;
import org.telnerio.libretto.adapter.OntologyId;
import org.telnerio.libretto.adapter.TypeId;
import org.telnerio.libretto.function.FunctionDef;
import org.telnerio.libretto.function.FunctionType;
import org.telnerio.libretto.function.StringFuncs;
import org.telnerio.libretto.getchar.CharStream;
import org.telnerio.libretto.helper.Helper;
import org.telnerio.libretto.metalang.EmbeddedLanguage;

public class Parser {

	public static ObjectId debug;
	
	// Parser's fields

	private final Tokens tokens;
	
	/**
	 * Token under examination. Every get* method expects it on the first token of its construct
	 * and leaves it on the first token that follows, so callers can test delimiters right after a
	 * call.
	 */
	private Token current;

	/**
	 * Token that was current before the last next(). next() saves and restores it around string
	 * chains because the nested next() calls made there would otherwise overwrite it.
	 */
	private Token oldcurrent = null;

	// Tables and other data structires
	
	
	
	private final FunctionTable functions;

	/**
	 * Table for variables outside function bodies; putVar and checkVar turn a $name into the
	 * number stored as the token's value.
	 */
	final VarTable vars;

	/**
	 * Context that supplies the worker, the handler, the function and variable tables and the
	 * prefix mappings; parsing changes it directly.
	 */
	private final LocalContext konto;
	/**
	 * Counts '?' placeholders in the current path. Each one is renamed "_0", "_1" and so on, and
	 * the count goes back to 0 only in resetQuestionVarNum.
	 */
	private int questionVarNum;
	/**
	 * Highest placeholder number allowed. The check runs before the increment, so numbers 0 to 9
	 * pass (ten placeholders) and the eleventh '?' throws.
	 */
	private int questionVarNumNumber = 9;

	/**
	 * Stream position stored by next() before it reads a token. getClassUpdater and addFunction
	 * use filePosition-1 as the end offset of a function's source text.
	 */
	public int filePosition; 

	
	// Loading program.
	public Set<String> loadnameset = null;

	// Static constants	
	
	private static final Token allObj = new Token(TokenType.ASTERISK, Asterisk.AST_ALL.ordinal(), null);

	/**
	 * Default minimum cardinality (0) for a property declared without "[min,max]"; propUpdate
	 * writes no min annotation for 0.
	 */
	private static final Token tzero = new Token(TokenType.BASIC_TYPE, 0, Integer.valueOf(0), null);

	/**
	 * Default maximum cardinality; the value -1 stands for "no upper bound", and propUpdate writes
	 * no max annotation for it.
	 */
	private static final Token tinf = new Token(TokenType.BASIC_TYPE, 0, Integer.valueOf(-1), null);

	/**
	 * Marker range for an object property declared without a class. getClassModifier and
	 * propUpdate compare against it with equals to decide whether to write a range.
	 */
	public static final Token thingType = new Token(TokenType.PROP_NAME, null, "", null);

	/**
	 * Matches a whole word that starts with an ASCII letter and goes on with letters or digits.
	 */
	public static final Pattern wordPattern = Pattern.compile("^[a-zA-Z][a-zA-Z\\d]*$");

	/**
	 * Matches a positive decimal integer with no leading zero.
	 */
	public static final Pattern intPattern = Pattern.compile("[1-9][0-9]*");
	
	/**
	 * Like wordPattern, but also allows '_' as the first character and '_' or '-' after it.
	 */
	public static final Pattern prefixPattern = Pattern.compile("^[_a-zA-Z][_\\-a-zA-Z\\d]*$");
	

	// Table of local variables
	
	public HashMap <String, Integer> varnums;
	
	
	
	
	/**
	 * Next local slot number to give out. It counts down from -1 (from -2 in collection-wise
	 * functions), and funVarsChk decrements it once for each new name.
	 */
	int varnum;
	
	// function/query parsing	
	
	int embeddingLevel = 0;
	
	/**
	 * Context class of the function being declared, or null outside a declaration. checkProtected
	 * uses it to allow access to properties whose names start with '_'.
	 */
	String functionclass = null;
	
	boolean functionBody = false;

// anonymous functions	
	
	public Map <Integer, Token> varsinanonym = null;
	
	
	// idgencounter is used to generate variables names
	// used when such names are not set by the user.
	
	private int idgencounter = 0;

	// yields = -1 means that yields are forbidden
	private int yields = -1;
	
	/**
	 * Saved parser state for one pushed stream: the previous character stream, the previous token,
	 * the stream's segments flag, the handler's program-text buffer and filePosition.
	 */
	private class StreamState {
		CharStream tmpin;
		Token tmpoldcurrent;
		boolean segments;
		StringBuilder progtext;
		int filePosition;
	}

	/**
	 * LIFO stack of StreamState, one entry per active push. Each push must be matched by the pop
	 * of the same family: popIn restores oldcurrent, while popIn1 restores current.
	 */
	private Deque <StreamState> streamStack = new ArrayDeque <StreamState> ();
	
	// Parser's methods

	public Parser(LocalContext konto) {
		// The function table and the variable table are shared with the context, so functions and
		// globals registered while parsing are visible to the rest of the handler.
		this.konto = konto;
		functions = konto.getHandler().getFunctions();
		vars = konto.getVars();
		tokens = new Tokens(konto);
	}

	/**
	 * Must be called before any get* method. The next() call loads the first non-comment token
	 * into `current`.
	 */
	public void reset(CharStream in) {
		tokens.setInput(in);
		next();
	}


	/**
	 * Values from 0 up to specialVarsNumber inclusive are system variables. For example, if
	 * specialVarsNumber is 3, then values 0–3 are special and 4 is not. funVarsChk leaves special
	 * variables with their global numbers.
	 */
	public boolean isSpecVar(Token v) {
		int value = v.getValue();
		return value >= 0 && value <= konto.getHandler().specialVarsNumber;
	}
	
	/**
	 * Called between paths or queries so that placeholder naming starts again at "_0".
	 */
	public void resetQuestionVarNum() {
		questionVarNum = 0;
	}
	
	
	public FunctionTable getFunctions() {
		return functions;
	}

	/**
	 * Builds a QUERY_INSTR under seq. When the caller has already parsed the path it passes it as
	 * pathToken, and it is used as is. Otherwise one term is parsed, and a term that holds a
	 * single PATH_EXP (outside a quoted expression) is unwrapped: the QUERY_INSTR just added is
	 * removed from the end of seq and a new one holding the bare path takes its place. The query
	 * must end with ';' (consumed) or at end of input; any other token throws.
	 */
	public final Token getQuery(Sequence seq, Token pathToken) {

		if (current.isQueryKw())
			next(); // query keyword.
		Sequence qseq = createToken(TokenType.QUERY_INSTR, seq, tokens.in);

		if (pathToken != null)
			qseq.addToken(pathToken);
		else {
			getPathTerm(qseq);
			// Unwrap a term consisting of a single path expression
			Sequence s = qseq.get(0).getSeq();
			// s.parent() is the TERM_EXP itself. The quoted-expression check keeps `...` bodies
			// wrapped in their term.
			if (s.size() == 1 && s.parent().getType() != TokenType.QUOTED_EXP) {
				Token t = s.get(0);
				if (t.getType() == TokenType.PATH_EXP) {
					seq.remove(seq.size() - 1);
					qseq = createToken(TokenType.QUERY_INSTR, seq, tokens.in);
					qseq.addToken(t);
				}
			}
		}
		if (current.isDelim(';')) {
			next(); // ';' is not a part of the query.
			return qseq.parent();
		}
		if (current.isEOF()) {
			return qseq.parent();
		}
		// A property operator here means something like "x = 1" where x was never declared with
		// var, so a more specific message is given.
		if (current.getType() == TokenType.PROP_OPERATOR)
			throw new RuntimeException(
					"Misplaced assignment, probably variable is not declared with 'var");
		throw new RuntimeException(
				"Invalid token '" + current + "'  or ';' missed in query "
				+ current.getPosition());
	}

	/**
	 * Builds a SWITCH whose child sequence alternates condition, body, condition, body. A default
	 * case ("case =>") stores null as its condition, which is why code that walks a switch body
	 * skips null entries. The default case must come last: anything other than a closing '}' or
	 * ']' after its body throws. The final next() consumes the closing bracket.
	 */
	public final Token getCaseSwitch(Sequence seq) {

		// Create token
		Sequence qseq = createToken(TokenType.SWITCH, seq, tokens.in);
		Token caseswitch = qseq.parent();
		qseq.parent().setType(TokenType.SWITCH);
		boolean dflt = false;
		while (!current.isDelim('}')) {
			if (!current.isWord("case"))
				throw new RuntimeException(
						"'case' not found in the switch expression");
			next(); // "case"
			// GEN_RULE ("=>") right after "case" means there is no condition, so this is the
			// default case.
			if (is(TokenType.GEN_RULE)) {
				qseq.addToken(null); // substitute condition for "default"
				dflt = true;
			} else {
				getPathTerm(qseq);
				if (!is(TokenType.GEN_RULE))
					throw new RuntimeException(current.getType()
							+ " found instead of => in the switch "
							+ current.getPosition());
			}
			next(); // "=>"
			// Each case body goes through getObjectUpdater, so it can be a variable assignment or
			// a property command. Property commands also raise the SWITCH token's value, used as
			// an updater counter.
			getObjectUpdater(qseq, false);
			if (current.isDelim('}') || current.isDelim(']')) {
				break;
			}
			if (dflt)
				throw new RuntimeException("Unreachable code in the switch "
						+ current.getPosition());
			if (!current.isDelim(';'))
				throw new RuntimeException(
						"Neither '}' nor ';' found in the switch "
						+ current.getPosition());
			next(); // ";"

		}
		next();
		return qseq.parent();
	}

	/**
	 * Parses a state machine such as "start cond --> s1, v1, v2; s1 --> stop}". The result is an
	 * AUTOMATA token whose obj is an IterProg; IterProg.code maps each state name to its rules in
	 * source order. The first rule must belong to state "start". A rule whose target is "error"
	 * takes one value term. A rule from "stop" has no target state and goes straight to its
	 * values. A '}' right after a target ends the machine with no values.
	 */
	public final Token getAutomatum(Sequence seq) {

		Sequence qseq = createToken(TokenType.AUTOMATA, seq, tokens.in);
		Token generator = qseq.parent();

		// temporary program goal for automata
		Token tmptoken = new Token(TokenType.AUTOMATA, 0, null);

		if (current.isDelim('}'))
			throw new RuntimeException(
					"The iteration rule for state 'start' not found "
					+ current.getPosition());

		if (!isState() || !current.getName().equals("start"))
			throw new RuntimeException(
					"Instruction for state 'start' not found "
					+ current.getPosition());

		IterProg ip = new IterProg();
		generator.setObj(ip);
		ip.code = new HashMap <String, List <Instruction>> ();

		while (true) {
			// Parsing iteration rule;
			if (!isState())
				throw new RuntimeException(
					"The current state of the instruction not found "
					+ current.getPosition());
			
			Instruction instr = new Instruction();
			instr.state = current.getName();
			// Set to true only when the target state is followed by the word "same".
			instr.thesame = false;
			instr.newvalues = new Sequence(tmptoken, (short) 1);
			
			List <Instruction> list;
			// A state may have several rules. They are kept in the order written, so the evaluator
			// sees them in source order.
			if (!ip.code.containsKey(instr.state)) {
				list = new ArrayList <Instruction> ();
				ip.code.put(instr.state, list);
			} else {
				list = ip.code.get(instr.state);
			}
			list.add(instr);
			
			next(); // current state;
			// A condition is optional. If "-->" follows the state name at once, the condition
			// stays null.
			if (!is(TokenType.GEN_RULE))
				instr.condition = getPathTerm(null);
			else
				instr.condition = null;
			if (!is(TokenType.GEN_RULE))
				throw new RuntimeException(
					"Iteration rule operator '-->' not found "
					+ current.getPosition());
			next(); // -->
			
			// Error rule: an optional ',' and then one value term. A '}' breaks out to the final
			// next(), and a ';' starts the next rule.
			if (isState("error")) {
				instr.newstate = "error";
				next(); // error;
				if (current.isDelim(','))
					next(); // ","
				getPathTerm(instr.newvalues);
				if (current.isDelim('}')) {
					break;
				}
				if (!current.isDelim(';'))
					throw new RuntimeException(
						"Neither ';' nor '{' found in the 'error' rule "
						+ current.getPosition());
				next(); // ";"
				continue;
			} 
				
			// Parsing new state

			if (instr.state.equals("stop"))
				instr.newstate = null;
			else {
				// Outside state "stop" a target state name is required; for "stop" newstate is
				// null and parsing goes straight to the value list below.
				if (!isState())
					throw new RuntimeException(
						"New state constant not found in the iteration rule "
						+ current.getPosition());
				instr.newstate = current.getName();
				next(); // new state constant
				if (isState("same")) {
					instr.thesame = true;
					next(); // "same"
				}

				// A rule that ends right after its target state has no values. '}' ends the whole
				// machine and ';' starts the next rule.
				if (current.isDelim('}')) {
					next();
					// Non-modifying iteration rule: full stop.
					return generator;
				}
				if (current.isDelim(';')) {
					next();
					continue;
				}
				// A target named "yield" with no ',' after it is most likely a forgotten state
				// name followed by a yield, so a specific message is raised.
				if (!current.isDelim(',') && instr.newstate.equals("yield")) {
					throw new RuntimeException("misplaced 'yield'. Probably new state name missed");
				}
				getDelim(',', "sequence generator (collection-wise function)");
			}
			
			// Parsing new value of the program goal

			while (true) {
				// The yield keyword token itself is retyped to YIELD and holds its term as its
				// single child.
				if (isYieldKw()) {
					Token yield = current;
					current.setType(TokenType.YIELD);
					next();  
					getPathTerm(yield.getSeq());
					instr.newvalues.addToken(yield);
				} else {
					// "$x = e" comes back from getPathTerm as a TERM_EXP wrapping one
					// ASSIGN_INSTR. copyFrom flattens it so that newvalues holds the ASSIGN_INSTR
					// directly, which is the shape getFunctionDeclaration looks for when it
					// numbers automaton variables.
					Token tk = getPathTerm(instr.newvalues);
					if (tk.getType() == TokenType.TERM_EXP && tk.getSeq().size()== 1) {
						Token as = tk.getSub(0);
						if (as.getType()==TokenType.ASSIGN_INSTR) 
							tk.copyFrom(as);
					}
				}
				// Values are separated by ','. A ';' ends this rule and a '}' ends the machine.
				if (current.isDelim('}')) {
					next();
					return generator;
				} else if (current.isDelim(';')) {
					next();
					break;
				}
				if (!current.isDelim(','))
					throw new RuntimeException(
						"Neither '}' nor ';' ',' found in sequence generator");
				next();
			}
		}

		// Reached only through the break in the error-rule branch, where it consumes the closing
		// '}'.
		next();
		return generator;
	}

	/**
	 * Skips an opening MAP or ANONYM_FUN token or '{', then picks the construct from the first
	 * word: an unprefixed "start" gives an automaton and "case" gives a switch. Anything else
	 * becomes an OBJ_MODIFIER whose updaters are separated by ';'. Either '}' or ']' closes it,
	 * and a ';' just before the closer is accepted. A ',' separator is rejected with a specific
	 * message.
	 */
	public final Token getObjectModifier(Sequence seq, boolean inCreator) {
		if (current.getType() == TokenType.MAP
				|| current.getType() == TokenType.ANONYM_FUN)
			next();
		else if (current.isDelim('{'))
			next();

		if (isState("start")) {
			return getAutomatum(seq);
		}

		if (current.isWord("case"))
			return getCaseSwitch(seq);

		Sequence qseq = createToken(TokenType.OBJ_MODIFIER, seq, tokens.in);
		Token modifier = qseq.parent();
		// getObjectUpdater adds 1 here for each property command, so after parsing the value
		// equals the number of property commands; variable assignments are not counted.
		modifier.setValue(0); // updaters counter
		if (current.isDelim('}') || current.isDelim(']')) {
			next(); // empty modifier "{}" '{]'
			return modifier;
		}
		do {
			getObjectUpdater(qseq, inCreator);
			if (current.isDelim('}') || current.isDelim(']')) {
				next();
				return modifier;
			}
			if (!current.isDelim(';')) {
				if (current.isDelim(',')) {
					throw new RuntimeException(
						"Use ';' instead of ',' in modifiers");
				} 
				throw new RuntimeException("\"}\", \"]\" or \";\" was expected; \""
						+ current + "\" was found " + current.getPosition());
			}
			next();
		} while (!current.isDelim('}') && !current.isDelim(']'));
		next(); // }
		return modifier;
	}

	

	/**
	 * Reads an optional type name and then an optional '*' (any OPER token), and appends the type
	 * name (or null) and its cardinality to the two lists, which always grow together. Index 0
	 * holds the function's context; later indexes hold the parameters. A PROP_NAME is accepted
	 * only when the worker reports it as a TYPE.
	 */
	private void getType(List <String> argtype, List <T> argcard) {
		String type = null;
		T card = T.ELEMENT_WISE;
		BoxWorker w = konto.getWorker();
		if (current.getType() == TokenType.CLASS_NAME || current.getType() == TokenType.DATATYPE_NAME) {
			type = konto.getFullName(current);
			next();
		} else if (current.getType() == TokenType.PROP_NAME) {
			type = konto.getFullName(current);
			if (w.entity(type) != Entity.TYPE)
				throw new RuntimeException("Invalid context type declaration "
						+ "(" + konto.getFullName(current) + "): not a class/type or prefix missed.");
			next();
		}
		if (current.getType() == TokenType.OPER) { 
			card = T.COLLECTION_WISE;
			next(); // star;
		}
		argtype.add(type);
		argcard.add(card);
	}

	
	/**
	 * Parses "def", "gen" or anonymous ("ano") declarations. It parses the context type, then the
	 * head, then the body through getObjectModifier (yield is allowed only in collection-wise
	 * functions). It then numbers local variables: parameters first, then names met in the body or
	 * automaton rules. The declaration token ends up with the number of locals, the name-to-slot
	 * map and the function number returned by pushFunction.
	 */
	public Token getFunctionDeclaration(Sequence seq, String classname, String keyword) {
		List <String> argtype = new ArrayList <String> ();
		List <T> argcard = new ArrayList <T> ();
		embeddingLevel = 1;
		functionBody = true;
		// The outer variable map is put aside for the duration of this declaration and put back at
		// the end, so a declaration nested in another body does not disturb the outer numbering.
		HashMap<String, Integer> localvarnums = varnums;
		varnums = new HashMap <String, Integer> ();
		
		
		Sequence qseq = createToken(TokenType.DECLARE_INSTR, seq, tokens.in);
		Token fundec = qseq.parent();
		
		// Whether this is a generator is read from the keyword token before it is consumed.
		boolean generator = current.isKw(KeyWord.GENERATOR);
		
		if (keyword.equals("def")) {
			next(); // "def";
			if (current.getName().equals("_"))
				throw new RuntimeException("Function name \"_\" is reserved for anonymous functions " + current.getPosition());
		}
		// With no enclosing class the context type comes from the source. A generator may not name
		// a context type and is always collection-wise. A non-generator may not use '*' on its
		// context.
		if (classname == null) {
			getType(argtype, argcard);
			functionclass = argtype.get(0);
			if (generator) {
				if (argtype.get(0) != null)
					throw new RuntimeException ("Context type declarations are impossible in the generator definitions. "+
							"Generators work with general sequences. " + current.getPosition());
				// Generator is a collection-wise function by definition
				argcard.set(0, T.COLLECTION_WISE);
			}
			else {
				if (argcard.get(0) == T.COLLECTION_WISE)
					throw new RuntimeException(
							"Collection-wise functions must be defined as generators (started with keyword 'gen') " + current.getPosition());
			}
		} else {
			if (generator)
				throw new RuntimeException (
				"Generators can not be defined within class declarations " + current.getPosition());
			argtype.add(classname);
			argcard.add(T.ELEMENT_WISE);
			functionclass = classname;
		}
		if (current.getType() != TokenType.FUNCTOR)
			throw new RuntimeException(
					"Functor not found in the function definition ("
					+ current.getType() + " found)");
		// Anonymous functions come in with the functor "_"; any other name here is rejected.
		if (keyword.equals("ano") && !current.getName().equals("_"))
			throw new RuntimeException (
				"Superfluous function name (" + current.getName() +") in anonymous function");

		Token head = getFunHead(qseq, argtype, argcard);
		FunctionType ft = new FunctionType(argtype, argcard);

		if (!current.isDelim('{'))
			throw new RuntimeException(
					"Openning '{' not found in function declaration"
					+ current.getPosition());

		// yields = 0 turns on yield inside the body (getPathTerm counts yields from there). It is
		// set back to -1 right after, so a yield anywhere else throws.
		if (ft.getCard(0) == T.COLLECTION_WISE) {
			yields = 0;
		}
		Token modif = getObjectModifier(qseq, false);
		yields = -1;
		if (current.isDelim(';') && keyword.equals("def"))
			getDelim(';', "function declaration (" + head.getName() + ')');

		// Slot numbering goes down from -1 for element-wise functions and from -2 for
		// collection-wise ones. For example, f($a, $b) gives $a → -1 and $b → -2; as a
		// collection-wise function it gives $a → -2 and $b → -3, and body locals continue from the
		// next lower number.
		if (ft.getCard(0)== T.COLLECTION_WISE) {
			varnum = -2;
		} else {
			varnum = -1;
		}
		// Child 0 of the declaration is the head added by getFunHead; its sequence holds the
		// parameter variables.
		Sequence varseq = qseq.get(0).getSeq();
		
		for (Token var : varseq.sequence) { 
			
			
			if (varnums.containsKey(var.getName()))
				throw new RuntimeException(
						"Double occurrence of variable $"
						+ var.getName()
						+ " in the function declaration head "
						+ var.getPosition());
			varnums.put(var.getName(), varnum);
			var.setValue(varnum);
			varnum--;

		}

		// checking other variables in the modifier

		for (Token tk : modif.getSeq()) {
			if (tk == null)
				continue;
			if (tk.getType() == TokenType.ASSIGN_INSTR) { // var assignment
														// instruction
				Token var = tk.getSub(0);
				if (!varnums.containsKey(var.getName())) {
					varnums.put(var.getName(), varnum);
					var.setValue(varnum);
					varnum--;
				} else {
					var.setValue(varnums.get(var.getName()));
				}
				funVarsChk(tk.getSub(1), varnums);
			} else if (tk.getType() == TokenType.PROPERTY_COMMAND)
				funVarsChk(tk, varnums);
			else
				funVarsChk(tk, varnums);

		}

		// checking other variables in the automatum
		if (modif.obj instanceof IterProg) {
			// Rules of state "start" are numbered first, then the other states in the HashMap's
			// iteration order. Slots are given out in the order names are met.
			Map <String, List <Instruction>> code = ((IterProg) modif.obj).code;
			List <Instruction> li = code.get("start");
			for (Instruction instr : li) {
				if (instr.condition instanceof Token)
					funVarsChk((Token) instr.condition, varnums);

				for (Token tk : instr.newvalues) {
					if (tk.getType() == TokenType.ASSIGN_INSTR) { // var
																// assignment
																// instruction
						Token var = tk.getSub(0);
						if (!varnums.containsKey(var.getName())) {
							varnums.put(var.getName(), varnum);
							var.setValue(varnum);
							varnum--;
						} else {
							var.setValue(varnums.get(var.getName()));
						}
						funVarsChk(tk.getSub(1), varnums);
					}
					else if (tk.getType() == TokenType.YIELD) { // yielded value
						funVarsChk(tk.getSub(0), varnums);
					} else
						 funVarsChk(tk, varnums);
				}
			}
			for (String state : code.keySet()) {
				if (state.equals("start")) continue;
				li = code.get(state);
				for (Instruction instr : li) {
					if (instr.condition instanceof Token)
						funVarsChk((Token) instr.condition, varnums);
	
					for (Token tk : instr.newvalues) {
						if (tk.getType() == TokenType.ASSIGN_INSTR) { // var
																	// assignment
																	// instruction
							Token var = tk.getSub(0);
							if (!varnums.containsKey(var.getName())) {
								varnums.put(var.getName(), varnum);
								var.setValue(varnum);
								varnum--;
							} else {
								var.setValue(varnums.get(var.getName()));
							}
							funVarsChk(tk.getSub(1), varnums);
						}
						else if (tk.getType() == TokenType.YIELD) { // yielded value
							funVarsChk(tk.getSub(0), varnums);
						} else
							funVarsChk(tk, varnums);
					}
				}
			}
		}
		
		// number = count of distinct local names, parameters included. obj keeps the map. value is
		// the function number returned by pushFunction under the head's full name.
		fundec.setNumber(varnums.size());
		fundec.setObj(varnums);
		fundec.setValue(functions.pushFunction(fundec, konto.getFullName(head), ft));
		embeddingLevel = 0;
		functionBody = false;
		functionclass = null;
		varnums = localvarnums;
		return fundec;
	}

	/**
	 * Recursive walk that moves every non-special variable into local slot numbering; each name is
	 * recorded in varnums the first time it is seen. A nested DECLARE_INSTR keeps its own scope
	 * and is not entered. While varsinanonym is not null (an anonymous body is being checked),
	 * each new variable is also recorded under the key -varnum, with its previous value kept in
	 * obj. For example, the first new name when varnum is -1 is stored under key 1.
	 */
	public void funVarsChk(Token tok, Map <String, Integer> varnums) {
		if (tok == null)
			return;
		if (tok.getType() == TokenType.DECLARE_INSTR)
			return;
		// A quoted anonymous function was checked earlier, and its info holds the variables it
		// takes from outside. Each of them is given a slot in this scope, and that slot is stored
		// in the variable's obj.
		if (tok.getType() == TokenType.QUOTED_EXP && varnums != null) {
			tok = tok.getSub(0);
			@SuppressWarnings("unchecked")
			Map <Integer, Token> varanonym = (Map<Integer, Token>) tok.getInfo();
			for (int vnum: varanonym.keySet()) {
				Token var = varanonym.get(vnum); 
				if (!varnums.containsKey(var.getName())) {
					varnums.put(var.getName(), varnum);
					if (varsinanonym != null) {
						Token virtvar = new Token(TokenType.VAR_REF, varnum, null);
						virtvar.setName(var.getName());
						virtvar.setObj(var.getObj());
						varsinanonym.put(-varnum, virtvar);
					}
					var.setObj(varnum);
					varnum--;
				} else {
					var.setObj(varnums.get(var.getName()));
				}
			}
		} else
		if (tok.getType() == TokenType.VAR_REF) {
			if (isSpecVar(tok))
				return;
			if (!varnums.containsKey(tok.getName())) {
				varnums.put(tok.getName(), varnum);
				if (varsinanonym != null) {
					tok.setObj(tok.getValue());
					varsinanonym.put(-varnum, tok);
					
				}
				tok.setValue(varnum);
				varnum--;
			} else {
				tok.setValue(varnums.get(tok.getName()));
			}
		} else
		if (tok.getType() == TokenType.SET_FIELD) {
			if (isSpecVar(tok))
				throw new RuntimeException("System variable " + tok + " can not be a field");
			String varname = tok.getName();
			if (varnums.containsKey(varname)) {
				tok.setValue (varnums.get(varname));
			} else {
				varnums.put(tok.getName(), varnum);
				if (varsinanonym != null) {
					tok.setObj(tok.getValue());
					varsinanonym.put(-varnum, tok);
				}
				tok.setValue(varnum);
				varnum--;
			}
		} else
		if (tok.getType() == TokenType.OPER && tok.getValue()== Operation.IN.ordinal()) {
			funVarsChk((Token) tok.getObj(), varnums);

		} else
		if (tok.getType() == TokenType.EMBEDDED_LANG) {
			@SuppressWarnings("rawtypes")
			List l = (List) tok.getObj();
			@SuppressWarnings("unchecked")
			List <Token> lt = (List <Token>) l.get(2);
			for (Token tn : lt) {
				funVarsChk(tn, varnums);
			}
			
		} else {
			Sequence s = tok.getSeq();
			for (Token t : s.sequence) {
				funVarsChk(t, varnums);
			}
		}
	}

	/**
	 * Decides between "$v = term" and a plain term by looking at the raw next character, without
	 * consuming a token. It returns true after an assignment (and a trailing ',') so
	 * getForExpression keeps reading. It returns false after a term, which ends the loop; in "for
	 * ($x in p) $y = 1, $y" this gives true and then false.
	 */
	private boolean getVarAssignmentOrTerm(Sequence seq, String where) {
		if (current.isVar() && tokens.in.ch == '=') {
			getVar(seq, true);
			if (!current.isAssignment())
				throw new RuntimeException("Assignment operator not found in "
						+ where + " " + current.getPosition());
			next(); // =
			getPathTerm(seq);
			if (current.isDelim(','))
				next(); // ,
			return true;
		} else
			getPathTerm(seq);
		return false;
	}

	/**
	 * With check set, the current token must already be a variable; a bare word is rejected. A
	 * leading "var" turns the check off, and a bare word then becomes a VAR_REF with a global
	 * number from vars. Prefixed names are never accepted as variables.
	 */
	private Token getVar(Sequence seq, boolean check) {

		if (current.isKw(KeyWord.VARKW)) { // To declare update local variable
											// even if check is on
			check = false;
			next();
		}
		Token cur;
		if (current.getType() == TokenType.PROP_NAME) {
			if (check)
				throw new RuntimeException("Variable not found ("
						+ current.getName() + ") " + current.getPosition());
			if (current.getPrefix() != null)
				throw new RuntimeException("Variables with qualified names are "
						+ "not allowed (" + current + ") "
						+ current.getPosition());
			current.setValue(vars.putVar(current.getName()));
			current.setType(TokenType.VAR_REF);
			seq.addToken(current);
			cur = current;
			next();
		} else if (current.isVar()) {
			seq.addToken(current);
			current.setValue(vars.putVar(current.getName()));
			cur = current;
			next();
		} else
			throw new RuntimeException("Variable not found at "
					+ current.getPosition());
		return cur;
	}

	// forexp = "for (" var "in" path ")" {var "=" path ","} term.
	
	Token getForExpression(Sequence seq) {
		
		// Only the outermost for-expression gets a fresh map; nested ones share it. Numbering runs
		// once, when the depth returns to 0. The outer FOR_EXP value is then the number of locals,
		// and nested ones get 0.
		if (embeddingLevel == 0) 
			varnums = new HashMap <String, Integer> ();
		embeddingLevel++;
		Sequence qseq = createToken(TokenType.FOR_EXP, 0, seq, tokens.in);
		
		if (!current.isForKw())
			throw new RuntimeException("'for' keyword not found " + current.getPosition());
		next(); // FOR
		getDelim('(', "for-expression");
		getVar(qseq, false);
		if (!current.isInOp())
			throw new RuntimeException("operation 'in' not found in the for-expression "
					+ current.getPosition());
		next(); // In
		getPathTerm(qseq);
		getDelim(')', "for-expression");
		while (getVarAssignmentOrTerm(qseq, "for-expression"));
		embeddingLevel--;
		if (embeddingLevel == 0) {
			funVarsChk(qseq.parent(), varnums);
			qseq.parent().setValue(varnums.size());
		} else {
			qseq.parent().setValue(0);
		}
		return qseq.parent();
	}

	/**
	 * Unlike getVarAssignmentOrTerm, the left side must be a known variable unless it is written
	 * with "var".
	 */
	void getVarAssignment(Sequence seq) {
		Sequence qseq = createToken(TokenType.ASSIGN_INSTR, seq, tokens.in);
		getVar(qseq, true);
		if (!current.isAssignment())
			throw new RuntimeException(
					"= not found in variable assignment "
					+ current.getPosition());
		next(); // =
		getPathTerm(qseq);
	}

	/**
	 * The ontology name is built from the current time to the minute, so two calls within the same
	 * minute produce the same name.
	 */
	public static String createTempOntology (BoxWorker w) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd/HH-mm");
		String tonto = "http://temp.telnerio.org/"+f.format(new Date());
		w.write().newOntology(tonto);
		return tonto;
	}
	
	/**
	 * Loads the program named by a string literal and executes it with the handler's
	 * onlynamespaces flag set, to collect its namespace definitions. loadnameset holds the names
	 * being loaded along the current chain, so loading a name that is already on the chain throws.
	 * The call that created the set clears it when it is done. The mapping, the flag and the
	 * stream are restored on both the success and the failure path.
	 */
	public Token getNamespaces(Sequence seq) {
		boolean setwasempty;
		if (loadnameset == null) {
			loadnameset = new HashSet <String> ();
			setwasempty = true;
		} else setwasempty = false;
		
		Sequence qseq = createToken(TokenType.NAMESPACES, 0, seq, tokens.in);


		next(); // handle
		
		// Checked on the token after "namespaces"; the file name is the string value of that
		// token.
		if (!isString(current)) 
			throw new RuntimeException("Non-string parameter in namespases operator" +current.getPosition());
		qseq.addToken(current);
		String progname = (String) current.getObj();
		
		if (loadnameset.contains(progname)) {
			throw new RuntimeException("Loop in loading "+ progname + current.getPosition());
		}
		loadnameset.add(progname);

		Token prog = new Token(TokenType.PROGRAM, 0, null);
		
		
		CharStream in = CharStream.createCharStream();
		konto.pushIn1(in);
		try {
			InputStream is = Helper.getProtocolStream(progname);
			Reader rd = new BufferedReader (new InputStreamReader(is, "utf-8"));
			in.rewindCharStream(rd);
		} catch (Exception e) {
			konto.popIn1();
			loadnameset.remove(progname);
			if (setwasempty) loadnameset = null;
			throw new RuntimeException("Can not open namespaces resource " + progname +" "+e.getMessage());
		}

		// The previous flag is kept so that nested loads restore the outer caller's value and not
		// simply false.
		boolean currentonlynamespaces = konto.getHandler().onlynamespaces;
		konto.getHandler().onlynamespaces = true;
		
		// Use a fresh mapping while loading; the old one is restored afterwards.
		
		Map <String, String> m = konto.getHandler().setNewMapping();
		
		try {
			// Calling iterator() on the result forces the whole loaded program to be parsed; the
			// iterator itself is not used.
			konto.getHandler().execute(prog, konto, in).iterator(); // forces
																	// parsing
		} catch (Exception e) {

			konto.getHandler().onlynamespaces = currentonlynamespaces;
			konto.getHandler().setMapping(m);
			in.close();
			konto.popIn1();
			loadnameset.remove(progname);
			if (setwasempty) loadnameset = null;
			throw new RuntimeException("namespaces "+ progname + ") reports: "+e.getMessage());
		}
		loadnameset.remove(progname);
		
		konto.getHandler().onlynamespaces = currentonlynamespaces;
		
		// changing the namespaces mapping back
		
		konto.getHandler().setMapping(m);
		
		konto.popIn1();
		if (setwasempty) loadnameset = null;
	
		return qseq.parent();
	}
	
	/**
	 * Reads straight from the character stream, not the tokenizer. A '.' followed by a space or
	 * ';' gives the namespace asterisk (default ontology). An unprefixed name gives a PROP_NAME.
	 * Anything else throws.
	 */
	Token getPrefix() {
		if (tokens.in.ch == '.') {
			tokens.in.nextChk();
			if (Character.isSpaceChar(tokens.in.ch) || tokens.in.ch == ';') {
				tokens.in.eatSpacesChk();
				return new Token(TokenType.ASTERISK, Asterisk.AST_NS.ordinal(), null);
			}
			throw new RuntimeException("Invalid prefix in prefix modifier "
					+ current.getPosition());
		}
		if (tokens.in.isFirstNameLetter()) {
			String[]p = tokens.in.getQName();
			if (p[0] == null && p[1] != null && p[1] != "") {
				return new Token(TokenType.PROP_NAME, null, p[1], null);
			}
			throw new RuntimeException("Invalid prefix in prefix modifier "
					+ current.getPosition());
		}
		throw new RuntimeException("Ontology prefix not found in the "
				+ "prefix/ontology modifier " + current.getPosition());
	}

	/**
	 * "ontology;" creates a temporary ontology and maps it to the empty prefix. Otherwise a prefix
	 * (or '.') is followed by a URI string. A URI that appears as a key of the handler's mapping
	 * is first resolved to the real ontology name. getOntology then looks up the ontology and the
	 * prefix is mapped to it.
	 */
	public Token modifyOntology(Sequence seq) {

		Sequence qseq = createToken(TokenType.ONT_MODIFY_INSTR, 0, seq, tokens.in);
		

		if (current.getType() != TokenType.KEYWORD
				|| current.getValue() != KeyWord.ONTOLOGY.ordinal())
			throw new RuntimeException("Ontology keyword not found"
					+ current.getPosition());
		String prefix;
		String uri;
		// The raw character after the keyword is tested, so "ontology;" is recognised before any
		// token is read.
		if (tokens.in.ch == ';') {
			prefix = "";
			uri = createTempOntology(konto.getWorker());
			qseq.addToken(new Token(TokenType.DOT, 0, tokens.in));
			qseq.addToken(new Token(TokenType.BASIC_TYPE, 0, uri, tokens.in));
			next();
		} else {
			// getPrefix reads characters directly, so its token is put into current by hand; the
			// next() below then reads the URI string.
			current = getPrefix(); // next (or DoubleDot);
			qseq.addToken(current);
			if (current.getType() == TokenType.PROP_NAME)
				prefix = current.getName();
			else if (current.getType() == TokenType.ASTERISK)
				prefix = "";
			else
			{
				throw new RuntimeException("Ontology prefix not found in the "
						+ "ontology modifier " + current.getPosition());
			}
			next(); // next (or string);
			if (!isString(current))
				throw new RuntimeException("Ontology URI not found in the "
						+ "ontology modifier " + current.getPosition());
			qseq.addToken(current);
			uri = (String) current.getObj();
			next();
			if (konto.getHandler().getMapping().containsKey(uri)) { // mapped ontologies are resolved to their real names
				OntologyId ont = konto.getOntologyFromMap(uri);
				uri = konto.getWorker().name(ont.id());
			} 
		}
			OntologyId ont = konto.getOntology(uri);
			konto.putOntologyInMap(prefix, ont);
			
			if (current.isDelim(';'))
				next();
			
			qseq.parent().setName("ontology");
			return qseq.parent();
		
	}

	
	
	/**
	 * "prefix p target" maps p (or the empty prefix for '.') to an ontology URI. The target may be
	 * '.' or '*' (the default ontology), another prefix (its URI), or a string URI. The resolved
	 * URI must name an existing ontology, or the statement throws.
	 */
	public Token modifyPrefix(Sequence seq) {
		Sequence qseq = createToken(TokenType.ONT_MODIFY_INSTR, 0, seq, tokens.in);
		
		qseq.addToken(current);
		current = getPrefix();
		String prefix;
		if (current.getType() == TokenType.PROP_NAME)
			prefix = current.getName();
		else {
			prefix = "";
		}
		
		// When the next raw character does not start a name, the tokenizer reads the target (for
		// example a string); otherwise getPrefix reads it.
		if (!tokens.in.isFirstNameLetter() && tokens.in.ch != '*') next();
		else current = getPrefix();
		
		qseq.addToken(current);
		qseq.parent().setName("prefix");
		String uri;
		if (current.getType() == TokenType.DOT 
				|| current.getType() == TokenType.ASTERISK) { // "prefix . <ontology>" : map empty prefix to the default ontology. 
			uri = konto.getHandler().getUriByPrefix("", "prefix modifier");
		} else if (current.getType() == TokenType.PROP_NAME) {   // "prefix ontology_prefix" : map this prefix to the same ontology.
			uri=konto.getHandler().getUriByPrefix(current.getName(), "prefix modifier");
		} else if (isString(current)) // : opqqq map this prefix to opqqq.
			uri=(String)current.obj;
		else 
			throw new RuntimeException("Ontology URI not found in the "
					+ "prefix modifier " + current.getPosition());
		
		
		Entity e = konto.getWorker().entity(uri);
		if (e != Entity.ONTOLOGY)
			throw new RuntimeException("Ontology " + uri + " does not exist");

		next();
		
		konto.getHandler().putUriInMap(prefix, uri);
		
		if (current.isDelim(';'))
			next();
		return qseq.parent();

	}
	
	
	/**
	 * "require p uri" asks the worker to require the ontology, checks that the URI now names an
	 * ontology, and maps the prefix to it. Requiring the XML library URI also starts XML support.
	 * The heap URI is left alone when an "xheap" prefix is mapped; otherwise it becomes the
	 * default ontology's URI or, failing that, a fixed heap URI.
	 */
	public Token getRequire(Sequence seq) {
		Sequence qseq = createToken(TokenType.REQUIRE_INSTR, 0, seq, tokens.in);

		qseq.addToken(current);
		current = getPrefix(); 
		String prefix;
		if (current.getType() == TokenType.PROP_NAME)
			prefix = current.getName();
		else {
			prefix = "";
		}
		
		next(); // ontology prefix
		
		qseq.addToken(current);
		qseq.parent().setName("require");
		String uri;
		if (isString(current)) // : opqqq map this prefix to opqqq.
			uri=(String)current.getObj();
		else 
			throw new RuntimeException("Ontology URI not found in the "
					+ "require instruction " + current.getPosition());

		
		
		konto.getWorker().write().require(uri);
		Entity e = konto.getWorker().entity(uri);
		if (e != Entity.ONTOLOGY)
			throw new RuntimeException("Ontology " + uri + " does not exist");
		next();
		
		konto.getHandler().putUriInMap(prefix, uri);
		if (current.isDelim(';'))
			next();

		// Connecting libraries hardcoded
		if (uri.equals("http://xml.telnerio.org/")) {
			konto.xmlStart();
			String xheapuri = konto.getHandler().getMapping().get("xheap");
			if (xheapuri == null)  {
				xheapuri = konto.getHandler().getMapping().get("");
				if (xheapuri != null) {
					konto.getLE().setXMLHeap(xheapuri);
				} else  {
					xheapuri = "http://xml.telnerio.org/heap";
					konto.getLE().setXMLHeap(xheapuri);
				}
			} 
			konto.getLE().xmlisloaded = true;
		}
		return qseq.parent();
	}

	/**
	 * With a functor ("Cls(a, b C, ...)") the class is created when absent, and a name that is
	 * taken by another kind of entity is rejected. The properties in parentheses are applied after
	 * the superclasses from "extends" have been added. A body in braces applies each property as
	 * soon as it is read. At the end a constructor function named after the class is always
	 * registered through addFunction.
	 */
	public Token getClassModifier(Sequence seq) {

		Sequence qseq = createToken(TokenType.CLS_MODIFY_INSTR,
				KeyWord.CREATE_OR_UPDATE.ordinal(), seq, tokens.in);

		BoxWorker worker = konto.getWorker();
		next();
		String shortname = Helper.shortName(konto, current);
		String classname = konto.getFullName(current);
		
		
		Integer cl;
		String constrN = null;
		if (is(TokenType.FUNCTOR)) {
			cl = worker.id(classname);
			if (cl == null) {
				cl = worker.write().newClass(classname);
				current.setType(TokenType.CLASS_NAME);
			} else if (worker.entity(cl.intValue())!= Entity.ONTCLASS) {
				throw new RuntimeException ("The name "+ classname + " is occupied by another entity ("+
						worker.entity(cl.intValue()) + ")" + current.getPosition()); 
			} else {
				current.setType(TokenType.CLASS_NAME);
			}
			qseq.addToken(current);
			next();
			// A method keyword needs no ',' before it; the next getClassUpdater call reads it.
			while (!current.isDelim(')')) {
				getClassUpdater(qseq, classname, false);
				if (current.isDelim(',')) {
					next();
				} else if (current.isKw(KeyWord.FUNCTION)) {
					
				} else if (current.isDelim(';')) {
					throw new RuntimeException("Use ',' instead of ';'");
				} else if (current.isDelim(')')) {
					break;
				} 
				else if (current.getType() == TokenType.CLASS_NAME 
						|| current.getType() == TokenType.DATATYPE_NAME)
				{
					throw new RuntimeException ("Misplaced class/datatype name " + konto.getFullName(current)
							+". The syntax should be <property> <class/datatype name (optional)> <cardinality (optional)>. "
							+current.getPosition());
				} else
					throw new RuntimeException("Neither ',' nor ')' found in class modifier "
							+ current.getPosition());
			}
			
			// Builds a constructor whose parameters follow the parenthesised properties. For
			// properties a (no range) and b (range class C) in class Cls, it gives "def Cls($ont,
			// $_var_a, $_var_b C+) {...{a = $_var_a; b = $_var_b}; $newobjectvalue };", each name
			// with its prefix; the $ names need no default ontology.
			String attr = "";
			String modif = "";
			int i = 0;
			for (Token up : qseq) {
				if (up.getType() != TokenType.TPROP_UPDATER && up.getType() != TokenType.OPROP_UPDATER) continue;
				String nm = up.getSub(0).getName();
				Token tp = up.getSub(3);
				attr+=", "+"$_var_"+nm;
				if (!tp.equals(thingType)) {
					attr+=" "+Helper.shortName(konto, tp)+"+";
				}
				if (i > 0) modif+="; ";
				modif+=Helper.shortName(konto, up.getSub(0))+" = "+"$_var_"+nm;
				i++;
			}
			
			// i counts the properties in parentheses. With none, constrN stays null and the
			// one-argument constructor below is used.
			if (i>0) {
				constrN = "def "+shortname+"($ont"+attr+") {v:new-object($ont) as $newobjectvalue / "
					+ "v:add-object-class(%"+shortname+") / {"+ modif + 
				"}; $newobjectvalue };";
				
			}
		} else {
			// Without a functor, a PROP_NAME names a class to create or update through getClass,
			// while a CLASS_NAME is already known and only its id is looked up.
			if (!is(TokenType.PROP_NAME) && !is(TokenType.CLASS_NAME)) {
				throw new RuntimeException(
						"Class name not found in the class modifier "
						+ current.getPosition());

			}
			if (is(TokenType.PROP_NAME)) {
				String uri = konto.getTokenURI(current);
				cl = konto.getClass(current.getName(), uri, KeyWord.CREATE_OR_UPDATE).id();
				current.setType(TokenType.CLASS_NAME);
			} else {
				cl = worker.id(classname);
			}
			qseq.addToken(current);
		}

		next(); // class
		// "extends" must be an unprefixed keyword. Each listed class becomes a superclass unless
		// cl is already its subclass, so repeated declarations do not add duplicate links.
		if (is(TokenType.KEYWORD) && current.getName().equals("extends")
				&& current.getPrefix()==null) {
			next(); // extends
			while (is(TokenType.CLASS_NAME)) {
				qseq.addToken(current);
				Integer sup = worker.id(konto.getFullName(current));
				if (!RHelper.isSubclassOf(worker, cl, sup))
					worker.write().addSubclass(sup, cl);
				next();
				if (current.isDelim(','))
					next(); // ','
			}
			// A plain property name where a class is expected means the class does not exist.
			if (is(TokenType.PROP_NAME)) {
				throw new RuntimeException(
					"Class not found '" + konto.getFullName(current) + "'");
			}
		}
		
		// Only the updaters from the parentheses are in qseq at this point; updaters from the
		// brace body are applied inside getClassUpdater as they are parsed.
		for (Token up : qseq) {
			if (up.getType() != TokenType.TPROP_UPDATER && up.getType() != TokenType.OPROP_UPDATER) continue;
			propUpdate(up, cl);
		}

		// The declaration ends with either ';' or a brace body; with neither, nothing is consumed
		// here.
		if (current.isDelim(';')) {
			next();
		} else

		if (current.isDelim('{')) {
			next();
			if (!current.isDelim('}')) {
				do {
					getClassUpdater(qseq, classname, true);
					if (current.isDelim(';')) {
						next();
					} else if (current.isKw(KeyWord.FUNCTION)) {
					} else if (current.isDelim(',')) {
						throw new RuntimeException(
							"Use ';' instead of ',' in modifiers");
					} else if (current.isDelim('}')) {
						break;
					} else 
					if (current.getType() == TokenType.CLASS_NAME 
							|| current.getType() == TokenType.DATATYPE_NAME)
					{
						throw new RuntimeException ("Misplaced class/datatype name " + konto.getFullName(current)
								+". The syntax should be <property> <class/datatype name (optional)> <cardinality (optional)>. "
								+current.getPosition());
					} else
						throw new RuntimeException("Neither ';' nor '}' found in class modifier "
								+ current.getPosition());
				} while (!current.isDelim('}'));
			}
			getDelim('}', "class modifier");
			if (current.isDelim(';')) {
				next();
			}
		}
		if (constrN == null) {
			constrN = "def "+shortname+"($ont) {v:new-object($ont)/v:add-object-class(%"+shortname+")};";
		}
		addFunction(constrN);
		
		return qseq.parent();
	}

	// /////////////////////////////////

	Token getClassUpdater(Sequence seq, String classname, boolean check) {
		Token cur = null;
		BoxWorker worker = konto.getWorker();

		String shortname = Helper.shortName(konto, classname);

		String uri = worker.name(worker.ontology(worker.id(classname).intValue()));
		konto.getHandler().getPrefixByURI(uri);
		// Property editing 
		if (is(TokenType.PROP_NAME)) {
			Token name = current;
			next(); // property name
			Token defval = null;
			Token type = current;
			TokenType updater;
			if (is(TokenType.DATATYPE_NAME)) {
				updater = TokenType.TPROP_UPDATER;
				next();
			} else if (is(TokenType.CLASS_NAME)) {
				next(); // class name
				updater = TokenType.OPROP_UPDATER;
			} else if (current.isDelim(',') || current.isDelim(')')|| current.isDelim('}')
					|| current.isDelim(';') || current.isDelim('[') ) {
						updater = TokenType.OPROP_UPDATER;
						type = thingType;
			} else if (is(TokenType.PROP_NAME)) {
						throw new RuntimeException("Invalid property declaration: probably \""
								+ konto.getFullName(current) + "\" is not declared as class"
								+current.getPosition());
			} else {
						throw new RuntimeException("Invalid property declaration: expected for either class name,"+
								" datatype name or '}' "+current.getPosition());
			}
			
			Token min;
			Token max;
			if (current.isDelim('[')) {
						next(); // '['
				// A missing bound takes its default: "[1,]" gives min 1 and max -1 (unbounded),
				// and "[,5]" gives min 0 and max 5.
				if (isInt(current)) {
					min = current;
					next();
				} else {
					min = tzero;
				}
				if (!current.isDelim(','))
					throw new RuntimeException("',' not found in cardinality declaration "
							+ current.getPosition());
				next(); // ','
				if (isInt(current)) {
					max = current;
					next();
				} else {
					max = tinf;
				}
				if (!current.isDelim(']'))
					throw new RuntimeException("']' not found in cardinality declaration "
							+ current.getPosition());
				next(); // ']'
			} else {
				min = tzero;
				max = tinf;
			}
			
			Sequence qseq = createToken(updater, 0, seq, tokens.in);
			cur = qseq.parent();
			qseq.addToken(name);
			qseq.addToken(min);
			qseq.addToken(max);
			qseq.addToken(type);
			qseq.addToken(defval);
			String propsn = konto.getFullName(name);
			int cid = worker.id(classname);
			if (check)
				propUpdate(cur, cid);
		} 
		// Method (function) declaration
		else
		if (current.isKw(KeyWord.FUNCTION)) { 
						
			// startpos steps back one position to include the character already read for the
			// keyword token. For example, startpos 99 and filePosition 141 give endpos 140 and
			// copy 41 characters, indices 99 to 139.
			int startpos = tokens.in.getFilePos()-1;
			Token fundec = getFunctionDeclaration(seq, classname, "def");
			int endpos = (filePosition-1);
			int length = endpos-startpos;
			char[] code = new char[length];
			konto.getHandler().progtext.getChars(startpos, endpos, code, 0);
			
			String cd = "def "+shortname+" "+(new String (code));
			Token head = fundec.getSub(0);
			String name = head.getName();
			int arity = head.getSeq().size();
			
			konto.getHandler().librettoEnv.addFunction(konto, name, uri, arity, cd); 
			
		} 
		else 
		if (current.isKw(KeyWord.GENERATOR)) { 
			throw new RuntimeException(
					"Generators can not be defined within class declarations"
							);

		} else {
			String nm = "";
			if (current.getName() != null)
				nm = '"'+current.getName()+'"'+" is ";
			else if (current.getObj() != null)
				nm = "\""+current.getObj()+"\""+" is ";
			throw new RuntimeException("Invalid property name ("+nm
					+current.getType() + ")");

		}
		return cur;
	}
	
	/**
	 * Applies one updater to class cid. A CLASS_NAME adds a superclass. A datatype property is
	 * created and given domain and range only where they are unset. An object property always gets
	 * cid as its domain and gets a range unless it is thingType. When creation throws, the
	 * property is accepted only if an existing property of the same kind and name is already on
	 * cid with the same range; otherwise the original error message is thrown again.
	 */
	@SuppressWarnings("null")
	public void propUpdate(Token updater, Integer cid) {
			Sequence qseq = updater.getSeq();
			
			
			if (updater.getType() == TokenType.CLASS_NAME) {
				ClassId sup = konto.getClass(updater.getName(), konto.getTokenURI(updater), KeyWord.UPDATE);
				BoxWorker worker = konto.getWorker();
				if (!RHelper.isSubclassOf(worker, cid, sup.id()))
					worker.write().addSubclass(sup.id(), cid);
			} else if (updater.getType() == TokenType.TPROP_UPDATER) {
				String name = qseq.get(0).getName();
				String uri = konto.getTokenURI(qseq.get(0));
				OntologyId ont = konto.getOntology(uri);
				// min and max come from the updater's Integer tokens; tinf gives -1 and tzero
				// gives 0, and neither of these defaults is annotated.
				int min = (Integer) qseq.get(1).getObj(); 
				int max = (Integer) qseq.get(2).getObj();
				TypeId range = Helper.getDatatype (konto, qseq.get(3));
				BoxWorker worker = konto.getWorker();
				BoxWriter writer = worker.write();
				String propname = worker.name(ont.id(), name);
				Integer prop;
				try {
					prop = writer.newTProperty(propname);
				} catch (Exception e) {
					prop = worker.id(propname);
					boolean check = false;
					if (prop != null) {
						if (worker.entity(prop.intValue()) != Entity.TPROPERTY) {
							throw new RuntimeException("Entity named "
									+ propname + " already exists "
									+ "(" + worker.entity(prop.intValue()) + ")");
						}
						int tpr[] = worker.tprops(cid);
						for (int t : tpr) {
							if (t == prop) {
								if (worker.range(prop.intValue()) != range.id())
									throw new RuntimeException("Invalid range for property "+worker.name(prop.intValue()));
								check = true;
								break;
							}
						}
					}
					if (!check) {
						throw new RuntimeException(e.getMessage());
					}
				}
				if (worker.domain(prop) == null)
					writer.setDomain(prop, cid);
				if (worker.range(prop)== null)
					writer.setRange(prop, range.id());
				if (min != 0)
					writer.annotate(prop, "http://telnerio.org/#mincard", String
							.valueOf(min));
				if (max != -1)
					writer.annotate(prop, "http://telnerio.org/#maxcard", String
							.valueOf(max));
			} else {
				String name = qseq.get(0).getName();
				String uri = konto.getTokenURI(qseq.get(0));
				OntologyId ont = konto.getOntology(uri);
				int min = (Integer) qseq.get(1).getObj(); 
				int max = (Integer) qseq.get(2).getObj();
				Token t = qseq.get(3);
				ClassId range;
				if (t.equals(thingType)) {
					range =null;
				} else {
					range = konto.getClass(t.getName(), konto.getTokenURI(t), KeyWord.UPDATE);
				}
				
				BoxWorker worker = konto.getWorker();
				BoxWriter writer = worker.write();
				String propname = worker.name(ont.id(), name);
				Integer prop;
				try {
					prop = writer.newOProperty(worker.name(ont.id(), name));
				} catch (Exception e) {
					prop = worker.id(propname);
					boolean check = false;
					if (prop != null) {
						if (worker.entity(prop.intValue()) != Entity.OPROPERTY) {
							throw new RuntimeException("Entity named "
									+ propname + " already exists "
									+ "(" + worker.entity(prop.intValue()) + ")");
						}
						int opr[] = worker.oprops(cid);
						for (int o : opr) {
							if (o == prop) {
								// For an untyped object property (range null) any existing range
								// is accepted.
								if (range != null && worker.range(prop.intValue()) != range.id())
									throw new RuntimeException("Invalid range for property "+worker.name(prop.intValue()));
								check = true; break;
							}
						}
					}
					if (!check) {
						throw new RuntimeException(e.getMessage());
					}
				}
				writer.setDomain(prop, cid);
				if (range != null)
					writer.setRange(prop, range.id());
				if (min != 0)
					writer.annotate(prop, "http://telnerio.org/#mincard", String
							.valueOf(min));
				if (max != -1)
					writer.annotate(prop, "http://telnerio.org/#maxcard", String
							.valueOf(max));

				qseq.get(4);
					
			}

	}
									
	// /////////////////////////////////
	
	public Token getMapObject(Sequence seq, Token cltoken) {

		Sequence qseq = createToken(TokenType.MAP_OBJECT_CREATOR,
				KeyWord.CREATE_OR_UPDATE.ordinal(), seq, tokens.in);

		if (cltoken != null) // token "class" is detected above;
			qseq.addToken(cltoken);

		while (is(TokenType.CLASS_NAME)) { // several classes can be listed.
			qseq.addToken(current);
			next(); // class
		}

		boolean out = true;
		while (out) {
			// Modifier;
			if (current.getType() == TokenType.MAP) {
				qseq.addToken(current);
				getObjectModifier(qseq, true);
			}
			// Object;
			else if (current.getType() == TokenType.OBJ_NAME) {
				getObjectSelector(qseq);
				if (current.isDelim('{'))
					getObjectModifier(qseq, true);
			} else {
				out = false;
			}
			if (current.isDelim(',')) {
				next();
			}
		}
		return qseq.parent();
	}

	// /////////////////////////////////

	Token getObjectSelector(Sequence seq) {
		// handles and names
		if (!is(TokenType.OBJ_NAME))
			throw new RuntimeException("Object name not found "+current.getPosition());

		// Create token
		seq.addToken(current);
		Token cur = current;
		next();

		return cur;
	}

	// /////////////////////////////////

	final void getObjectUpdater(Sequence seq, boolean inCreator) {

		// If left part is variable
		if (current.isVar() && tokens.in.ch == '=')
			getVarAssignment(seq);
		else {
			getPropCommand(seq, inCreator);
			seq.parent().setValue(seq.parent().getValue()+1); // updaters counter
		}
	}

	/**
	 * With no head, a new PATH_EXP is started, and a leading '/' adds the all-objects step. With a
	 * head, the head token itself is turned into the PATH_EXP and a copy of it becomes the first
	 * step, so a parent that already holds the head now holds the path. Steps are separated by '/'
	 * (dropped) or EMPTY_CONTEXT tokens (kept); hashead is true only for the first step after a
	 * head.
	 */
	private Token getPath(Sequence seq, Token head) {
		if (head == null) {
			
			Sequence qseq = createToken(TokenType.PATH_EXP, 0, seq, tokens.in);
			if (current.isSlash()) {
				qseq.addToken(allObj);
				next(); // '/'
			}
			seq = qseq;
		} else {
			Token cp = head.copy(tokens.in);
			head.setType(TokenType.PATH_EXP);
			seq = head.getNewSeq();
			
			seq.addToken(cp);
			if (is(TokenType.OPER, Operation.FIELD)) {
				next();
				Token field = getVar(seq, false);
				field.setType(TokenType.SET_FIELD);
			}
		}

		while (true) {
			getStep(seq, head != null);
			if (current.isSlash()) {
				next(); // '/'
			} else if (current.getType() == TokenType.EMPTY_CONTEXT) { 
				seq.addToken(current);
				next(); // '/'
			} else {
				break;
			}
			head = null;
		}
		return seq.parent();
	}

	/**
	 * Without a head, reads one basic step (name, variable, call, set, inverse, literal, anonymous
	 * block and so on). It then attaches suffixes in a loop — predicate, '!', sorter, modifier,
	 * index, field — and repeats while any suffix matched, so suffixes can be chained, as in
	 * "p[1]{...}[x]".
	 */
	private Token getStep(Sequence seq, boolean hashead) {
		Token cur = null;

		// A star as in myclass.* 
		// without a definite context (without a parent).

		if (is(TokenType.OPER, Operation.MULT)) {
			// A bare '*' means every name in the default ontology, so a default ontology must be
			// defined.
			current.setType(TokenType.ASTERISK);
			current.setValue(Asterisk.AST_NS.ordinal());
			current.setPrefix(null);
			
			if (konto.getTokenURI(current) == null) 
				throw new RuntimeException(
					"Can not use '*' because default ontology is not defined "
					+ current.getPosition());
		}
		
		if (!hashead) {
			// A class name followed directly (with no queued token) by '&' or a name letter begins
			// an object creator; a following field or index uses the class as a property.
			if (is(TokenType.CLASS_NAME) && tokens.isQueueEmpty()
					&& (tokens.in.ch == '&' || tokens.in.isFirstNameLetter())) {
				hashead = true;

				// Object creators
				Token cltok = current;
				next(); // class
				if (is(TokenType.CLASS_NAME) || is(TokenType.MAP)
						|| is(TokenType.OBJ_NAME)) // No localuri check.
					getMapObject(seq, cltok);

				// Class as property
				else if (is(TokenType.OPER, Operation.FIELD) || is(TokenType.INDX_OPER)) 
					seq.addToken(cltok);
				else 
					throw new RuntimeException("Misplaced property name"+current.getPosition());

			} else if (!is(TokenType.PROP_NAME) && !is(TokenType.OBJ_NAME)
					&& !is(TokenType.CLASS_NAME)
					&& !is(TokenType.DATATYPE_NAME)
					&& !is(TokenType.ASTERISK) && !is(TokenType.EMBEDDED_LANG)
					&& !is(TokenType.DOT) && !is(TokenType.DDOT) &&
					!is(TokenType.EMPTY_CONTEXT)) {

				if (is(TokenType.QUESTION)) {
					cur = current;
					cur.setType(TokenType.VAR_REF);
					// A '?' becomes the special variable "_0", "_1" and so on, as in getPathTerm.
					if (questionVarNum > questionVarNumNumber)
						throw new RuntimeException("Too many question marks in the path "+ current.getPosition());
					String v = "_"+String.valueOf(questionVarNum);
					questionVarNum++;
					cur.setName(v);
					cur.setValue(vars.checkVar(cur.getName()));
					seq.addToken(current);
					next();
				} else if (is(TokenType.VAR_REF)) {
					cur = current;
					// putVar returns -1 for a name it cannot resolve, which is reported as an
					// undefined variable.
					int varnum = vars.putVar(cur.getName());
					if (varnum == -1) throw new RuntimeException("Variable "+cur.getName()+ " is undefined "+ current.getPosition());
						cur.setValue(varnum);
					seq.addToken(current);
					next();
				} else if (is(TokenType.FUNCTOR)) {
					
					cur = getFunCall(seq);
				} else if (current.isDelim('(')) {
					cur = getPathSet(seq);
				} else if (is(TokenType.OPER, Operation.INVERSE)) {
					next(); // ^-
					if (!is(TokenType.PROP_NAME))
						throw new RuntimeException(
							"Inversed property id not found "
							+ current.getPosition());
					
					String fn = konto.getFullName(current);
					Entity pe = konto.getWorker().entity(fn);
					// handling inverse keys
					if (current.isKey()) {
						current.setType(TokenType.INVERSE_KEY);
					} else if (pe == Entity.TPROPERTY) {
						current.setType(TokenType.INVERSE_TPROP_NAME);
					} else if (pe == Entity.OPROPERTY) {
						current.setType(TokenType.INVERSE_OPROP_NAME);
					} else {
						throw new RuntimeException (
								"The inverse operator must be applied to a property ("+pe+" found)");
					}
					
					cur = current;
					seq.addToken(current);
					next();
				} else if (is(TokenType.OPER, Operation.EVAL)) {
					next(); // *-
					if (!is(TokenType.PROP_NAME))
						throw new RuntimeException("evaluated property id not found "+ current.getPosition());
					current.setType(TokenType.GET_FIELD);
					cur = current;
					seq.addToken(current);
					next();
				} else if (is(TokenType.MAP)) {
					cur = getMapObject(seq, null);
				} else if (current.isKw(KeyWord.BREAKKW)) {
					current.setType(TokenType.BREAK);
					seq.addToken(current);
					next();
				} else if (current.isKw(KeyWord.RETURNKW)) {
					current.setType(TokenType.RETURN);
					seq.addToken(current);
					Token retn = current;
					next();
					// The return value is optional. It is absent when else or a closing or
					// separating delimiter follows; a following '/' or '{' throws.
					if (current.isKw(KeyWord.ELSE))  
						;
					else if (current.isDelim(',') 	// next term begins
						|| current.isDelim(';')		// short instruction
						|| current.isDelim('}')		// iteration modifier closes
						|| current.isDelim(')')		// set or function call closes
						|| current.isDelim(']')		// predicate closes
					); 
					else if (current.isSlash()) {
						throw new RuntimeException("Unreachable path step after 'return' "+current.getPosition());
					} else if (current.isDelim('{')) {
						throw new RuntimeException("Object modifiers {...} are not allowed as " +
								"'return' parameters. Use anonymous functions `{...}! instead."
							+current.getPosition());
					}
					else 
						getPathTerm(retn.getSeq());
				} else if (is(TokenType.INDX_OPER)) {
					cur = current;
					seq.addToken(cur);
					getPathTerm(cur.getSeq());  // index of the set operator
				} else if (is(TokenType.ENTITY_TYPE) || is(TokenType.STRING_SEGMENT)
						|| is (TokenType.BASIC_TYPE) || is(TokenType.LIB_TYPE)) {
					Sequence qseq = createToken(TokenType.SET_EXP, 0, seq, tokens.in);
					Token set = qseq.parent();
					qseq.addToken(current);
					next(); // value
				}
				else if (is(TokenType.ENTITY_TYPE)) {
					seq.addToken(current);
					next(); // value
				} else if (is(TokenType.ANONYM_FUN)) {
					Token af = getObjectModifier(seq, false);
					af.setType(TokenType.ANONYM_FUN);
				} else if (current.isDelim('{')) {
					Token cl = seq.getLast();
					if (cl != null && cl.getType() == TokenType.CLASS_NAME) 
						throw new RuntimeException("Libretto is asked to modify all values of class "
							+konto.getFullName(cl)+" "+cl.getPosition()+
							". For "
							+"safety reasons, please confirm it by inserting the dot between the class and the bracket," +
							" like \"" + cl.getName() +" / . {...\"");
					Token fun = getObjectModifier(seq, false);
					// anonymous function
					if (fun.getType() == TokenType.OBJ_MODIFIER) {
						fun.setType(TokenType.ANONYM_FUN);
					}
					
				} else if (is(TokenType.INDX))
					throw new RuntimeException(
						"Misplaced 'index' expression (can not be used in paths "
						+ current.getPosition());
				else if (is(TokenType.OPER) && current.getValue() == Operation.LT.ordinal()) {
					XMLCompiler h = new XMLCompiler (konto, seq, tokens.in);
					next(); // Next token is a result of the compiler.
				} else {
					throw new RuntimeException("Invalid path step (" + current.getType()
						+ ") "+ current.getPosition());
				}
			} else if (is(TokenType.PROP_NAME)) {
				// "_" followed directly by '{' is an anonymous block. Its variables are numbered
				// in a fresh scope starting at -1, and number = -varnum-1 is the count of locals:
				// three new names leave varnum at -4, giving 3.
				if (current.isWord("_")) {
					if (tokens.in.ch != '{')
						throw new RuntimeException("'{' is missed in the anonymous block");
					next();
					Sequence qseq = createPolishToken(TokenType.QUOTED_EXP, 0, seq, tokens.in);
					Token af = getObjectModifier(qseq, false);
					// anonymous function
					if (af.getType() == TokenType.OBJ_MODIFIER) {
						af.setType(TokenType.ANONYM_FUN);
					}
					HashMap<String, Integer> localvarnums = varnums;
					varnums = new HashMap <String, Integer> ();
					Map <Integer, Token> localvarsinanonym = varsinanonym;
					varsinanonym = new HashMap <Integer, Token> ();
					this.varnum = -1;
					funVarsChk(af, varnums);
					af.setInfo(varsinanonym);
					af.setNumber(-varnum-1);
					varnums = localvarnums;
					varsinanonym = localvarsinanonym;
				} else {
					checkProtected();
					cur = current;
					seq.addToken(current);
					next();
				}
			} else {
				
				cur = current;
				seq.addToken(current);
				next();
			}
		}// /end of basic token

		// add map modifiers and indexed operations

		boolean key;
		do {
			key = false;

			// Query "in" argument (The condition syntax is "in [ condition ]")

			if (current.isDelim('[')) {
				next(); // Delim '[';
				
				// If after '[' sits an integer, it is a simplified index
				// like in [i]. It uses the index variable 
				if (tokens.in.ch==']' && current.getType()==TokenType.BASIC_TYPE
						&& current.getObj() instanceof Integer
						&& ((Integer)current.getObj()).intValue()>=0) {
					Sequence qseq = createToken(TokenType.PREDICATE, 0, seq, tokens.in);
					Sequence s = createPolishToken(TokenType.TERM_EXP, 0, qseq, tokens.in);
					Token eq = new Token(TokenType.OPER, Operation.EQ.ordinal(), "=", null);
					Token idx = new Token(TokenType.VAR_REF, konto.getHandler().indexVarNumber, "i_", null);
					idx.setName("_i");
					s.addToken(current);
					s.addToken(eq);
					s.addToken(idx);
					next(); // integer
					next(); // ']'
				} else  getPredicate(seq, "in path step");
				key = true;
			}

			// '!' replaces the token before it, in place, with a call to the predefined eval
			// function. Arity is 1 for a plain '!' and 2 when "!(...)" gives parameters or the
			// escaper token carries an argument. Parameters are allowed only on quoted anonymous
			// declarations. The call records the current varnums map, and the function must
			// already be in the table.
			if (is(TokenType.ESCAPER)) {
				Token last = seq.getLast();
				if (last == null)
					throw new RuntimeException("Escaped expression missed "+current.getPosition());
				Token escape = current;
				String prefix = konto.getHandler().getPrefixByURI("http://telnerio.org/");
				Token fun = new Token (TokenType.FUN_CALL,  prefix, StringFuncs.EVAL_FUN, null);
				fun.getSeq().addToken(last.copy(null));
				int arity;
				if (tokens.in.ch == '(') { // expression with parameters in parentheses, as in !(...)
					next(); // '!' delim;
					if (last.getType() == TokenType.QUOTED_EXP) {
						Token quoted = last.getSub(0);
						if (quoted.getType() != TokenType.DECLARE_INSTR)
							throw new RuntimeException("Parameters in !(..) can be applied only to anonymous functions" + current.getPosition());
					}
					Sequence qseq = createPolishToken(TokenType.QUOTED_EXP, 0, fun.getSeq(), tokens.in);
					Token af = getPathSet(qseq);
					// Backward (leftward) check of new variables			
					
					checkVarsInQuoted(af);
					arity = 2;

				} else {
					if (last.getType() == TokenType.QUOTED_EXP) {
						Token af = last.getSub(0);
						arity = 1;
						next();
					} else if (escape.getObj()==null) {
						arity = 1;
						next();
					} else {
						fun.getSeq().addToken((Token)escape.getObj());
						arity = 2;
						next();
					}
				}
				
				int numb = functions.checkFunction(konto.getFullName(fun), arity);
				if (numb == -1) throw new RuntimeException(
						"Something wrong in the escaper, can not find the predefined function "+
							StringFuncs.EVAL_FUN+"/"+arity);
				fun.setValue(numb);
				fun.setObj(varnums);
				last.copyFrom(fun);
			}

			// A sorter wraps everything parsed so far in this sequence.
			if (current.isDelim('<')) { // sorter
				getSorter(seq);
				key = true;
			}

			// Property editor to a set ('{' ... '}')

			if (current.isDelim('{')) {
				
				// To catch an error like "a / class / {...}
			
				Token cl = seq.getLast();
				// A modifier right after a class name would change every instance of the class, so
				// "class / . {...}" is required to confirm it.
				if (cl != null && cl.getType() == TokenType.CLASS_NAME) 
					throw new RuntimeException("Libretto is asked to modify all values of class "
						+konto.getFullName(cl)+" "+cl.getPosition()+
						". For "
						+"safety reasons, please confirm it by inserting the dot between the class and the bracket," +
						" like \"" + cl.getName() +" / . {...\"");
				
				Token modif = getObjectModifier(seq, false);
				// switch
				if (modif.getType() == TokenType.SWITCH) {
					// A switch applied to a path is marked apart from a switch used as a modifier
					// body.
					modif.setType(TokenType.MODIF_SWITCH);
				}
			key = true;
			}

			if (current.getType() == TokenType.INDX_OPER) {
				// Set index (like seq[1])
				cur = current;
				seq.addToken(current);
				next(); // Indx operator
				// The index is an atomic value (a variable gets a global number), a function call
				// or a parenthesised set, and it is stored inside the index operator's sequence.
				if (current.isAtomic()) {
					if (current.isVar()) 
						current.setValue(vars.putVar(current.getName()));
					cur.getSeq().addToken(current);
					next(); // Number
				} else if (current.getType() == TokenType.FUNCTOR) {
					getFunCall(cur.getSeq());
				} else
				if (current.isDelim('('))  {
					getPathSet(cur.getSeq());
				} else
					throw new RuntimeException(
						"Something wrong in the index operation "
						+ current.getPosition());
				key = true;
			}
			if (is(TokenType.OPER, Operation.FIELD)) {
				next(); // '*='
				Token field = getVar(seq, false);
				field.setType(TokenType.SET_FIELD);
				key = true;
			}
		} while (key);
		return cur;
	}

	/**
	 * Properties whose names start with '_' are protected. They are reachable only inside a
	 * function whose context class is the property's domain or is listed in worker.subclasses of
	 * that domain.
	 */
	private void checkProtected () {
		if (current.getName().charAt(0) == '_') {
			BoxWorker worker = konto.getWorker();
			if (functionclass == null || worker.entity(functionclass)!= Entity.ONTCLASS) {
				throw new RuntimeException ("No access to protected property "
						+current.getName()+" "+current.getPosition());
			}
			int cid = worker.id(functionclass);
			int pid = konto.getProperty(current).id();
			int rid = worker.domain(pid);
			if (cid!= rid) {
				boolean check = false;
				for (int i : worker.subclasses(rid)) {
					if (i == cid){
						check = true;
						break;
					}
				}
				if (!check)
					throw new RuntimeException ("No access to external protected property "+current.getName()+
							" from this function definition" + current.getPosition());
				// this dependent property is defined in the subclass!
			}
		}
		
	}
	
	// ////////

	Token getFunCall(Sequence seq) {
		// The functor "_" opens an anonymous function declaration wrapped in QUOTED_EXP. Any other
		// functor becomes a FUN_CALL holding its arguments, and arity is the count of arguments,
		// so f(a, b) gives 2. The number is looked up by full name and arity; if there is no
		// entry, a new one is pushed, so a call does not fail here when no entry exists yet.
		if (!is(TokenType.FUNCTOR))
			throw new RuntimeException("Function id not found "	+ current.getPosition());
		if (current.getName().equals("_")) {
			Sequence qseq = createPolishToken(TokenType.QUOTED_EXP, 0, seq, tokens.in);
			getQuotedPar(qseq);
			return qseq.parent();
		} else {
			current.setType(TokenType.FUN_CALL);
			seq.addToken(current);
			Sequence qseq = current.getSeq();
			Token funcall = current;
			next(); // Functor
			int arity = 0;
			{ // Local target
				boolean notfirst = false;
				while (!current.isDelim(')')) {
					if (notfirst) {
						if (current.isDelim(','))
							next(); // delim
						else if (current.isDelim(')')) {
							break;
						} else
							throw new RuntimeException(
								"Comma  or ')' missed in function call ("
								+ funcall.getName() + ") "
								+ current.getPosition());
					} else
						notfirst = true;
					getPathTerm(qseq);
					arity++;
				}
			}
			next(); // ')'
			
			int numb = functions.checkFunction(konto.getFullName(funcall), arity);
			if (numb == -1) numb = functions.pushFunction(konto.getFullName(funcall), arity);
			funcall.setValue (numb);
			return funcall;
		}
	}

	// ///////////////////////////////////

	Token getIfExpression(Sequence seq) {
		
		// Children are condition, then-term and else-term. "else" or ',' may separate the
		// branches, and the third term is read whether or not a separator is present.
		Sequence qseq = createToken(TokenType.IF_EXP, 0, seq, tokens.in);

		if (!current.isIfKw())
			throw new RuntimeException("'if' keyword not found "
					+ current.getPosition());
		next(); // IF

		if (!current.isDelim('('))
			throw new RuntimeException(
					"If-condition must be enclosed in parentheses "
					+ current.getPosition());
		next(); // Delim '('

		getPathTerm(qseq);

		if (!current.isDelim(')')) {
			if (current.getType() == TokenType.PROP_OPERATOR) {
				throw new RuntimeException(
					"Misplaced assignment in if-condition");
			}
			throw new RuntimeException(
					"If-condition closing parenthesis not found "
					+ current.getPosition());
		}

		next(); // Delim ')'
		getPathTerm(qseq);

		if (current.isElseKw())
			next(); // ELSE
		else if (current.isDelim(',')) {
			next(); // ','
		}
		getPathTerm(qseq);
		return qseq.parent();
	}

	/**
	 * "()" gives an empty SET_EXP. Between terms the ',' is optional: the loop skips one if
	 * present and reads terms until ')'.
	 */
	private Token getPathSet(Sequence seq) {
		if (!current.isDelim('('))
			throw new RuntimeException("set opening parenthesis not found "
					+ current.getPosition());
		next(); // '('

		// Check for new set

		Sequence qseq = createToken(TokenType.SET_EXP, 0, seq, tokens.in);

		if (current.isDelim(')')) {
			next();
			return qseq.parent();
		} else {
			
			getPathTerm(qseq);

			if (is(TokenType.GEN_RULE)) { 
				throw new RuntimeException (
						"The switch syntax has been changed. Now it is {case cond1 => expr1; ...}");
			}
			while (!current.isDelim(')')) {
				if (current.isDelim(',')) {
					next(); // ','					
				}
				getPathTerm(qseq);
			}
			next(); // ')'
		}
		return qseq.parent();

	}

	/**
	 * Gives the anonymous declaration its own capture map. funVarsChk fills it, and it is stored
	 * as the declaration's info, where a later check of an enclosing function reads it.
	 */
	private Token getQuotedPar(Sequence seq) {
		Map <Integer, Token> localvarsinanonym = varsinanonym;
		
		varsinanonym = new HashMap <Integer, Token> ();
		Token qfun = getFunctionDeclaration(seq, null, "ano");
		qfun.setInfo(varsinanonym);
		varsinanonym = localvarsinanonym;
		return qfun;
	}

	private Token getPredicate(Sequence seq, String where) {
		
		Sequence qseq = createToken(TokenType.PREDICATE, 0, seq, tokens.in);
		Token cur = getPathTerm(qseq);
		getDelim(']', "predicate (" + where + ")");
		
		return cur;
	}

	Token getSorter(Sequence seq) {
		
		// Everything parsed so far under the parent is copied and the parent cleared. The new
		// SORTER becomes the parent's only child, with the copied path as its first child and the
		// comma-separated keys in a separate Sequence stored in obj.
		Token father = seq.parent();
		Token path = father.copy(tokens.in);  
		seq = father.clear();
		Sequence qseq = createToken(TokenType.SORTER, 0, seq, tokens.in);
		qseq.addToken(path);
		Sequence ss = new Sequence (null, (short) 1);
		if (!is(TokenType.DELIM, Delimiter.LANGLE))
			throw new RuntimeException("Opening '<[' for sorter not found "
					+ current.getPosition());
		next(); // '<'

		
		while (true) {
			getPathTerm(ss);
			if (current.isDelim(',')) {
				next(); // ','
				continue;
			}
			break;
		}

		qseq.parent().setObj(ss);
		if (!is(TokenType.DELIM, Delimiter.RANGLE))
			throw new RuntimeException("Closing ']>' for sorter not found "
					+ current.getPosition());
		next(); // '>'
		return qseq.parent();
	}

	Token getPropOperator() {
		Token cur = current;

		if (!is(TokenType.PROP_OPERATOR))
			throw new RuntimeException(
					"Operator ('=', '+=', '.=', '--') not found, "+
					"or no space between property id and '--' in "+
					"object modifier "
						+ current.getPosition());

		next(); // property assignment/model.
		return cur;
	}

	/**
	 * Parses the left term. If no property operator follows, the PROPERTY_COMMAND node is replaced
	 * by the term itself, so a modifier may hold bare terms. Otherwise the left side must be a
	 * single path. Its last property step (trailing predicates are skipped) is marked as edited,
	 * and the operator is appended to the path with its right-hand term as its child; a delete
	 * operator takes no right-hand term.
	 */
	Token getPropCommand(Sequence seq, boolean inCreator) {
		
		Sequence qseq = createToken(TokenType.PROPERTY_COMMAND, 0, seq, tokens.in);
		
		Token cur = qseq.parent();

		
		Token t = getPathTerm(qseq);
		if (!is(TokenType.PROP_OPERATOR)) { 
			seq.substituteLast(t);
			return cur;
		}
		
		// More than one element means the left term contains operators, not just a path.
		if (t.seq.size() > 1) {
			throw new RuntimeException(
					"Expression instead of path found in the left part of the property command " +current.getPosition());
		}
		Token p = t.getSeq().getLast();
		// A lone property name has no PATH_EXP of its own, so the TERM_EXP wrapper is retyped in
		// place and its sequence kind changed from 2 to 1.
		if (p.getType() == TokenType.PROP_NAME) {
			t.setType(TokenType.PATH_EXP);
			t.seq.type = 1;
		} else if (p.getType() == TokenType.PATH_EXP) {
			qseq.substituteLast(p);
		}

		Token path = qseq.get(0);
		Sequence pseq = path.getSeq();
		Token edited = null;
		for (int i = pseq.size()-1; i >=0; i--) {
			Token tok = pseq.get(i);
			switch (tok.getType()) {
			case INVERSE_OPROP_NAME:
				throw new RuntimeException(
						"Inverse o-properties can not be modified by property commands " + current.getPosition());
				
			case PROP_NAME:
				tok.setType(TokenType.EDITED_PROP_NAME);
				edited = tok;
				break;		
			case PREDICATE:
				continue;
			default:
				throw new RuntimeException(
						"Invalid (e.g. collection-wise) path step after "+
						"the modified property in the assignment command " 
						+ current.getPosition());
			}
			break;
		}
		if (edited == null)
			throw new RuntimeException
			("Modified property not found in the path of the property command "+current.getPosition());
		
		Token op = getPropOperator();
		op.setType(TokenType.OBJ_MODIFY_INSTR);
		// "Rightmost" is marked only when the edited property is the last step, with no predicate
		// after it.
		if (pseq.getLast().getType()==TokenType.EDITED_PROP_NAME) {
			op.setRightmostEditedProp();
			edited.setRightmostEditedProp();
			if (inCreator) {
				edited.setAsPropInObjCreator();
				op.setAsPropInObjCreator();
			}
		}
		pseq.addToken(op);

		if (op.getValue() != Operator.DELETE_VALUE.ordinal())
			getPathTerm(op.getSeq());
		
		return cur;
	}

	/**
	 * Numbers the variables of a quoted expression in a scope of its own (slots from -1), records
	 * what it takes from outside in info and the local count in number, then puts back the
	 * caller's map and capture table.
	 */
	private void checkVarsInQuoted (Token af) {
		HashMap<String, Integer> localvarnums = varnums;
		varnums = new HashMap <String, Integer> ();
		Map <Integer, Token> localvarsinanonym = varsinanonym;
		varsinanonym = new HashMap <Integer, Token> ();
		this.varnum = -1;
		funVarsChk(af, varnums);
		af.setInfo(varsinanonym);
		af.setNumber(-varnum-1);
		varnums = localvarnums;
		varsinanonym = localvarsinanonym;
	}
	
	/**
	 * Reads "name(" then parameters, each a variable with an optional type and '*'; "()" gives
	 * arity 0. The arity is stored as the head's value, and the types are appended after the
	 * context entry already in argtype.
	 */
	Token getFunHead(Sequence seq, List <String> argtype, List <T> argcard) {
		if (current.getType() != TokenType.FUNCTOR)
			throw new RuntimeException(
					"Functor not found in function declaration ("
					+ current.getType() + ") " + current.getPosition());
		Token head = current;
		seq.addToken(head);

		Sequence qseq = head.getSeq();
		next(); // Functor
		int arity = 0;
		if (!current.isDelim(')')) {
			while (true) {
				getVar(qseq, false);
				arity++;  
				getType(argtype, argcard);
				if (current.isDelim(','))
					next(); // delim
				else
					break;
			}
		}
		head.setValue (arity);
		
		getDelim(')', "function head");
		return head;
	}

	
	
	/**
	 * Main expression loop. waitingForValue is true at the start and after an infix operator, and
	 * false after an operand. Tokens are added to a Polish-notation TERM_EXP. A token that fits
	 * none of the cases, or a value where an operator is expected, ends the term and is left in
	 * current for the caller.
	 */
	public Token getPathTerm(Sequence seq) {
		Token head;

		boolean waitingForValue = true;
		Sequence pseq = createPolishToken(TokenType.TERM_EXP, 0, seq, tokens.in);

		while (true) {
			head = pseq.getLast();

			// $ (variable) handler
			if (current.isKw(KeyWord.VARKW)) {
				next(); // "var"
				if (current.getType() == TokenType.PROP_NAME || current.getType() == TokenType.VAR_REF) {
					if (current.getPrefix() != null) {
						throw new RuntimeException("Qualified names for variables are not allowed at "+current.getPosition());
					} 
					current.setType(TokenType.VAR_REF);
				} else	throw new RuntimeException("Variable name not found at "	+ current.getPosition());
			}
			if (current.isDelim('(')) {
				if (waitingForValue) {
					getPathSet(pseq);
					waitingForValue = false;
					continue;
				}
			} else if (current.getType() == TokenType.VAR_REF) {
				// To do: a variable in the property position and destruction
				if (waitingForValue) {
					// A variable followed directly by '=' becomes an ASSIGN_INSTR whose right side
					// is the rest of the term.
					int varnum = vars.putVar(current.getName());
					current.setValue(varnum);
					Token cur0 = current;
					next(); // variable
					if (is(TokenType.PROP_OPERATOR, Operator.ASSIGN)) {
						Sequence qseq = createToken(TokenType.ASSIGN_INSTR, pseq, tokens.in);
						qseq.addToken(cur0);
						
						next(); // Assigner
						getPathTerm(qseq);
					} else
						pseq.addToken(cur0);
					waitingForValue = false;
					continue;
				}
			} else {
				if (current.isValue()) {
					
					if (!waitingForValue)
						throw new RuntimeException("Misplaced value '"+current+"' "+ current.getPosition());
					
					if (current.getType() == TokenType.MAP) {
						getMapObject(pseq, null);
						waitingForValue = false;
						continue;
					} else if (is(TokenType.CLASS_NAME) && tokens.isQueueEmpty()
							&& (tokens.in.ch == '&' || tokens.in.isFirstNameLetter())) {
						Token cltok = current;
						next(); // class
						if (is(TokenType.CLASS_NAME) || is(TokenType.OBJ_NAME) || is(TokenType.MAP)) // No localuri check.
							getMapObject(pseq, cltok);
						else if (is(TokenType.OPER, Operation.FIELD) || is(TokenType.INDX_OPER)) {
							// A class followed by a field or index is the head of a path.
							pseq.addToken(cltok);
							head = pseq.getLast();
							getPath(pseq, head);
						} else {
							pseq.addToken(cltok);
						}
						waitingForValue = false;
						continue;
					}// Anonymous function
					else if (is(TokenType.ANONYM_FUN)) {
						
						getPath(pseq, head);
						waitingForValue = false;
						continue;

					}

					if (current.getType() == TokenType.QUESTION) {
						if (questionVarNum > questionVarNumNumber)
							throw new RuntimeException("Too many question marks in the path "+ current.getPosition());
						current.setType(TokenType.VAR_REF);
						String v = "_"+String.valueOf(questionVarNum);
						questionVarNum++;
						current.setName(v);
						current.setValue(vars.checkVar(current.getName()));
					}
					if (is(TokenType.PROP_NAME)) {
						if (current.isWord("_")) {
							if (tokens.in.ch != '{')
								throw new RuntimeException("'{' is missed in the anonymous block");
							next();

							Sequence qseq = createPolishToken(TokenType.QUOTED_EXP, 0, pseq, tokens.in);
							Token af = getObjectModifier(qseq, false);
							if (af.getType() == TokenType.OBJ_MODIFIER) {
								af.setType(TokenType.ANONYM_FUN);
							}
							checkVarsInQuoted(af);
							waitingForValue = false;
							continue;
						}
						else checkProtected();
					}
					pseq.addToken(current);
					Token former = current.copy(null);
					next();
					// A property name directly followed by an object name usually means a class
					// name was mistyped, so an error is raised at once.
					if ((former.getType() == TokenType.PROP_NAME)  
						&& current.getType() == TokenType.OBJ_NAME) // maybe the guy has forgotten the delimiter ';'?
						throw new RuntimeException("Misplaced property name "+konto.getFullName(former)+
								". Probably, error in a class name");
					waitingForValue = false;
					continue;

				} else if (is(TokenType.OPER, Operation.INVERSE)) {
					if (waitingForValue) {
						getPath(pseq, null);
						waitingForValue = false;
						continue; // Must be checked!
					}
				} else if (isYieldKw()) {
					// yields is -1 outside collection-wise declarations, so yield is rejected
					// there. Inside, it counts the yields.
					if (yields < 0) {
						throw new RuntimeException("Misplaced yield operator " +
								"(can be only in collection-wise function declarations and sequence generators"
							+current.getPosition());
					}
					yields++;
					Token yield = current;
					current.setType(TokenType.YIELD);
					
					next();
					getPathTerm(yield.getSeq());
					
					pseq.addToken(yield);
					continue;
				} else	if (current.isKw(KeyWord.BREAKKW))  {
					
					current.setType(TokenType.BREAK);
					pseq.addToken(current);
					next();
					continue;
				} else	if (current.isKw(KeyWord.RETURNKW))  {
					
					current.setType(TokenType.RETURN);
					pseq.addToken(current);
					Token retn = current;
					next();
					if (current.isKw(KeyWord.ELSE))  
						;
					else if (current.isDelim(',') 	// next term begins
						|| current.isDelim(';')		// short instruction
						|| current.isDelim('}')		// iteration modifier closes
						|| current.isDelim(')')		// set or function call closes
						|| current.isDelim(']')		// predicate closes
					); 
					else if (current.isSlash()) {
						throw new RuntimeException("Unreachable path step after 'return' "+current.getPosition());
						}
					else 
						getPathTerm(retn.getSeq());
					continue;
				} else if (is(TokenType.OPER) && current.getValue() != Operation.FIELD.ordinal()) {
					if (waitingForValue && current.getValue()== Operation.MULT.ordinal()) {
						current.setType(TokenType.ASTERISK);
						current.setValue(Asterisk.AST_NS.ordinal());
						waitingForValue = false;
					}
					else if (waitingForValue && current.getValue()== Operation.MINUS.ordinal()) {
						current.setValue(Operation.UMINUS.ordinal());
					} 
					else if (waitingForValue && current.isInfixOp() && current.getValue() == Operation.LT.ordinal()) {
						// The compiler gets the term sequence and the raw stream; the next() after
						// it reads the token that follows.
						XMLCompiler h = new XMLCompiler (konto, pseq, tokens.in);
						waitingForValue = false;
						next(); // Next token is a result of the compiler.
						continue;
					}  
					
					else if (current.isInfixOp()) {
						if (waitingForValue) {
							throw new RuntimeException("Left argument missed for infix operation '"
								+current.getObj()+"' "
								+ current.getPosition());
						}
						waitingForValue = true;
					}
					else if (current.isPrefixOp() && !waitingForValue) {
						break;
					} 
					pseq.addToken(current);
					
					next(); // operation
					continue;
				}
				else if (isYieldKw()) {
					throw new RuntimeException("Operation yield can not be a path step. Please use parentheses, if necessary.");
				}
				else if (is(TokenType.ESCAPER)) {
					if (waitingForValue) 
						throw new RuntimeException("Misplaced escaper '!' "+current.getPosition());
					Token last = pseq.getLast();
					if (last == null)
						throw new RuntimeException("Escaped expression missed "+current.getPosition());
					Token escape = current;
					String prefix = konto.getHandler().getPrefixByURI("http://telnerio.org/");
					Token fun = new Token (TokenType.FUN_CALL,  prefix, StringFuncs.EVAL_FUN, null);
					fun.getSeq().addToken(last.copy(null));
					int arity;
					if (tokens.in.ch == '(') { // expression with parameters in parentheses, as in !(...)
						next(); // '!' delim;
						if (last.getType() == TokenType.QUOTED_EXP) {
							Token quoted = last.getSub(0);
							if (quoted.getType() != TokenType.DECLARE_INSTR)
								throw new RuntimeException("Parameters in !(..) can be applied only to anonymous functions" + current.getPosition());
						}
						Sequence qseq = createPolishToken(TokenType.QUOTED_EXP, 0, fun.getSeq(), tokens.in);
						Token af = getPathSet(qseq);
						// Backward (leftward) check of new variables			
						checkVarsInQuoted(af);
						arity = 2;
	
					} else {
						if (last.getType() == TokenType.QUOTED_EXP) {
							Token af = last.getSub(0);
							arity = 1;
							next();
						} else
						if (escape.getObj()==null) {
							arity = 1;
							next();
						} else {
							fun.getSeq().addToken((Token)escape.getObj());
							arity = 2;
							next();
						}
					}
					
					int numb = functions.checkFunction(konto.getFullName(fun), arity);
					if (numb == -1) throw new RuntimeException(
							"Something wrong in the escaper, can not find the predefined function "+StringFuncs.EVAL_FUN+"/"+arity);
					fun.setValue(numb);
					fun.setObj(varnums);
					last.copyFrom(fun);
					continue;
				}
				else if (is(TokenType.FORALL_QUANT)) {
					
					// The preceding path or header is turned in place into the for-all token: its
					// old content is copied to be the first child and the predicate follows.
					if (waitingForValue) 
						throw new RuntimeException("The left part of forall-quantifier is missed "+current.getPosition());
					Token last = pseq.getLast();
					if (last == null)
						throw new RuntimeException("Path for for-all quantifier missed " +current.getPosition());
					 
					if (last.getType()!=TokenType.PATH_EXP && !isAllowedPathHeader(last))
						throw new RuntimeException("Invalid left argument of the for-all quantifier "+current.getPosition());
			
					
					Token path = last.copy(tokens.in);
					last.copyFrom(current);
					Sequence qseq =  last.getNewSeq();
					qseq.addToken(path);
					next(); // "*-";
					getPredicate(qseq, "in for-all operator");
					waitingForValue = false;
					continue;
				} else
				if (is(TokenType.FUNCTOR)) {
					if (waitingForValue) {

						getFunCall(pseq);
						waitingForValue = false;
						continue; // Must be checked!
					}
				} else
				if (current.isDelim('{')) {
					getPath(pseq, head);
					waitingForValue = false;
					continue;
				} else if (is(TokenType.SLASH) || is(TokenType.EMPTY_CONTEXT)
						|| current.isDelim('[') || current.isDelim('<') || current.isDelim('{')
						|| is(TokenType.OPER,  Operation.FIELD) || is(TokenType.INDX_OPER)
					) {
					
					// After an operator the previous token cannot head a path. Only '/' or an
					// empty-context token can then start a new path from all objects; for the
					// empty-context case, current is retyped to SLASH before getPath continues.
					if (!isAllowedPathHeader(head)) {
						
						// evaluation
						if (is(TokenType.SLASH) || is(TokenType.EMPTY_CONTEXT)) {
							Token tk; 
							if (is(TokenType.SLASH)) {
								tk = allObj.copy(tokens.in);
							} else {
								tk = current.copy(tokens.in);
								current.setType(TokenType.SLASH);
							}
							pseq.addToken(tk);
							getPath(pseq, tk);
						} else
							throw new RuntimeException("Misplaced term or predicate "+ current.getPosition());
					}
					else getPath(pseq, head);	
					waitingForValue = false;
					continue;
				} else if (current.isIfKw()) {
					if (waitingForValue) {
						getIfExpression(pseq);
						waitingForValue = false;
						continue; // Must be checked!
					}
				} else if (current.isForKw()) {
					if (waitingForValue) {
						getForExpression(pseq);
						waitingForValue = false;
						continue; // Must be checked!
					}
				} else if (is(TokenType.QUOTE))
					throw new RuntimeException("Misplaced quote '`' "+ current.getPosition());
				else if (is(TokenType.PROP_OPERATOR, Operator.ASSIGN) && !waitingForValue
						&& seq != null && seq.parent().getType() == TokenType.PREDICATE) {
					// In the term of a predicate '=' compares, as '==' does: [@t1='1'].
					current.setType(TokenType.OPER);
					current.setValue(Operation.EQ.ordinal());
					current.setObj("=");
					continue;
				}
				 
			} 
			// Any token that is not handled above ends the term; it stays in current for the
			// caller.
			break;
		}
		pseq.piChecker();
		inAsCatcher(pseq);

		return pseq.parent();
	}
	
	/**
	 * For each 'in' operator, the token after it is copied into the operator's obj, and its place
	 * in the sequence becomes the integer literal 0. funVarsChk then walks the obj.
	 */
	private static void inAsCatcher (Sequence seq) {
		for (int i =0; i < seq.size(); i++) {
			if (seq.get(i).isInOp()) {
				seq.get(i).obj = new Token(TokenType.BASIC_TYPE, 0, Integer.valueOf(0), null).copyFrom(seq.get(i+1));
				seq.get(i+1).type = (TokenType.BASIC_TYPE);
				seq.get(i+1).obj = 0;
			}
		}
	}
	
	private static boolean isAllowedPathHeader(Token tok) {
		return tok!=null && (
			tok.getType() == TokenType.PROP_NAME || tok.getType() == TokenType.FUN_CALL
			|| tok.getType() == TokenType.SET_EXP || tok.getType() == TokenType.OBJ_NAME
			|| tok.getType() == TokenType.ASTERISK || tok.getType() == TokenType.CLASS_NAME
			|| tok.getType() == TokenType.VAR_REF  
			|| tok.getType() == TokenType.INVERSE_OPROP_NAME || tok.getType() == TokenType.DOT
			|| tok.getType() == TokenType.DDOT
			|| tok.getType() == TokenType.EMPTY_CONTEXT || tok.getType() == TokenType.TERM_EXP
			|| tok.getType() == TokenType.PATH_EXP || tok.getType() == TokenType.GET_FIELD
			|| tok.getType() == TokenType.MAP_OBJECT_CREATOR
			|| tok.getType() == TokenType.QUESTION || tok.getType() == TokenType.BASIC_TYPE
			|| tok.getType() == TokenType.STRING_SEGMENT
			|| tok.getType() == TokenType.EMBEDDED_LANG
			|| tok.getType() == TokenType.QUOTED_EXP
		    || tok.getType() == TokenType.ENTITY_TYPE );
			
	}

	
	/**
	 * Consumes the delimiter d or throws with the location text.
	 */
	void getDelim(char d, String where) {
		if (!current.isDelim(d))
			throw new RuntimeException("Missing '" + d + "' in " + where + " "
					+ current.getPosition());
		next(); // Delim;
	}

	void getKeyword(KeyWord kw, String where) {
		if (current.getType() != TokenType.KEYWORD
				|| current.getValue() != kw.ordinal())
			throw new RuntimeException("Missing keyword'" + kw.name() + "' in "
					+ where + " " + current.getPosition());
		next(); // Keyword
	}

	/**
	 * An optional word that is missing is simply not consumed; a required one throws.
	 */
	void getWord(String word, boolean optional, String msg) {
		if (current.getType() != TokenType.PROP_NAME
				|| current.getPrefix() != null
				|| !current.getName().equals(word)) {
			if (!optional)
				throw new RuntimeException("Missing '" + word + "' in " + msg
						+ " " + current.getPosition());
		} else
			next(); // keyword
	}

	public static Sequence createToken(TokenType type, Sequence seq,
			CharStream in) {
		return createToken(type, 0, seq, in);
	}

	/**
	 * Adds a new token to seq and returns the token's own child sequence, so callers fill it in
	 * place.
	 */
	public static Sequence createToken(TokenType type, int value, Sequence seq,
			CharStream in)
	{
		Token qu = new Token(type, value, in);
		seq.addToken(qu);
		return qu.getSeq();
	}
	
	// Polish notation
	public static Sequence createPolishToken(TokenType type, int value, Sequence seq,
			CharStream in)
	{
		// seq may be null, and the token is then not attached anywhere; getAutomatum relies on
		// this to keep rule conditions out of the tree. The child sequence has kind 2 (Polish).
		Token qu = new Token(type, value, in);
		if (seq!=null)
			seq.addToken(qu);
		qu.setSeq(new Sequence (qu, (short) 2));
		return qu.getSeq();
	}

	boolean is(TokenType tp, KeyWord v) {
		return current.getType() == tp && current.getValue() == v.ordinal();
	}

	boolean is(TokenType tp, Delimiter v) {
		return current.getType() == tp && current.getValue() == v.ordinal();
	}

	boolean is(TokenType tp, Operation v) {
		return current.getType() == tp && current.getValue() == v.ordinal();
	}

	boolean is(TokenType tp, Operator v) {
		return current.getType() == tp && current.getValue() == v.ordinal();
	}

	boolean is(TokenType tp) {
		return (current.getType() == tp);
	}

	/**
	 * State names are unprefixed words.
	 */
	boolean isState() {
		return current.getType() == TokenType.PROP_NAME
				&& current.getPrefix() == null;
	}

	boolean isState(String name) {
		return isState() && current.getName().equals(name);
	}

	public boolean isEOF() {
		return current.isEOF();
	}

	public static boolean isInt(Token tp) {
		return tp.getType() == TokenType.BASIC_TYPE && tp.getObj() instanceof Integer;
	}
	
	public static boolean isLong(Token tp) {
		return tp.getType() == TokenType.BASIC_TYPE && tp.getObj() instanceof Long;
	}

	public static boolean isDouble(Token tp) {
		return tp.getType() == TokenType.BASIC_TYPE && tp.getObj() instanceof Double;
	}

	public static boolean isString(Token tp) {
		return tp.getType() == TokenType.BASIC_TYPE && tp.getObj() instanceof String;
	}

	public boolean isQueryKw() {
		return current.isQueryKw();
	}

	public boolean isOntologyKw() {
		return current.isKw(KeyWord.ONTOLOGY);
	}

	public boolean isRequireKw() {
		return current.isKw(KeyWord.REQUIRE);
	}

	public boolean isClassKw() {
		return current.isKw(KeyWord.CLASS);
	}

	public boolean isPrefixKw() {
		return current.isKw(KeyWord.PREFIX);
	}
	
	public boolean isYieldKw() {
		return current.isKw(KeyWord.YIELDKW);
	}
	
	public boolean isFunctionDeclarationKw() {
		return current.isFunctionDeclarationKw();
	}

	/**
	 * Records filePosition before reading and skips comment tokens. An opening string segment
	 * starts an interpolated string. Each "${...}" part is parsed as a term through recursive
	 * next() and getPathTerm calls, and the next literal segment is read until the closing quote.
	 * current becomes a STRING_SEGMENT with value 1 whose sequence alternates literal and term
	 * tokens.
	 */
	public void next() {
		oldcurrent = current;
		filePosition = tokens.in.getFilePos();
		do {
			current = tokens.nextToken();
		} while (current.isComment());
		
		// parsing quoted strings
		
		if (current.isOpenStringSegment()) {
			
			Token tmpoldcurrent = oldcurrent;
			Token stringchain = new Token (TokenType.STRING_SEGMENT, 0, tokens.in);
			char curquote = current.getName().charAt(0); // ", `, or ', the character describes the closing quote.
			
			Sequence seq = stringchain.getSeq();
			current.setType(TokenType.BASIC_TYPE);
			seq.addToken(current);
			boolean issegment;
			do {
				next(); // parse code inside '${'.
				tokens.in.setSegments(false);     // temporarily don't parse ${..} as a quotation 
				getPathTerm(seq);
				tokens.in.setSegments(true);     // avoid reading '}' as an operation
				if (!current.isDelim('}')) {
					throw new RuntimeException("Closing '}' not found in the string chain " + current.getPosition());
				}
				current = Tokens.getNextStringSegment(tokens.in, curquote); 
				curquote = current.getName().charAt(0);
				seq.addToken(current);
				issegment = current.isOpenStringSegment(); // either ${ again, or String string as the end.
				current.setType(TokenType.BASIC_TYPE);
			} while (issegment); 
			
			// A "!name" right after the closing quote wraps each interpolated term in a
			// one-argument call to that function. For example, "a${$x}b"!f gives "a", f($x), "b".
			current = new Token (TokenType.STRING_SEGMENT, 1, tokens.in);
			if (tokens.in.ch == '!') {
				tokens.in.nextChk();
				if (tokens.in.isFirstNameLetter ()) {
					String[] qname = tokens.in.getQName();
					String prefix = qname[0];
					String name = qname[1];
					Token fun = new Token (TokenType.FUN_CALL, prefix, name, null);
					int numb = functions.checkFunction(konto.getFullName(fun), 1);
					if (numb == -1) 
						numb = functions.pushFunction(konto.getFullName(fun), 1);
					fun.setValue(numb);
					for (Token s : seq)  {
						if (s.getType()==TokenType.TERM_EXP) {
							Token nw = fun.copy(null);
							nw.getSeq().addToken(s.copy(null));
							s.copyFrom(nw);
						}
					}
				}  
			}
			current.setSeq(seq);		
			// The nested next() calls changed oldcurrent; it goes back to the token that came
			// before the string.
			oldcurrent = tmpoldcurrent;
		}

	}

	public void addEmbeddedLanguage(EmbeddedLanguage el) {
		tokens.addEmbeddedLanguage(el);
	}

	/**
	 * Numbers from the counter are never reused: genID("v") returns "v1", then "v2".
	 */
	String genID(String prefix) {
		idgencounter++;
		return prefix + idgencounter;
	}

	/**
	 * Saves the stream and oldcurrent, switches to the new stream, reads its first token, then
	 * gives it a fresh program-text buffer. Only popIn matches it, and popIn does not restore
	 * current.
	 */
	public void pushIn (CharStream inin) {
		StreamState ss = new StreamState();
		
		ss.tmpin = tokens.in;
		ss.segments = tokens.in.areSegments();
		tokens.in = inin;
		ss.tmpoldcurrent = oldcurrent;
		next(); // x this does not take into account:
				// the stack. One can test this
				// by importing one function via another
		streamStack.push(ss); 
		ss.progtext = konto.getHandler().progtext;
		ss.filePosition = filePosition;
		konto.getHandler().progtext = new StringBuilder();
		tokens.in.setExtbuffer (konto.getHandler().progtext);
	}
	
	public void popIn () {
		StreamState ss = streamStack.pop();
		tokens.in = ss.tmpin;
		oldcurrent = ss.tmpoldcurrent;
		tokens.in.setSegments(ss.segments);
		konto.getHandler().progtext = ss.progtext;
		filePosition = ss.filePosition;
	}
	
	/**
	 * Unlike pushIn, saves current instead of oldcurrent, so popIn1 can put the previous token
	 * back as current. Reading the first token of the new stream is optional.
	 */
	public void pushIn1 (CharStream inin, boolean next) {
		StreamState ss = new StreamState();
		
		ss.tmpin = tokens.in;
		ss.segments = tokens.in.areSegments();
		tokens.in = inin;
		ss.tmpoldcurrent = current;
		if (next) next(); // x this does not take into account:
				// the stack. One can test this
				// by importing one function via another
		streamStack.push(ss);
		ss.progtext = konto.getHandler().progtext;
		ss.filePosition = filePosition;
		konto.getHandler().progtext = new StringBuilder();
		tokens.in.setExtbuffer (konto.getHandler().progtext);
	}
	
	public void popIn1 () {
		StreamState ss = streamStack.pop();
		tokens.in = ss.tmpin;
		current = ss.tmpoldcurrent;
		tokens.in.setSegments(ss.segments);
		konto.getHandler().progtext = ss.progtext;
		filePosition = ss.filePosition;
	}
	

	
	/**
	 * A URL with an http, https or ftp scheme, dot-separated host labels and an optional path.
	 */
	public static String URI_REGEXP="(http|ftp|https):\\/\\/[\\w\\-_]+(\\.[\\w\\-_]+)*([\\w\\-\\.,@?^=%&amp;:/~\\+]*[\\w\\-\\@?^=%&amp;/~\\+])?";

	/**
	 * Same URL followed by a '#' fragment of word characters.
	 */
	public static String URIP_REGEXP = URI_REGEXP + "#[\\w\\-_]+";
	public static Pattern uripattern = Pattern.compile(URI_REGEXP);
	public static Pattern urippattern = Pattern.compile(URIP_REGEXP);

	public static boolean checkURI(String uri) {
		// matches() requires the whole string to fit the pattern.
		return uripattern.matcher(uri).matches();
	}

	public static boolean checkURIP(String uri) {
		return urippattern.matcher(uri).matches();
	}
	
	/**
	 * A token is marked collection-wise when it calls a collection-wise function or any part of
	 * its sequence does; otherwise it is marked element-wise.
	 */
	void setCollectionWiseTok(Token tok) {
		boolean cw = false;
		Sequence seq = tok.getSeq();
		if (tok.getType() == TokenType.FUN_CALL) {
			if (!isElementWiseFun (tok)) cw = true;
		} 
		if (!cw && seq != null) {
			cw = isCollectionWiseSeq(seq);
		}
		if (cw) {
			tok.setAsCollectionWise();
		} else tok.setAsElementWise();
		
	}
	
	/**
	 * Scans for a collection-wise part. PREDICATE falls through to examine its sub-token. In an
	 * OBJ_MODIFIER a variable is paired with the value at the next index. PATH_EXP returns at
	 * once, with the result for its first step only. DDOT is always collection-wise. FUN_CALL
	 * falls into the empty default.
	 */
	private boolean isCollectionWiseSeq(Sequence sequence) {
		for (Token tok : sequence) {
			if (tok == null) continue;
			switch (tok.getType()) {
			case PREDICATE:
				tok = tok.getSub();  
			case SET_EXP:
			case TERM_EXP:
			case IF_EXP:               
			case STRING_SEGMENT:
			case SWITCH:
				if (isCollectionWiseSeq(tok.getSeq())) return true; break; 
			case OBJ_MODIFIER:
				Sequence mseq = tok.getSeq();
				for (int i = 0; i < mseq.size(); i++) {
					Token mtok = mseq.get(i);
					if (mtok.isVar()) {
						i++;
						Token varvalue = mseq.get(i);
						if (isCollectionWiseSeq(varvalue.getSeq())) return true;
					} else if (mtok.getType() == TokenType.PROPERTY_COMMAND) {
						if (isCollectionWiseSeq(mtok.getSub(0).getSeq())) return true; 
					}
						
				}
				break;
			case PATH_EXP:
				return 
					isCollectionWiseSeq(tok.getSeq().get(0).createSingleton());
			case DDOT:
				return true;
			case ANONYM_FUN:
			case QUOTED_EXP: 
				if (isCollectionWiseSeq(tok.getSeq())) return true; break;
			case FUN_CALL:
				if (!isElementWiseFun(tok)) return true;
			default:
			}
		}
		return false;
	}
	
	public boolean isElementWiseFun (Token cur) {
		int fnum = cur.getValue();
		// A missing definition throws with name/arity in the message, so the caller does not have
		// to check for null.
		FunctionDef fd = functions.getDefinition(fnum);
		if (fd == null)
			throw new RuntimeException("Function "
				+ konto.getFullName(cur) + "/" + cur.getSeq().size()
				+ " not defined " + cur.getPosition());
		return !fd.isCollectionWise();
	}

	/**
	 * Parses a "def ..." string through a temporary stream and registers it with the handler's
	 * environment. The registered text is funcode up to endpos, one position before filePosition
	 * after the declaration.
	 */
	public Integer addFunction(String funcode) {
		CharStream in = CharStream.createCharStream();
		in.rewindString(funcode);
		konto.pushIn0(in);
		next();
		int startpos = 0;
		// Throwaway parent, so the declaration is never attached to the program tree.
		Sequence qseq = new Sequence (new Token (TokenType.FUN_CALL, 0, null));
		Token instruction = getFunctionDeclaration(qseq, null, "def");
		int endpos = (filePosition-1);
		int length = endpos-startpos;
		Token head = instruction.getSub(0);
		String name = head.getName();
		String uri = konto.getTokenURI(head);
		int arity = head.getSeq().size();
		Integer fnum = konto.getHandler().librettoEnv.addFunction(konto, name, uri, arity, funcode.substring(0, endpos));
		konto.popIn1();
		return fnum;
		
	}
}
