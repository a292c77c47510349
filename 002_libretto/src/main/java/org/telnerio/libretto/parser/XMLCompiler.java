/*
 * Compiles an XML literal read from a character stream into the interpreter's token tree, as
 * nested calls to four XML functions. The constructor parses one element through getElement, which
 * recurses through getBody, getText and getEntity. Each literal piece becomes an elem, attr or
 * text call, and each piece after elem is wrapped in an add call. Each braced expression becomes a
 * fresh variable in the shared head token, and its parsed expression goes, in the same order, into
 * the shared paramset token. The constructor then places the element and paramset in the two
 * quoted arguments of a function call built on the caller's sequence, and swaps the parser's
 * variable bookkeeping for fresh values while it does so. A static table of named character
 * references serves both the element parser and the public lookup helpers.
 */
package org.telnerio.libretto.parser;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.telnerio.libretto.LocalContext;
import org.telnerio.libretto.function.StringFuncs;
import org.telnerio.libretto.getchar.CharStream;
import org.telnerio.libretto.helper.Helper;

/**
 * All parsing runs inside the constructor. head, paramset and varcounter collect state across the
 * whole element tree, including nested elements, because getElement recurses through getBody and
 * getText on this same instance.
 */
public class XMLCompiler {
	/**
	 * Function URIs passed to checkFunction in funcall. funcall also maps each one to its short
	 * token name in four matching branches, so a new constant here needs a matching branch there.
	 */
	public static final String ELEM="http://xml.telnerio.org/#elem";
	public static final String ATTR="http://xml.telnerio.org/#attr";
	public static final String TEXT="http://xml.telnerio.org/#text";
	public static final String ADD="http://xml.telnerio.org/#add";
	/**
	 * Named character references keyed by name, without '&' and ';', and matched case-sensitively.
	 * The static initializer fills the table once; getEntity, getCharEntity and html5entities only
	 * read it.
	 */
	private static final Map<String,Integer> entities=new HashMap<String,Integer>();
	/**
	 * Single cursor shared by every parsing method. getElement, getText, getBody and getEntity
	 * each leave it at a fixed position that the next step relies on, so changing where one of
	 * them stops breaks its callers.
	 */
	private CharStream in;
	private LocalContext lc;
	/**
	 * Taken from lc.getParser() in the constructor and used there to save, reset and restore
	 * varnum around the checks.
	 */
	private Parser parser;
	/**
	 * SET_EXP token that collects, in source order, the parsed expression of every braced
	 * occurrence in attributes and content. Its i-th child pairs with the i-th variable in head,
	 * and it becomes the content of the second quoted argument of the generated call.
	 */
	private Token paramset;
	/**
	 * FUNCTOR named "_" whose sequence receives one VAR_REF for each braced expression. It becomes
	 * child 0 of the DECLARE_INSTR, ahead of the OBJ_MODIFIER holding the element.
	 */
	private Token head;
	/**
	 * Generated names are varprefix followed by the counter after it is incremented. The first
	 * braced expression gets "var1", the second "var2", and counting runs on through nested
	 * elements because the counter belongs to the instance.
	 */
	private String varprefix="var";
	private int varcounter=0;

	static {
		// Runs once during class initialization, so the table is full before any constructor or
		// static lookup can read it.
		setHTML5Entities();
	}

	/**
	 * Parses one element from in and adds to seq a two-argument call whose arguments are the
	 * quoted declaration (head plus the element) and the quoted paramset. getQName is called on in
	 * straight away, so the stream must already be where the element name starts. On return the
	 * stream has moved past the element's final '>'.
	 */
	public XMLCompiler(LocalContext lc,Sequence seq,CharStream in) {
		this.lc = lc;
		this.in = in;
		parser=lc.getParser();
		// qun is a scratch parent. paramset and the top element's PATH_EXP wrapper need a sequence
		// to be created in, and both are later added to the final tree through aseq and oseq.
		Token qun=new Token(TokenType.QUOTED_EXP,0,null);
		// head is built detached here. getvar results are appended to it while getElement runs,
		// and only afterwards is it added to dseq.
		head=new Token(TokenType.FUNCTOR,0,null);
		head.setName("_");
		// createToken returns the new SET_EXP token's own child sequence, so its parent field is
		// the token that paramset keeps.
		Sequence pseq=Parser.createToken(TokenType.SET_EXP,0,qun.getSeq(),in);
		paramset = pseq.parent;
		// varnums, varnum and varsinanonym are saved and replaced with a fresh map, -1 and a fresh
		// map. The checks on this literal therefore start from empty state, whatever the
		// surrounding code had recorded. All three saved values are put back near the end of the
		// constructor.
		HashMap<String,Integer> localvarnums=lc.getParser().varnums;
		HashMap<String,Integer> varnums=new HashMap<String,Integer>();
		lc.getParser().varnums=varnums;
		int localvarnum=parser.varnum;
		parser.varnum=-1;
		Map<Integer,Token> localvarsinanonym=lc.getParser().varsinanonym;
		lc.getParser().varsinanonym=new HashMap<Integer,Token>();
		// Parses the whole element while the fresh parser state is installed. head and paramset
		// are only complete after this call, which is why the tree is assembled after it.
		Token elem=getElement(qun.getSeq());
		// Builds the two-argument call from seq and arity 2. The two createPolishToken calls below
		// then supply, in order, the quoted declaration and the quoted paramset inside that call's
		// sequence.
		Token fun=Helper.createFun(lc,seq,"http://telnerio.org/",StringFuncs.EVAL_FUN,2,in);
		Sequence qseq=Parser.createPolishToken(TokenType.QUOTED_EXP,0,fun.getSeq(),in);
		// dseq is the DECLARE_INSTR sequence inside the first quoted argument. It gets head as
		// child 0 and an OBJ_MODIFIER holding the element as child 1, the two positions funVarsChk
		// reads below.
		Sequence dseq=Parser.createToken(TokenType.DECLARE_INSTR,qseq,in);
		dseq.addToken(head);
		Sequence oseq=Parser.createToken(TokenType.OBJ_MODIFIER,1,dseq,in);
		oseq.addToken(elem);
		// Second quoted argument of the call. It holds only paramset, so the expressions stay
		// apart from the declaration that names their variables.
		Sequence aseq=Parser.createPolishToken(TokenType.QUOTED_EXP,0,fun.getSeq(),in);
		aseq.addToken(paramset);
		// The DECLARE_INSTR token and paramset get the same fresh varsinanonym map object as their
		// info, the one installed on the parser above.
		dseq.getParent().setInfo(lc.getParser().varsinanonym);
		paramset.setInfo(lc.getParser().varsinanonym);
		// Reset again before the checks, so numbering during funVarsChk starts from -1 whatever
		// parsing the braced expressions in getElement left in varnum.
		parser.varnum=-1;
		// The three checks run against the fresh varnums map in this order: head, then the
		// element's modifier, then paramset.
		lc.getParser().funVarsChk(dseq.get(0),lc.getParser().varnums);
		lc.getParser().funVarsChk(dseq.get(1),lc.getParser().varnums);
		lc.getParser().funVarsChk(paramset,lc.getParser().varnums);
		// Both tokens record how many entries the fresh map holds after all three checks. For
		// example, if the checks leave three entries, both the declaration token and paramset get
		// number 3. varnums is the local map installed into the parser above, so its size still
		// counts only what was added after the swap.
		dseq.getParent().setNumber(varnums.size());
		paramset.setNumber(varnums.size());
		// Puts back the caller's parser state saved before parsing, so the code after the literal
		// sees its own variable maps and counter again.
		lc.getParser().varsinanonym=localvarsinanonym;
		lc.getParser().varnums=localvarnums;
		parser.varnum=localvarnum;
		// getElement returns with the stream on the element's final '>', and this step moves past
		// it.
		in.nextValid();
	}

	/**
	 * Parses one element starting at its name and returns its PATH_EXP wrapper token. The
	 * wrapper's sequence holds elem(name), then one add(...) per attribute, text run, braced
	 * expression and child element, in source order. For example, <a x="1">hi</a> gives
	 * PATH_EXP[elem("a"), add(attr("x","1")), add(text("hi"))]. In both the void and the normal
	 * case the method returns with the stream on the element's final '>', and the caller steps
	 * past it.
	 */
	private Token getElement(Sequence parent) {
		// When parent is null, as for child elements, the wrapper is built detached and the caller
		// attaches it through add.
		Sequence curseq=wrapper(parent);
		String[] nms=in.getQName();
		// A missing prefix is set to "" so that getBody can compare it with the closing tag's
		// prefix using equals, with no null check.
		if (nms[0]==null) nms[0]="";
		String name=nms[1];
		String prefix=nms[0];
		// The elem call is always the first child of the wrapper, ahead of any attribute or
		// content.
		elem(curseq,name);
		// Each pass handles either a '/' that ends a void element or one attribute. The loop ends
		// once the opening tag's '>' is current.
		while (in.ch!='>') {
			// Void element such as <br/>: the character after '/' must be '>'. The method returns
			// without consuming it and without calling getBody, since there is no content or
			// closing tag to match.
			if (in.ch=='/') {
				in.nextChk();
				if (in.ch!='>') throw new RuntimeException("'>' not found in the void element of the XML expression");
				return curseq.parent;
			}
			in.eatSpacesChk();
			// Only the local part nms[1] of the attribute name becomes the key passed to attr.
			nms=in.getQName();
			if (nms[0]==null) nms[0]="";
			// '=' must be the current character once getQName has returned. nextValidChk then
			// moves on to the value.
			if (in.ch!='=') throw new RuntimeException("'=' in the opening tag");
			in.nextValidChk();
			// Quoted value in either quote style. getString reads it, and the text becomes a
			// string literal argument of attr.
			if (in.ch=='"'||in.ch=='\'') {
				String value=in.getString();
				add(curseq,attr(null,nms[1],value));
			}
			else if (in.ch=='{') {
				Parser p=lc.getParser();
				in.nextValidChk();
				// nextValidChk has stepped over '{'; the parser is then advanced once before
				// getPathTerm reads the expression.
				p.next();
				Token var=getvar();
				head.getSeq().addToken(var);
				Token expr=p.getPathTerm(null);
				paramset.getSeq().addToken(expr);
				add(curseq,attr(null,nms[1],var));
			} else throw new RuntimeException("The value of attribute '"+nms[1]+"' not found");
		}
		// Steps over the opening tag's '>' so that getText starts on the first content character.
		in.nextChk();
		// getBody checks the closing tag against name and prefix and leaves the stream on its '>',
		// which becomes this method's exit position.
		getBody(curseq,name,prefix);
		return curseq.parent;
	}

	/**
	 * Reads element content into seq and flushes literal characters as text nodes at each
	 * boundary. With delim '<', the only value passed in the code shown, the loop condition is
	 * always true and the break on '</' is the only normal exit. Any other delim would instead
	 * stop the loop at that character. On exit the stream is on the first character after '</'.
	 */
	private void getText(Sequence seq,char delim) {
		StringBuilder sb=new StringBuilder();
		while (in.ch!=delim||delim=='<') {
			// An entity is decoded to a code point, and appendCodePoint writes two chars for
			// values above 0xFFFF. The result goes straight into sb and is never rescanned, so a
			// decoded character cannot start a tag, another reference or a braced expression.
			if (in.ch=='&') {
				sb.appendCodePoint(getEntity(seq));
			}
			else if (in.ch=='{') {
				Parser p=lc.getParser();
				// The variable goes into head before its expression goes into paramset, which
				// keeps the i-th variable paired with the i-th expression.
				Token var=getvar();
				head.getSeq().addToken(var);
				saveText(seq,sb);
				in.nextValidChk();
				p.next();
				Token expr=p.getPathTerm(null);
				paramset.getSeq().addToken(expr);
				add(seq,var);
				sb.append(in.getEaten());
				saveText(seq,sb);
			}
			else if (in.ch=='<'&&delim=='<') {
				in.nextChk();
				saveText(seq,sb);
				// '</' ends the content. The stream is left on the first character of the closing
				// name, or on '>' for '</>', and getBody examines it from there.
				if (in.ch=='/') {
					in.nextChk();
					break;
				}
				// Child element: parsed with a null parent and attached through add. getElement
				// returns on the child's final '>', and the following nextChk moves past it so
				// scanning resumes on the next content character.
				add(seq,getElement(null));
				in.nextChk();
			}
			else {
				// Every other character, including spaces and line breaks, is kept literally in
				// the current text run.
				sb.append(in.ch);
				in.nextChk();
			}
		}
		// Flushes text left over when the loop ends by its condition. After the break, sb was
		// already flushed at the '<', so nothing is added then.
		saveText(seq,sb);
	}

	/**
	 * Turns the collected characters into one add(text(...)) node and clears the buffer. An empty
	 * buffer adds nothing, so back-to-back boundaries, such as two braced expressions in a row,
	 * produce no empty text nodes.
	 */
	private void saveText(Sequence seq,StringBuilder sb) {
		if (sb.length()>0) {
			add(seq,text(null,sb.toString()));
			// Clearing is required because the same builder keeps collecting after the flush.
			// Without it, earlier text would be emitted again in the next node.
			sb.setLength(0);
		}
	}

	/**
	 * Parses the content, then checks the closing tag. An empty opening name pairs only with
	 * '</>'; any other name pairs only with a closing tag that has the same local name and prefix.
	 * For example, <p:a>..</q:a> fails on the prefixes "p" and "q", and <a>..</b> fails on the
	 * names. On success the stream is on the closing tag's '>'.
	 */
	private void getBody(Sequence seq,String opening,String prefix) {
		getText(seq,'<');
		// '</>' closes the element only when the opening name was the empty string.
		if (in.ch=='>') {
			if (!opening.equals("")) throw new RuntimeException("'</>' can be used only in elements with parametrized names");
		} else if (in.isFirstNameLetter()) {
				if (opening.equals("")) throw new RuntimeException("'</>' not found as the closing tag of the parametrized element");
				String[] nms=in.getQName();
				// Set to "" in the same way as the opening prefix, so an unprefixed pair compares
				// "" with "" rather than with null.
				if (nms[0]==null) nms[0]="";
				String closing=nms[1];
				if (!closing.equals(opening))
					throw new RuntimeException("The closing tag name does not correspond to the opening tag name (\""+opening+"\" and \""+closing+"\")");
				if (!nms[0].equals(prefix))
					throw new RuntimeException("The prefixes of opening and closing tags do not match (\""+prefix+"\" and \""+nms[0]+"\" in element "+opening);
				// The stream must sit exactly on '>' after the closing name. getElement returns
				// this position, and its callers step past it.
				if (in.ch!='>') throw new RuntimeException("'>' not found in the closing tag");
		} else throw new RuntimeException("Invalid closing tag in the XML expression");
	}

	/**
	 * Decodes one entity reference starting on '&' and leaves the stream on the character after
	 * ';'. '&#65;' gives 65 in decimal and '&#x41;' gives 65 in hex. Only a lowercase 'x' selects
	 * hex, so '&#X41;' is parsed as decimal "X41" and rejected. Named references are looked up
	 * case-sensitively in entities. A reference may not contain a line break.
	 */
	private int getEntity(Sequence parent) {
		// sb collects the characters between the lead-in ('&', '&#' or '&#x') and ';'.
		StringBuilder sb=new StringBuilder();
		in.nextChk();
		// radix 0 marks a named reference; 10 or 16 selects numeric parsing below.
		int radix=0;
		if (in.ch=='#') {
			in.nextChk();
			if (in.ch=='x') {
				radix=16;
				in.nextChk();
			}
			else {
				radix=10;
			}
		}
		// Any character other than a line break is collected until ';'. A reference without its
		// ';' therefore swallows the following text until a ';' or a line break is reached.
		while (in.ch!=';') {
			if (in.ch=='\n'||in.ch=='\r')
				throw new RuntimeException("New line within the XML entity in the XML expression");
			sb.append(in.ch);
			in.nextChk();
		}
		in.nextChk();
		String str=sb.toString();
		int ch;
		// Numeric reference: parseInt rejects an empty string, digits not valid for the radix, and
		// values outside int range, and all of these become the same generic error. For example,
		// '&#99999999999;' overflows int and '&#x;' leaves an empty string; both are rejected.
		if (radix>0) {
			try {
				ch=Integer.parseInt(str,radix);
			} catch (Exception e) {
				throw new RuntimeException("XML parser: invalid &...;");
			}
		} else if (entities.containsKey(str)) ch=entities.get(str);
			else throw new RuntimeException("Invalid entity &"+str+"; in the XML expression");
		return ch;
	}


	/**
	 * Builds the one-argument call elem(name), attaching it to seq first when seq is non-null.
	 * getElement is the only caller and always passes its wrapper sequence.
	 */
	private Token elem(Sequence seq,String name) {
		Token t=funcall(ELEM,1);
		if (seq!=null) seq.addToken(t);
		t.getSeq().addToken(string(name));
		return t;
	}

	/**
	 * Builds attr(key, value). A String value becomes a string literal token and a Token value is
	 * added as it is; any other type fails the cast with ClassCastException. The callers pass null
	 * for seq and wrap the result in add.
	 */
	private Token attr(Sequence seq,String key,Object value) {
		Token t=funcall(ATTR,2);
		if (seq!=null) seq.addToken(t);
		t.getSeq().addToken(string(key));
		if (value instanceof String) t.getSeq().addToken(string((String)value));
		else t.getSeq().addToken((Token)value);
		return t;
	}

	/**
	 * Builds text(text) from one string. saveText is its only caller and never passes an empty
	 * string.
	 */
	private Token text(Sequence seq,String text) {
		Token t=funcall(TEXT,1);
		if (seq!=null) seq.addToken(t);
		t.getSeq().addToken(string(text));
		return t;
	}

	/**
	 * Wraps one child (attr, text, variable or child element) in a one-argument add call and
	 * appends it to seq. Every piece after elem enters an element's PATH_EXP sequence this way.
	 */
	private Token add(Sequence seq,Token added) {
		Token t=funcall(ADD,1);
		if (seq!=null) seq.addToken(t);
		t.getSeq().addToken(added);
		return t;
	}

	/**
	 * Creates a FUN_CALL token for one of the four XML functions. The function number that
	 * checkFunction returns for name and arity becomes the token number, so each arity here must
	 * match the arguments its helper adds: 1 for elem, text and add, 2 for attr.
	 */
	private Token funcall(String name,int arity) {
		int funnum=lc.getHandler().getFunctions().checkFunction(name,arity);
		Token t=new Token(TokenType.FUN_CALL,funnum,in);
		// The prefix comes from the handler's binding for the XML namespace URI. If no prefix is
		// bound, the literal cannot be compiled, and the exception is raised after uri has been
		// set.
		t.prefix=lc.getHandler().getPrefixByURI("http://xml.telnerio.org/");
		t.uri="http://xml.telnerio.org/";
		if (t.prefix==null) throw new RuntimeException("Prefix is not defined for the XML ontology http://xml.telnerio.org/");
		// Short names follow the four constants. A name outside them would leave t.name unset, but
		// each helper passes its own constant.
		if (name.equals(TEXT)) t.name="text";
		else if (name.equals(ELEM)) t.name="elem";
		else if (name.equals(ATTR)) t.name="attr";
		else if (name.equals(ADD)) t.name="add";
		return t;
	}

	/**
	 * Creates a PATH_EXP token, attached to seq when seq is non-null, and returns the token's
	 * child sequence. The token itself is reached later through that sequence's parent field, as
	 * in getElement's curseq.parent.
	 */
	private Sequence wrapper(Sequence seq) {
		Token t=new Token(TokenType.PATH_EXP,0,in);
		if (seq!=null) seq.addToken(t);
		return t.getSeq();
	}

	/**
	 * Every literal name, key and text run becomes a BASIC_TYPE token with number 0 that carries
	 * the string as its value.
	 */
	private Token string(String name) {
		return new Token(TokenType.BASIC_TYPE,0,name,in);
	}

	/**
	 * Parses a numeric reference given without '&' and ';', such as "#65" or "#x41"; both give 65.
	 * Only a lowercase 'x' in the second position selects radix 16.
	 */
	private static int getNumRef(String ent) {
		int radix=10;
		int start=1;
		// ent needs at least two characters. A bare "#" fails here with
		// StringIndexOutOfBoundsException, which is outside the try and so never gets the message
		// below.
		if (ent.charAt(1)=='x') {
			radix=16;
			start=2;
		}
		String num=ent.substring(start);
		// Parse failures, including empty digits as in "#x" and values outside int range, are
		// reported with the whole reference in the message.
		try {
			return Integer.parseInt(num,radix);
		} catch (Exception e) {
			throw new RuntimeException("Invalid numeric character reference "+ent);
		}
	}

	/**
	 * Public lookup by a bare reference: "#..." is parsed as numeric by getNumRef, and any other
	 * string is looked up case-sensitively in the table. For example, "amp" (0x26 in the table)
	 * and "#38" give the same int. An unknown name throws "not found", and an empty string fails
	 * on charAt(0) with StringIndexOutOfBoundsException.
	 */
	public static int getCharEntity(String entity) {
		Integer res;
		if (entity.charAt(0)=='#') res=getNumRef(entity);
		else res=entities.get(entity);
		// Only the table branch can yield null; getNumRef either returns a number or throws.
		if (res==null)
			throw new RuntimeException("Entity \""+entity+"\" not found");
		return res;
	}

	/**
	 * Returns a new sorted copy of the table's names on every call, so a caller can change the
	 * result without touching the table. TreeSet orders by String.compareTo, which puts every name
	 * with an uppercase first letter, such as "AElig", before names with a lowercase one, such as
	 * "aacute".
	 */
	public static Collection html5entities() {
		return new TreeSet<String>(entities.keySet());
	}

	/**
	 * Creates the next generated variable. It increments varcounter, names the variable varprefix
	 * plus the counter, registers the name through lc.getVars().putVar and uses the returned
	 * number as the VAR_REF token number. For example, the third braced expression in a literal
	 * gets "var3".
	 */
	private Token getvar() {
		varcounter++;
		String varname=varprefix+varcounter;
		// The number comes from lc.getVars().putVar, not from the parser fields that the
		// constructor saves and restores.
		int glvarnum=lc.getVars().putVar(varname);
		Token var=new Token(TokenType.VAR_REF,glvarnum,in);
		var.setName(varname);
		return var;
	}

/**
 * Fills the static table with one put per reference name, mapping the bare name to one int code
 * point. The entries are written in sorted order, but a HashMap keeps no order, which is why
 * html5entities sorts the names itself. A repeated key would replace the earlier value, because
 * put overwrites.
 */
private static void setHTML5Entities() {
entities.put("AElig",0x000000c6);
// Case matters: "AMP" here and "amp" further down are separate keys with the same value, and
// getEntity matches names exactly.
entities.put("AMP",0x00000026);
entities.put("Aacute",0x000000c1);
entities.put("Abreve",0x00000102);
entities.put("Acirc",0x000000c2);
entities.put("Acy",0x00000410);
// Values such as 0x0001d504 lie above 0xFFFF. getText appends them with appendCodePoint, which
// writes a surrogate pair, so one reference can add two chars to a text node.
entities.put("Afr",0x0001d504);
entities.put("Agrave",0x000000c0);
entities.put("Alpha",0x00000391);
entities.put("Amacr",0x00000100);
entities.put("And",0x00002a53);
entities.put("Aogon",0x00000104);
entities.put("Aopf",0x0001d538);
entities.put("ApplyFunction",0x00002061);
entities.put("Aring",0x000000c5);
entities.put("Ascr",0x0001d49c);
entities.put("Assign",0x00002254);
entities.put("Atilde",0x000000c3);
entities.put("Auml",0x000000c4);
entities.put("Backslash",0x00002216);
entities.put("Barv",0x00002ae7);
entities.put("Barwed",0x00002306);
entities.put("Bcy",0x00000411);
entities.put("Because",0x00002235);
entities.put("Bernoullis",0x0000212c);
entities.put("Beta",0x00000392);
entities.put("Bfr",0x0001d505);
entities.put("Bopf",0x0001d539);
entities.put("Breve",0x000002d8);
// Many values are shared by several names, for example "Bernoullis" above and "Bscr" here. The
// table maps only from name to code point and cannot give back a unique name for a value.
entities.put("Bscr",0x0000212c);
entities.put("Bumpeq",0x0000224e);
entities.put("CHcy",0x00000427);
entities.put("COPY",0x000000a9);
entities.put("Cacute",0x00000106);
entities.put("Cap",0x000022d2);
entities.put("CapitalDifferentialD",0x00002145);
entities.put("Cayleys",0x0000212d);
entities.put("Ccaron",0x0000010c);
entities.put("Ccedil",0x000000c7);
entities.put("Ccirc",0x00000108);
entities.put("Cconint",0x00002230);
entities.put("Cdot",0x0000010a);
entities.put("Cedilla",0x000000b8);
entities.put("CenterDot",0x000000b7);
entities.put("Cfr",0x0000212d);
entities.put("Chi",0x000003a7);
entities.put("CircleDot",0x00002299);
entities.put("CircleMinus",0x00002296);
entities.put("CirclePlus",0x00002295);
entities.put("CircleTimes",0x00002297);
entities.put("ClockwiseContourIntegral",0x00002232);
entities.put("CloseCurlyDoubleQuote",0x0000201d);
entities.put("CloseCurlyQuote",0x00002019);
entities.put("Colon",0x00002237);
entities.put("Colone",0x00002a74);
entities.put("Congruent",0x00002261);
entities.put("Conint",0x0000222f);
entities.put("ContourIntegral",0x0000222e);
entities.put("Copf",0x00002102);
entities.put("Coproduct",0x00002210);
entities.put("CounterClockwiseContourIntegral",0x00002233);
entities.put("Cross",0x00002a2f);
entities.put("Cscr",0x0001d49e);
entities.put("Cup",0x000022d3);
entities.put("CupCap",0x0000224d);
entities.put("DD",0x00002145);
entities.put("DDotrahd",0x00002911);
entities.put("DJcy",0x00000402);
entities.put("DScy",0x00000405);
entities.put("DZcy",0x0000040f);
entities.put("Dagger",0x00002021);
entities.put("Darr",0x000021a1);
entities.put("Dashv",0x00002ae4);
entities.put("Dcaron",0x0000010e);
entities.put("Dcy",0x00000414);
entities.put("Del",0x00002207);
entities.put("Delta",0x00000394);
entities.put("Dfr",0x0001d507);
entities.put("DiacriticalAcute",0x000000b4);
entities.put("DiacriticalDot",0x000002d9);
entities.put("DiacriticalDoubleAcute",0x000002dd);
entities.put("DiacriticalGrave",0x00000060);
entities.put("DiacriticalTilde",0x000002dc);
entities.put("Diamond",0x000022c4);
entities.put("DifferentialD",0x00002146);
entities.put("Dopf",0x0001d53b);
entities.put("Dot",0x000000a8);
entities.put("DotDot",0x000020dc);
entities.put("DotEqual",0x00002250);
entities.put("DoubleContourIntegral",0x0000222f);
entities.put("DoubleDot",0x000000a8);
entities.put("DoubleDownArrow",0x000021d3);
entities.put("DoubleLeftArrow",0x000021d0);
entities.put("DoubleLeftRightArrow",0x000021d4);
entities.put("DoubleLeftTee",0x00002ae4);
entities.put("DoubleLongLeftArrow",0x000027f8);
entities.put("DoubleLongLeftRightArrow",0x000027fa);
entities.put("DoubleLongRightArrow",0x000027f9);
entities.put("DoubleRightArrow",0x000021d2);
entities.put("DoubleRightTee",0x000022a8);
entities.put("DoubleUpArrow",0x000021d1);
entities.put("DoubleUpDownArrow",0x000021d5);
entities.put("DoubleVerticalBar",0x00002225);
entities.put("DownArrow",0x00002193);
entities.put("DownArrowBar",0x00002913);
entities.put("DownArrowUpArrow",0x000021f5);
entities.put("DownBreve",0x00000311);
entities.put("DownLeftRightVector",0x00002950);
entities.put("DownLeftTeeVector",0x0000295e);
entities.put("DownLeftVector",0x000021bd);
entities.put("DownLeftVectorBar",0x00002956);
entities.put("DownRightTeeVector",0x0000295f);
entities.put("DownRightVector",0x000021c1);
entities.put("DownRightVectorBar",0x00002957);
entities.put("DownTee",0x000022a4);
entities.put("DownTeeArrow",0x000021a7);
entities.put("Downarrow",0x000021d3);
entities.put("Dscr",0x0001d49f);
entities.put("Dstrok",0x00000110);
entities.put("ENG",0x0000014a);
entities.put("ETH",0x000000d0);
entities.put("Eacute",0x000000c9);
entities.put("Ecaron",0x0000011a);
entities.put("Ecirc",0x000000ca);
entities.put("Ecy",0x0000042d);
entities.put("Edot",0x00000116);
entities.put("Efr",0x0001d508);
entities.put("Egrave",0x000000c8);
entities.put("Element",0x00002208);
entities.put("Emacr",0x00000112);
entities.put("EmptySmallSquare",0x000025fb);
entities.put("EmptyVerySmallSquare",0x000025ab);
entities.put("Eogon",0x00000118);
entities.put("Eopf",0x0001d53c);
entities.put("Epsilon",0x00000395);
entities.put("Equal",0x00002a75);
entities.put("EqualTilde",0x00002242);
entities.put("Equilibrium",0x000021cc);
entities.put("Escr",0x00002130);
entities.put("Esim",0x00002a73);
entities.put("Eta",0x00000397);
entities.put("Euml",0x000000cb);
entities.put("Exists",0x00002203);
entities.put("ExponentialE",0x00002147);
entities.put("Fcy",0x00000424);
entities.put("Ffr",0x0001d509);
entities.put("FilledSmallSquare",0x000025fc);
entities.put("FilledVerySmallSquare",0x000025aa);
entities.put("Fopf",0x0001d53d);
entities.put("ForAll",0x00002200);
entities.put("Fouriertrf",0x00002131);
entities.put("Fscr",0x00002131);
entities.put("GJcy",0x00000403);
entities.put("GT",0x0000003e);
entities.put("Gamma",0x00000393);
entities.put("Gammad",0x000003dc);
entities.put("Gbreve",0x0000011e);
entities.put("Gcedil",0x00000122);
entities.put("Gcirc",0x0000011c);
entities.put("Gcy",0x00000413);
entities.put("Gdot",0x00000120);
entities.put("Gfr",0x0001d50a);
entities.put("Gg",0x000022d9);
entities.put("Gopf",0x0001d53e);
entities.put("GreaterEqual",0x00002265);
entities.put("GreaterEqualLess",0x000022db);
entities.put("GreaterFullEqual",0x00002267);
entities.put("GreaterGreater",0x00002aa2);
entities.put("GreaterLess",0x00002277);
entities.put("GreaterSlantEqual",0x00002a7e);
entities.put("GreaterTilde",0x00002273);
entities.put("Gscr",0x0001d4a2);
entities.put("Gt",0x0000226b);
entities.put("HARDcy",0x0000042a);
entities.put("Hacek",0x000002c7);
entities.put("Hat",0x0000005e);
entities.put("Hcirc",0x00000124);
entities.put("Hfr",0x0000210c);
entities.put("HilbertSpace",0x0000210b);
entities.put("Hopf",0x0000210d);
entities.put("HorizontalLine",0x00002500);
entities.put("Hscr",0x0000210b);
entities.put("Hstrok",0x00000126);
entities.put("HumpDownHump",0x0000224e);
entities.put("HumpEqual",0x0000224f);
entities.put("IEcy",0x00000415);
entities.put("IJlig",0x00000132);
entities.put("IOcy",0x00000401);
entities.put("Iacute",0x000000cd);
entities.put("Icirc",0x000000ce);
entities.put("Icy",0x00000418);
entities.put("Idot",0x00000130);
entities.put("Ifr",0x00002111);
entities.put("Igrave",0x000000cc);
entities.put("Im",0x00002111);
entities.put("Imacr",0x0000012a);
entities.put("ImaginaryI",0x00002148);
entities.put("Implies",0x000021d2);
entities.put("Int",0x0000222c);
entities.put("Integral",0x0000222b);
entities.put("Intersection",0x000022c2);
entities.put("InvisibleComma",0x00002063);
entities.put("InvisibleTimes",0x00002062);
entities.put("Iogon",0x0000012e);
entities.put("Iopf",0x0001d540);
entities.put("Iota",0x00000399);
entities.put("Iscr",0x00002110);
entities.put("Itilde",0x00000128);
entities.put("Iukcy",0x00000406);
entities.put("Iuml",0x000000cf);
entities.put("Jcirc",0x00000134);
entities.put("Jcy",0x00000419);
entities.put("Jfr",0x0001d50d);
entities.put("Jopf",0x0001d541);
entities.put("Jscr",0x0001d4a5);
entities.put("Jsercy",0x00000408);
entities.put("Jukcy",0x00000404);
entities.put("KHcy",0x00000425);
entities.put("KJcy",0x0000040c);
entities.put("Kappa",0x0000039a);
entities.put("Kcedil",0x00000136);
entities.put("Kcy",0x0000041a);
entities.put("Kfr",0x0001d50e);
entities.put("Kopf",0x0001d542);
entities.put("Kscr",0x0001d4a6);
entities.put("LJcy",0x00000409);
entities.put("LT",0x0000003c);
entities.put("Lacute",0x00000139);
entities.put("Lambda",0x0000039b);
entities.put("Lang",0x000027ea);
entities.put("Laplacetrf",0x00002112);
entities.put("Larr",0x0000219e);
entities.put("Lcaron",0x0000013d);
entities.put("Lcedil",0x0000013b);
entities.put("Lcy",0x0000041b);
entities.put("LeftAngleBracket",0x000027e8);
entities.put("LeftArrow",0x00002190);
entities.put("LeftArrowBar",0x000021e4);
entities.put("LeftArrowRightArrow",0x000021c6);
entities.put("LeftCeiling",0x00002308);
entities.put("LeftDoubleBracket",0x000027e6);
entities.put("LeftDownTeeVector",0x00002961);
entities.put("LeftDownVector",0x000021c3);
entities.put("LeftDownVectorBar",0x00002959);
entities.put("LeftFloor",0x0000230a);
entities.put("LeftRightArrow",0x00002194);
entities.put("LeftRightVector",0x0000294e);
entities.put("LeftTee",0x000022a3);
entities.put("LeftTeeArrow",0x000021a4);
entities.put("LeftTeeVector",0x0000295a);
entities.put("LeftTriangle",0x000022b2);
entities.put("LeftTriangleBar",0x000029cf);
entities.put("LeftTriangleEqual",0x000022b4);
entities.put("LeftUpDownVector",0x00002951);
entities.put("LeftUpTeeVector",0x00002960);
entities.put("LeftUpVector",0x000021bf);
entities.put("LeftUpVectorBar",0x00002958);
entities.put("LeftVector",0x000021bc);
entities.put("LeftVectorBar",0x00002952);
entities.put("Leftarrow",0x000021d0);
entities.put("Leftrightarrow",0x000021d4);
entities.put("LessEqualGreater",0x000022da);
entities.put("LessFullEqual",0x00002266);
entities.put("LessGreater",0x00002276);
entities.put("LessLess",0x00002aa1);
entities.put("LessSlantEqual",0x00002a7d);
entities.put("LessTilde",0x00002272);
entities.put("Lfr",0x0001d50f);
entities.put("Ll",0x000022d8);
entities.put("Lleftarrow",0x000021da);
entities.put("Lmidot",0x0000013f);
entities.put("LongLeftArrow",0x000027f5);
entities.put("LongLeftRightArrow",0x000027f7);
entities.put("LongRightArrow",0x000027f6);
entities.put("Longleftarrow",0x000027f8);
entities.put("Longleftrightarrow",0x000027fa);
entities.put("Longrightarrow",0x000027f9);
entities.put("Lopf",0x0001d543);
entities.put("LowerLeftArrow",0x00002199);
entities.put("LowerRightArrow",0x00002198);
entities.put("Lscr",0x00002112);
entities.put("Lsh",0x000021b0);
entities.put("Lstrok",0x00000141);
entities.put("Lt",0x0000226a);
entities.put("Map",0x00002905);
entities.put("Mcy",0x0000041c);
entities.put("MediumSpace",0x0000205f);
entities.put("Mellintrf",0x00002133);
entities.put("Mfr",0x0001d510);
entities.put("MinusPlus",0x00002213);
entities.put("Mopf",0x0001d544);
entities.put("Mscr",0x00002133);
entities.put("Mu",0x0000039c);
entities.put("NJcy",0x0000040a);
entities.put("Nacute",0x00000143);
entities.put("Ncaron",0x00000147);
entities.put("Ncedil",0x00000145);
entities.put("Ncy",0x0000041d);
// Four names in a row share one value, and "ZeroWidthSpace" further down uses it too; each is an
// independent key.
entities.put("NegativeMediumSpace",0x0000200b);
entities.put("NegativeThickSpace",0x0000200b);
entities.put("NegativeThinSpace",0x0000200b);
entities.put("NegativeVeryThinSpace",0x0000200b);
entities.put("NestedGreaterGreater",0x0000226b);
entities.put("NestedLessLess",0x0000226a);
// getEntity rejects a raw line break inside a reference, yet this name yields the same code point
// as '\n'. A reference can therefore still put that character into text.
entities.put("NewLine",0x0000000a);
entities.put("Nfr",0x0001d511);
entities.put("NoBreak",0x00002060);
entities.put("NonBreakingSpace",0x000000a0);
entities.put("Nopf",0x00002115);
entities.put("Not",0x00002aec);
entities.put("NotCongruent",0x00002262);
entities.put("NotCupCap",0x0000226d);
entities.put("NotDoubleVerticalBar",0x00002226);
entities.put("NotElement",0x00002209);
entities.put("NotEqual",0x00002260);
entities.put("NotExists",0x00002204);
entities.put("NotGreater",0x0000226f);
entities.put("NotGreaterEqual",0x00002271);
entities.put("NotGreaterLess",0x00002279);
entities.put("NotGreaterTilde",0x00002275);
entities.put("NotLeftTriangle",0x000022ea);
entities.put("NotLeftTriangleEqual",0x000022ec);
entities.put("NotLess",0x0000226e);
entities.put("NotLessEqual",0x00002270);
entities.put("NotLessGreater",0x00002278);
entities.put("NotLessTilde",0x00002274);
entities.put("NotPrecedes",0x00002280);
entities.put("NotPrecedesSlantEqual",0x000022e0);
entities.put("NotReverseElement",0x0000220c);
entities.put("NotRightTriangle",0x000022eb);
entities.put("NotRightTriangleEqual",0x000022ed);
entities.put("NotSquareSubsetEqual",0x000022e2);
entities.put("NotSquareSupersetEqual",0x000022e3);
entities.put("NotSubsetEqual",0x00002288);
entities.put("NotSucceeds",0x00002281);
entities.put("NotSucceedsSlantEqual",0x000022e1);
entities.put("NotSupersetEqual",0x00002289);
entities.put("NotTilde",0x00002241);
entities.put("NotTildeEqual",0x00002244);
entities.put("NotTildeFullEqual",0x00002247);
entities.put("NotTildeTilde",0x00002249);
entities.put("NotVerticalBar",0x00002224);
entities.put("Nscr",0x0001d4a9);
entities.put("Ntilde",0x000000d1);
entities.put("Nu",0x0000039d);
entities.put("OElig",0x00000152);
entities.put("Oacute",0x000000d3);
entities.put("Ocirc",0x000000d4);
entities.put("Ocy",0x0000041e);
entities.put("Odblac",0x00000150);
entities.put("Ofr",0x0001d512);
entities.put("Ograve",0x000000d2);
entities.put("Omacr",0x0000014c);
entities.put("Omega",0x000003a9);
entities.put("Omicron",0x0000039f);
entities.put("Oopf",0x0001d546);
entities.put("OpenCurlyDoubleQuote",0x0000201c);
entities.put("OpenCurlyQuote",0x00002018);
entities.put("Or",0x00002a54);
entities.put("Oscr",0x0001d4aa);
entities.put("Oslash",0x000000d8);
entities.put("Otilde",0x000000d5);
entities.put("Otimes",0x00002a37);
entities.put("Ouml",0x000000d6);
entities.put("OverBar",0x0000203e);
entities.put("OverBrace",0x000023de);
entities.put("OverBracket",0x000023b4);
entities.put("OverParenthesis",0x000023dc);
entities.put("PartialD",0x00002202);
entities.put("Pcy",0x0000041f);
entities.put("Pfr",0x0001d513);
entities.put("Phi",0x000003a6);
entities.put("Pi",0x000003a0);
entities.put("PlusMinus",0x000000b1);
entities.put("Poincareplane",0x0000210c);
entities.put("Popf",0x00002119);
entities.put("Pr",0x00002abb);
entities.put("Precedes",0x0000227a);
entities.put("PrecedesEqual",0x00002aaf);
entities.put("PrecedesSlantEqual",0x0000227c);
entities.put("PrecedesTilde",0x0000227e);
entities.put("Prime",0x00002033);
entities.put("Product",0x0000220f);
entities.put("Proportion",0x00002237);
entities.put("Proportional",0x0000221d);
entities.put("Pscr",0x0001d4ab);
entities.put("Psi",0x000003a8);
entities.put("QUOT",0x00000022);
entities.put("Qfr",0x0001d514);
entities.put("Qopf",0x0000211a);
entities.put("Qscr",0x0001d4ac);
entities.put("RBarr",0x00002910);
entities.put("REG",0x000000ae);
entities.put("Racute",0x00000154);
entities.put("Rang",0x000027eb);
entities.put("Rarr",0x000021a0);
entities.put("Rarrtl",0x00002916);
entities.put("Rcaron",0x00000158);
entities.put("Rcedil",0x00000156);
entities.put("Rcy",0x00000420);
entities.put("Re",0x0000211c);
entities.put("ReverseElement",0x0000220b);
entities.put("ReverseEquilibrium",0x000021cb);
entities.put("ReverseUpEquilibrium",0x0000296f);
entities.put("Rfr",0x0000211c);
entities.put("Rho",0x000003a1);
entities.put("RightAngleBracket",0x000027e9);
entities.put("RightArrow",0x00002192);
entities.put("RightArrowBar",0x000021e5);
entities.put("RightArrowLeftArrow",0x000021c4);
entities.put("RightCeiling",0x00002309);
entities.put("RightDoubleBracket",0x000027e7);
entities.put("RightDownTeeVector",0x0000295d);
entities.put("RightDownVector",0x000021c2);
entities.put("RightDownVectorBar",0x00002955);
entities.put("RightFloor",0x0000230b);
entities.put("RightTee",0x000022a2);
entities.put("RightTeeArrow",0x000021a6);
entities.put("RightTeeVector",0x0000295b);
entities.put("RightTriangle",0x000022b3);
entities.put("RightTriangleBar",0x000029d0);
entities.put("RightTriangleEqual",0x000022b5);
entities.put("RightUpDownVector",0x0000294f);
entities.put("RightUpTeeVector",0x0000295c);
entities.put("RightUpVector",0x000021be);
entities.put("RightUpVectorBar",0x00002954);
entities.put("RightVector",0x000021c0);
entities.put("RightVectorBar",0x00002953);
entities.put("Rightarrow",0x000021d2);
entities.put("Ropf",0x0000211d);
entities.put("RoundImplies",0x00002970);
entities.put("Rrightarrow",0x000021db);
entities.put("Rscr",0x0000211b);
entities.put("Rsh",0x000021b1);
entities.put("RuleDelayed",0x000029f4);
entities.put("SHCHcy",0x00000429);
entities.put("SHcy",0x00000428);
entities.put("SOFTcy",0x0000042c);
entities.put("Sacute",0x0000015a);
entities.put("Sc",0x00002abc);
entities.put("Scaron",0x00000160);
entities.put("Scedil",0x0000015e);
entities.put("Scirc",0x0000015c);
entities.put("Scy",0x00000421);
entities.put("Sfr",0x0001d516);
entities.put("ShortDownArrow",0x00002193);
entities.put("ShortLeftArrow",0x00002190);
entities.put("ShortRightArrow",0x00002192);
entities.put("ShortUpArrow",0x00002191);
entities.put("Sigma",0x000003a3);
entities.put("SmallCircle",0x00002218);
entities.put("Sopf",0x0001d54a);
entities.put("Sqrt",0x0000221a);
entities.put("Square",0x000025a1);
entities.put("SquareIntersection",0x00002293);
entities.put("SquareSubset",0x0000228f);
entities.put("SquareSubsetEqual",0x00002291);
entities.put("SquareSuperset",0x00002290);
entities.put("SquareSupersetEqual",0x00002292);
entities.put("SquareUnion",0x00002294);
entities.put("Sscr",0x0001d4ae);
entities.put("Star",0x000022c6);
entities.put("Sub",0x000022d0);
entities.put("Subset",0x000022d0);
entities.put("SubsetEqual",0x00002286);
entities.put("Succeeds",0x0000227b);
entities.put("SucceedsEqual",0x00002ab0);
entities.put("SucceedsSlantEqual",0x0000227d);
entities.put("SucceedsTilde",0x0000227f);
entities.put("SuchThat",0x0000220b);
entities.put("Sum",0x00002211);
entities.put("Sup",0x000022d1);
entities.put("Superset",0x00002283);
entities.put("SupersetEqual",0x00002287);
entities.put("Supset",0x000022d1);
entities.put("THORN",0x000000de);
entities.put("TRADE",0x00002122);
entities.put("TSHcy",0x0000040b);
entities.put("TScy",0x00000426);
// Likewise yields a control character, 0x09, and getText keeps it in the text like any other
// decoded character.
entities.put("Tab",0x00000009);
entities.put("Tau",0x000003a4);
entities.put("Tcaron",0x00000164);
entities.put("Tcedil",0x00000162);
entities.put("Tcy",0x00000422);
entities.put("Tfr",0x0001d517);
entities.put("Therefore",0x00002234);
entities.put("Theta",0x00000398);
entities.put("ThinSpace",0x00002009);
entities.put("Tilde",0x0000223c);
entities.put("TildeEqual",0x00002243);
entities.put("TildeFullEqual",0x00002245);
entities.put("TildeTilde",0x00002248);
entities.put("Topf",0x0001d54b);
entities.put("TripleDot",0x000020db);
entities.put("Tscr",0x0001d4af);
entities.put("Tstrok",0x00000166);
entities.put("Uacute",0x000000da);
entities.put("Uarr",0x0000219f);
entities.put("Uarrocir",0x00002949);
entities.put("Ubrcy",0x0000040e);
entities.put("Ubreve",0x0000016c);
entities.put("Ucirc",0x000000db);
entities.put("Ucy",0x00000423);
entities.put("Udblac",0x00000170);
entities.put("Ufr",0x0001d518);
entities.put("Ugrave",0x000000d9);
entities.put("Umacr",0x0000016a);
entities.put("UnderBar",0x0000005f);
entities.put("UnderBrace",0x000023df);
entities.put("UnderBracket",0x000023b5);
entities.put("UnderParenthesis",0x000023dd);
entities.put("Union",0x000022c3);
entities.put("UnionPlus",0x0000228e);
entities.put("Uogon",0x00000172);
entities.put("Uopf",0x0001d54c);
entities.put("UpArrow",0x00002191);
entities.put("UpArrowBar",0x00002912);
entities.put("UpArrowDownArrow",0x000021c5);
entities.put("UpDownArrow",0x00002195);
entities.put("UpEquilibrium",0x0000296e);
entities.put("UpTee",0x000022a5);
entities.put("UpTeeArrow",0x000021a5);
entities.put("Uparrow",0x000021d1);
entities.put("Updownarrow",0x000021d5);
entities.put("UpperLeftArrow",0x00002196);
entities.put("UpperRightArrow",0x00002197);
entities.put("Upsi",0x000003d2);
entities.put("Upsilon",0x000003a5);
entities.put("Uring",0x0000016e);
entities.put("Uscr",0x0001d4b0);
entities.put("Utilde",0x00000168);
entities.put("Uuml",0x000000dc);
entities.put("VDash",0x000022ab);
entities.put("Vbar",0x00002aeb);
entities.put("Vcy",0x00000412);
entities.put("Vdash",0x000022a9);
entities.put("Vdashl",0x00002ae6);
entities.put("Vee",0x000022c1);
entities.put("Verbar",0x00002016);
entities.put("Vert",0x00002016);
entities.put("VerticalBar",0x00002223);
entities.put("VerticalLine",0x0000007c);
entities.put("VerticalSeparator",0x00002758);
entities.put("VerticalTilde",0x00002240);
entities.put("VeryThinSpace",0x0000200a);
entities.put("Vfr",0x0001d519);
entities.put("Vopf",0x0001d54d);
entities.put("Vscr",0x0001d4b1);
entities.put("Vvdash",0x000022aa);
entities.put("Wcirc",0x00000174);
entities.put("Wedge",0x000022c0);
entities.put("Wfr",0x0001d51a);
entities.put("Wopf",0x0001d54e);
entities.put("Wscr",0x0001d4b2);
entities.put("Xfr",0x0001d51b);
entities.put("Xi",0x0000039e);
entities.put("Xopf",0x0001d54f);
entities.put("Xscr",0x0001d4b3);
entities.put("YAcy",0x0000042f);
entities.put("YIcy",0x00000407);
entities.put("YUcy",0x0000042e);
entities.put("Yacute",0x000000dd);
entities.put("Ycirc",0x00000176);
entities.put("Ycy",0x0000042b);
entities.put("Yfr",0x0001d51c);
entities.put("Yopf",0x0001d550);
entities.put("Yscr",0x0001d4b4);
entities.put("Yuml",0x00000178);
entities.put("ZHcy",0x00000416);
entities.put("Zacute",0x00000179);
entities.put("Zcaron",0x0000017d);
entities.put("Zcy",0x00000417);
entities.put("Zdot",0x0000017b);
entities.put("ZeroWidthSpace",0x0000200b);
entities.put("Zeta",0x00000396);
entities.put("Zfr",0x00002128);
entities.put("Zopf",0x00002124);
entities.put("Zscr",0x0001d4b5);
entities.put("aacute",0x000000e1);
entities.put("abreve",0x00000103);
entities.put("ac",0x0000223e);
entities.put("acd",0x0000223f);
entities.put("acirc",0x000000e2);
entities.put("acute",0x000000b4);
entities.put("acy",0x00000430);
entities.put("aelig",0x000000e6);
entities.put("af",0x00002061);
entities.put("afr",0x0001d51e);
entities.put("agrave",0x000000e0);
entities.put("alefsym",0x00002135);
entities.put("aleph",0x00002135);
entities.put("alpha",0x000003b1);
entities.put("amacr",0x00000101);
entities.put("amalg",0x00002a3f);
entities.put("amp",0x00000026);
entities.put("and",0x00002227);
entities.put("andand",0x00002a55);
entities.put("andd",0x00002a5c);
entities.put("andslope",0x00002a58);
entities.put("andv",0x00002a5a);
entities.put("ang",0x00002220);
entities.put("ange",0x000029a4);
entities.put("angle",0x00002220);
entities.put("angmsd",0x00002221);
entities.put("angmsdaa",0x000029a8);
entities.put("angmsdab",0x000029a9);
entities.put("angmsdac",0x000029aa);
entities.put("angmsdad",0x000029ab);
entities.put("angmsdae",0x000029ac);
entities.put("angmsdaf",0x000029ad);
entities.put("angmsdag",0x000029ae);
entities.put("angmsdah",0x000029af);
entities.put("angrt",0x0000221f);
entities.put("angrtvb",0x000022be);
entities.put("angrtvbd",0x0000299d);
entities.put("angsph",0x00002222);
entities.put("angst",0x000000c5);
entities.put("angzarr",0x0000237c);
entities.put("aogon",0x00000105);
entities.put("aopf",0x0001d552);
// "ap", "approx" and "asymp" map to one value, as do other groups through the table. Any of these
// spellings decodes to the same character.
entities.put("ap",0x00002248);
entities.put("apE",0x00002a70);
entities.put("apacir",0x00002a6f);
entities.put("ape",0x0000224a);
entities.put("apid",0x0000224b);
entities.put("apos",0x00000027);
entities.put("approx",0x00002248);
entities.put("approxeq",0x0000224a);
entities.put("aring",0x000000e5);
entities.put("ascr",0x0001d4b6);
entities.put("ast",0x0000002a);
entities.put("asymp",0x00002248);
entities.put("asympeq",0x0000224d);
entities.put("atilde",0x000000e3);
entities.put("auml",0x000000e4);
entities.put("awconint",0x00002233);
entities.put("awint",0x00002a11);
entities.put("bNot",0x00002aed);
entities.put("backcong",0x0000224c);
entities.put("backepsilon",0x000003f6);
entities.put("backprime",0x00002035);
entities.put("backsim",0x0000223d);
entities.put("backsimeq",0x000022cd);
entities.put("barvee",0x000022bd);
entities.put("barwed",0x00002305);
entities.put("barwedge",0x00002305);
entities.put("bbrk",0x000023b5);
entities.put("bbrktbrk",0x000023b6);
entities.put("bcong",0x0000224c);
entities.put("bcy",0x00000431);
entities.put("bdquo",0x0000201e);
entities.put("becaus",0x00002235);
entities.put("because",0x00002235);
entities.put("bemptyv",0x000029b0);
entities.put("bepsi",0x000003f6);
entities.put("bernou",0x0000212c);
entities.put("beta",0x000003b2);
entities.put("beth",0x00002136);
entities.put("between",0x0000226c);
entities.put("bfr",0x0001d51f);
entities.put("bigcap",0x000022c2);
entities.put("bigcirc",0x000025ef);
entities.put("bigcup",0x000022c3);
entities.put("bigodot",0x00002a00);
entities.put("bigoplus",0x00002a01);
entities.put("bigotimes",0x00002a02);
entities.put("bigsqcup",0x00002a06);
entities.put("bigstar",0x00002605);
entities.put("bigtriangledown",0x000025bd);
entities.put("bigtriangleup",0x000025b3);
entities.put("biguplus",0x00002a04);
entities.put("bigvee",0x000022c1);
entities.put("bigwedge",0x000022c0);
entities.put("bkarow",0x0000290d);
entities.put("blacklozenge",0x000029eb);
entities.put("blacksquare",0x000025aa);
entities.put("blacktriangle",0x000025b4);
entities.put("blacktriangledown",0x000025be);
entities.put("blacktriangleleft",0x000025c2);
entities.put("blacktriangleright",0x000025b8);
entities.put("blank",0x00002423);
entities.put("blk12",0x00002592);
entities.put("blk14",0x00002591);
entities.put("blk34",0x00002593);
entities.put("block",0x00002588);
entities.put("bnot",0x00002310);
entities.put("bopf",0x0001d553);
entities.put("bot",0x000022a5);
entities.put("bottom",0x000022a5);
entities.put("bowtie",0x000022c8);
entities.put("boxDL",0x00002557);
entities.put("boxDR",0x00002554);
entities.put("boxDl",0x00002556);
entities.put("boxDr",0x00002553);
entities.put("boxH",0x00002550);
entities.put("boxHD",0x00002566);
entities.put("boxHU",0x00002569);
entities.put("boxHd",0x00002564);
entities.put("boxHu",0x00002567);
entities.put("boxUL",0x0000255d);
entities.put("boxUR",0x0000255a);
entities.put("boxUl",0x0000255c);
entities.put("boxUr",0x00002559);
entities.put("boxV",0x00002551);
entities.put("boxVH",0x0000256c);
entities.put("boxVL",0x00002563);
entities.put("boxVR",0x00002560);
entities.put("boxVh",0x0000256b);
entities.put("boxVl",0x00002562);
entities.put("boxVr",0x0000255f);
entities.put("boxbox",0x000029c9);
entities.put("boxdL",0x00002555);
entities.put("boxdR",0x00002552);
entities.put("boxdl",0x00002510);
entities.put("boxdr",0x0000250c);
entities.put("boxh",0x00002500);
entities.put("boxhD",0x00002565);
entities.put("boxhU",0x00002568);
entities.put("boxhd",0x0000252c);
entities.put("boxhu",0x00002534);
entities.put("boxminus",0x0000229f);
entities.put("boxplus",0x0000229e);
entities.put("boxtimes",0x000022a0);
entities.put("boxuL",0x0000255b);
entities.put("boxuR",0x00002558);
entities.put("boxul",0x00002518);
entities.put("boxur",0x00002514);
entities.put("boxv",0x00002502);
entities.put("boxvH",0x0000256a);
entities.put("boxvL",0x00002561);
entities.put("boxvR",0x0000255e);
entities.put("boxvh",0x0000253c);
entities.put("boxvl",0x00002524);
entities.put("boxvr",0x0000251c);
entities.put("bprime",0x00002035);
entities.put("breve",0x000002d8);
entities.put("brvbar",0x000000a6);
entities.put("bscr",0x0001d4b7);
entities.put("bsemi",0x0000204f);
entities.put("bsim",0x0000223d);
entities.put("bsime",0x000022cd);
entities.put("bsol",0x0000005c);
entities.put("bsolb",0x000029c5);
entities.put("bsolhsub",0x000027c8);
entities.put("bull",0x00002022);
entities.put("bullet",0x00002022);
entities.put("bump",0x0000224e);
entities.put("bumpE",0x00002aae);
entities.put("bumpe",0x0000224f);
entities.put("bumpeq",0x0000224f);
entities.put("cacute",0x00000107);
entities.put("cap",0x00002229);
entities.put("capand",0x00002a44);
entities.put("capbrcup",0x00002a49);
entities.put("capcap",0x00002a4b);
entities.put("capcup",0x00002a47);
entities.put("capdot",0x00002a40);
entities.put("caret",0x00002041);
entities.put("caron",0x000002c7);
entities.put("ccaps",0x00002a4d);
entities.put("ccaron",0x0000010d);
entities.put("ccedil",0x000000e7);
entities.put("ccirc",0x00000109);
entities.put("ccups",0x00002a4c);
entities.put("ccupssm",0x00002a50);
entities.put("cdot",0x0000010b);
entities.put("cedil",0x000000b8);
entities.put("cemptyv",0x000029b2);
entities.put("cent",0x000000a2);
entities.put("centerdot",0x000000b7);
entities.put("cfr",0x0001d520);
entities.put("chcy",0x00000447);
entities.put("check",0x00002713);
entities.put("checkmark",0x00002713);
entities.put("chi",0x000003c7);
entities.put("cir",0x000025cb);
entities.put("cirE",0x000029c3);
entities.put("circ",0x000002c6);
entities.put("circeq",0x00002257);
entities.put("circlearrowleft",0x000021ba);
entities.put("circlearrowright",0x000021bb);
entities.put("circledR",0x000000ae);
entities.put("circledS",0x000024c8);
entities.put("circledast",0x0000229b);
entities.put("circledcirc",0x0000229a);
entities.put("circleddash",0x0000229d);
entities.put("cire",0x00002257);
entities.put("cirfnint",0x00002a10);
entities.put("cirmid",0x00002aef);
entities.put("cirscir",0x000029c2);
entities.put("clubs",0x00002663);
entities.put("clubsuit",0x00002663);
entities.put("colon",0x0000003a);
entities.put("colone",0x00002254);
entities.put("coloneq",0x00002254);
entities.put("comma",0x0000002c);
entities.put("commat",0x00000040);
entities.put("comp",0x00002201);
entities.put("compfn",0x00002218);
entities.put("complement",0x00002201);
entities.put("complexes",0x00002102);
entities.put("cong",0x00002245);
entities.put("congdot",0x00002a6d);
entities.put("conint",0x0000222e);
entities.put("copf",0x0001d554);
entities.put("coprod",0x00002210);
entities.put("copy",0x000000a9);
entities.put("copysr",0x00002117);
entities.put("crarr",0x000021b5);
entities.put("cross",0x00002717);
entities.put("cscr",0x0001d4b8);
entities.put("csub",0x00002acf);
entities.put("csube",0x00002ad1);
entities.put("csup",0x00002ad0);
entities.put("csupe",0x00002ad2);
entities.put("ctdot",0x000022ef);
entities.put("cudarrl",0x00002938);
entities.put("cudarrr",0x00002935);
entities.put("cuepr",0x000022de);
entities.put("cuesc",0x000022df);
entities.put("cularr",0x000021b6);
entities.put("cularrp",0x0000293d);
entities.put("cup",0x0000222a);
entities.put("cupbrcap",0x00002a48);
entities.put("cupcap",0x00002a46);
entities.put("cupcup",0x00002a4a);
entities.put("cupdot",0x0000228d);
entities.put("cupor",0x00002a45);
entities.put("curarr",0x000021b7);
entities.put("curarrm",0x0000293c);
entities.put("curlyeqprec",0x000022de);
entities.put("curlyeqsucc",0x000022df);
entities.put("curlyvee",0x000022ce);
entities.put("curlywedge",0x000022cf);
entities.put("curren",0x000000a4);
entities.put("curvearrowleft",0x000021b6);
entities.put("curvearrowright",0x000021b7);
entities.put("cuvee",0x000022ce);
entities.put("cuwed",0x000022cf);
entities.put("cwconint",0x00002232);
entities.put("cwint",0x00002231);
entities.put("cylcty",0x0000232d);
entities.put("dArr",0x000021d3);
entities.put("dHar",0x00002965);
entities.put("dagger",0x00002020);
entities.put("daleth",0x00002138);
entities.put("darr",0x00002193);
entities.put("dash",0x00002010);
entities.put("dashv",0x000022a3);
entities.put("dbkarow",0x0000290f);
entities.put("dblac",0x000002dd);
entities.put("dcaron",0x0000010f);
entities.put("dcy",0x00000434);
entities.put("dd",0x00002146);
entities.put("ddagger",0x00002021);
entities.put("ddarr",0x000021ca);
entities.put("ddotseq",0x00002a77);
entities.put("deg",0x000000b0);
entities.put("delta",0x000003b4);
entities.put("demptyv",0x000029b1);
entities.put("dfisht",0x0000297f);
entities.put("dfr",0x0001d521);
entities.put("dharl",0x000021c3);
entities.put("dharr",0x000021c2);
entities.put("diam",0x000022c4);
entities.put("diamond",0x000022c4);
entities.put("diamondsuit",0x00002666);
entities.put("diams",0x00002666);
entities.put("die",0x000000a8);
entities.put("digamma",0x000003dd);
entities.put("disin",0x000022f2);
entities.put("div",0x000000f7);
entities.put("divide",0x000000f7);
entities.put("divideontimes",0x000022c7);
entities.put("divonx",0x000022c7);
entities.put("djcy",0x00000452);
entities.put("dlcorn",0x0000231e);
entities.put("dlcrop",0x0000230d);
entities.put("dollar",0x00000024);
entities.put("dopf",0x0001d555);
entities.put("dot",0x000002d9);
entities.put("doteq",0x00002250);
entities.put("doteqdot",0x00002251);
entities.put("dotminus",0x00002238);
entities.put("dotplus",0x00002214);
entities.put("dotsquare",0x000022a1);
entities.put("doublebarwedge",0x00002306);
entities.put("downarrow",0x00002193);
entities.put("downdownarrows",0x000021ca);
entities.put("downharpoonleft",0x000021c3);
entities.put("downharpoonright",0x000021c2);
entities.put("drbkarow",0x00002910);
entities.put("drcorn",0x0000231f);
entities.put("drcrop",0x0000230c);
entities.put("dscr",0x0001d4b9);
entities.put("dscy",0x00000455);
entities.put("dsol",0x000029f6);
entities.put("dstrok",0x00000111);
entities.put("dtdot",0x000022f1);
entities.put("dtri",0x000025bf);
entities.put("dtrif",0x000025be);
entities.put("duarr",0x000021f5);
entities.put("duhar",0x0000296f);
entities.put("dwangle",0x000029a6);
entities.put("dzcy",0x0000045f);
entities.put("dzigrarr",0x000027ff);
entities.put("eDDot",0x00002a77);
entities.put("eDot",0x00002251);
entities.put("eacute",0x000000e9);
entities.put("easter",0x00002a6e);
entities.put("ecaron",0x0000011b);
entities.put("ecir",0x00002256);
entities.put("ecirc",0x000000ea);
entities.put("ecolon",0x00002255);
entities.put("ecy",0x0000044d);
entities.put("edot",0x00000117);
entities.put("ee",0x00002147);
entities.put("efDot",0x00002252);
entities.put("efr",0x0001d522);
entities.put("eg",0x00002a9a);
entities.put("egrave",0x000000e8);
entities.put("egs",0x00002a96);
entities.put("egsdot",0x00002a98);
entities.put("el",0x00002a99);
entities.put("elinters",0x000023e7);
entities.put("ell",0x00002113);
entities.put("els",0x00002a95);
entities.put("elsdot",0x00002a97);
entities.put("emacr",0x00000113);
entities.put("empty",0x00002205);
entities.put("emptyset",0x00002205);
entities.put("emptyv",0x00002205);
// Names may contain digits, as in "emsp13". getEntity collects every character up to ';', so only
// a leading '#' separates numeric references from named ones.
entities.put("emsp13",0x00002004);
entities.put("emsp14",0x00002005);
entities.put("emsp",0x00002003);
entities.put("eng",0x0000014b);
entities.put("ensp",0x00002002);
entities.put("eogon",0x00000119);
entities.put("eopf",0x0001d556);
entities.put("epar",0x000022d5);
entities.put("eparsl",0x000029e3);
entities.put("eplus",0x00002a71);
entities.put("epsi",0x000003b5);
entities.put("epsilon",0x000003b5);
entities.put("epsiv",0x000003f5);
entities.put("eqcirc",0x00002256);
entities.put("eqcolon",0x00002255);
entities.put("eqsim",0x00002242);
entities.put("eqslantgtr",0x00002a96);
entities.put("eqslantless",0x00002a95);
entities.put("equals",0x0000003d);
entities.put("equest",0x0000225f);
entities.put("equiv",0x00002261);
entities.put("equivDD",0x00002a78);
entities.put("eqvparsl",0x000029e5);
entities.put("erDot",0x00002253);
entities.put("erarr",0x00002971);
entities.put("escr",0x0000212f);
entities.put("esdot",0x00002250);
entities.put("esim",0x00002242);
entities.put("eta",0x000003b7);
entities.put("eth",0x000000f0);
entities.put("euml",0x000000eb);
entities.put("euro",0x000020ac);
entities.put("excl",0x00000021);
entities.put("exist",0x00002203);
entities.put("expectation",0x00002130);
entities.put("exponentiale",0x00002147);
entities.put("fallingdotseq",0x00002252);
entities.put("fcy",0x00000444);
entities.put("female",0x00002640);
entities.put("ffilig",0x0000fb03);
entities.put("fflig",0x0000fb00);
entities.put("ffllig",0x0000fb04);
entities.put("ffr",0x0001d523);
entities.put("filig",0x0000fb01);
entities.put("flat",0x0000266d);
entities.put("fllig",0x0000fb02);
entities.put("fltns",0x000025b1);
entities.put("fnof",0x00000192);
entities.put("fopf",0x0001d557);
entities.put("forall",0x00002200);
entities.put("fork",0x000022d4);
entities.put("forkv",0x00002ad9);
entities.put("fpartint",0x00002a0d);
// Because "frac12" does not start with '#', getCharEntity sends it to the table lookup rather than
// to getNumRef.
entities.put("frac12",0x000000bd);
entities.put("frac13",0x00002153);
entities.put("frac14",0x000000bc);
entities.put("frac15",0x00002155);
entities.put("frac16",0x00002159);
entities.put("frac18",0x0000215b);
entities.put("frac23",0x00002154);
entities.put("frac25",0x00002156);
entities.put("frac34",0x000000be);
entities.put("frac35",0x00002157);
entities.put("frac38",0x0000215c);
entities.put("frac45",0x00002158);
entities.put("frac56",0x0000215a);
entities.put("frac58",0x0000215d);
entities.put("frac78",0x0000215e);
entities.put("frasl",0x00002044);
entities.put("frown",0x00002322);
entities.put("fscr",0x0001d4bb);
entities.put("gE",0x00002267);
entities.put("gEl",0x00002a8c);
entities.put("gacute",0x000001f5);
entities.put("gamma",0x000003b3);
entities.put("gammad",0x000003dd);
entities.put("gap",0x00002a86);
entities.put("gbreve",0x0000011f);
entities.put("gcirc",0x0000011d);
entities.put("gcy",0x00000433);
entities.put("gdot",0x00000121);
entities.put("ge",0x00002265);
entities.put("gel",0x000022db);
entities.put("geq",0x00002265);
entities.put("geqq",0x00002267);
entities.put("geqslant",0x00002a7e);
entities.put("ges",0x00002a7e);
entities.put("gescc",0x00002aa9);
entities.put("gesdot",0x00002a80);
entities.put("gesdoto",0x00002a82);
entities.put("gesdotol",0x00002a84);
entities.put("gesles",0x00002a94);
entities.put("gfr",0x0001d524);
entities.put("gg",0x0000226b);
entities.put("ggg",0x000022d9);
entities.put("gimel",0x00002137);
entities.put("gjcy",0x00000453);
entities.put("gl",0x00002277);
entities.put("glE",0x00002a92);
entities.put("gla",0x00002aa5);
entities.put("glj",0x00002aa4);
entities.put("gnE",0x00002269);
entities.put("gnap",0x00002a8a);
entities.put("gnapprox",0x00002a8a);
entities.put("gne",0x00002a88);
entities.put("gneq",0x00002a88);
entities.put("gneqq",0x00002269);
entities.put("gnsim",0x000022e7);
entities.put("gopf",0x0001d558);
entities.put("grave",0x00000060);
entities.put("gscr",0x0000210a);
entities.put("gsim",0x00002273);
entities.put("gsime",0x00002a8e);
entities.put("gsiml",0x00002a90);
entities.put("gt",0x0000003e);
entities.put("gtcc",0x00002aa7);
entities.put("gtcir",0x00002a7a);
entities.put("gtdot",0x000022d7);
entities.put("gtlPar",0x00002995);
entities.put("gtquest",0x00002a7c);
entities.put("gtrapprox",0x00002a86);
entities.put("gtrarr",0x00002978);
entities.put("gtrdot",0x000022d7);
entities.put("gtreqless",0x000022db);
entities.put("gtreqqless",0x00002a8c);
entities.put("gtrless",0x00002277);
entities.put("gtrsim",0x00002273);
entities.put("hArr",0x000021d4);
entities.put("hairsp",0x0000200a);
entities.put("half",0x000000bd);
entities.put("hamilt",0x0000210b);
entities.put("hardcy",0x0000044a);
entities.put("harr",0x00002194);
entities.put("harrcir",0x00002948);
entities.put("harrw",0x000021ad);
entities.put("hbar",0x0000210f);
entities.put("hcirc",0x00000125);
entities.put("hearts",0x00002665);
entities.put("heartsuit",0x00002665);
entities.put("hellip",0x00002026);
entities.put("hercon",0x000022b9);
entities.put("hfr",0x0001d525);
entities.put("hksearow",0x00002925);
entities.put("hkswarow",0x00002926);
entities.put("hoarr",0x000021ff);
entities.put("homtht",0x0000223b);
entities.put("hookleftarrow",0x000021a9);
entities.put("hookrightarrow",0x000021aa);
entities.put("hopf",0x0001d559);
entities.put("horbar",0x00002015);
entities.put("hscr",0x0001d4bd);
entities.put("hslash",0x0000210f);
entities.put("hstrok",0x00000127);
entities.put("hybull",0x00002043);
entities.put("hyphen",0x00002010);
entities.put("iacute",0x000000ed);
entities.put("ic",0x00002063);
entities.put("icirc",0x000000ee);
entities.put("icy",0x00000438);
entities.put("iecy",0x00000435);
entities.put("iexcl",0x000000a1);
entities.put("iff",0x000021d4);
entities.put("ifr",0x0001d526);
entities.put("igrave",0x000000ec);
entities.put("ii",0x00002148);
entities.put("iiiint",0x00002a0c);
entities.put("iiint",0x0000222d);
entities.put("iinfin",0x000029dc);
entities.put("iiota",0x00002129);
entities.put("ijlig",0x00000133);
entities.put("imacr",0x0000012b);
entities.put("image",0x00002111);
entities.put("imagline",0x00002110);
entities.put("imagpart",0x00002111);
entities.put("imath",0x00000131);
entities.put("imof",0x000022b7);
entities.put("imped",0x000001b5);
entities.put("in",0x00002208);
entities.put("incare",0x00002105);
entities.put("infin",0x0000221e);
entities.put("infintie",0x000029dd);
entities.put("inodot",0x00000131);
entities.put("int",0x0000222b);
entities.put("intcal",0x000022ba);
entities.put("integers",0x00002124);
entities.put("intercal",0x000022ba);
entities.put("intlarhk",0x00002a17);
entities.put("intprod",0x00002a3c);
entities.put("iocy",0x00000451);
entities.put("iogon",0x0000012f);
entities.put("iopf",0x0001d55a);
entities.put("iota",0x000003b9);
entities.put("iprod",0x00002a3c);
entities.put("iquest",0x000000bf);
entities.put("iscr",0x0001d4be);
entities.put("isin",0x00002208);
entities.put("isinE",0x000022f9);
entities.put("isindot",0x000022f5);
entities.put("isins",0x000022f4);
entities.put("isinsv",0x000022f3);
entities.put("isinv",0x00002208);
entities.put("it",0x00002062);
entities.put("itilde",0x00000129);
entities.put("iukcy",0x00000456);
entities.put("iuml",0x000000ef);
entities.put("jcirc",0x00000135);
entities.put("jcy",0x00000439);
entities.put("jfr",0x0001d527);
entities.put("jmath",0x00000237);
entities.put("jopf",0x0001d55b);
entities.put("jscr",0x0001d4bf);
entities.put("jsercy",0x00000458);
entities.put("jukcy",0x00000454);
entities.put("kappa",0x000003ba);
entities.put("kappav",0x000003f0);
entities.put("kcedil",0x00000137);
entities.put("kcy",0x0000043a);
entities.put("kfr",0x0001d528);
entities.put("kgreen",0x00000138);
entities.put("khcy",0x00000445);
entities.put("kjcy",0x0000045c);
entities.put("kopf",0x0001d55c);
entities.put("kscr",0x0001d4c0);
entities.put("lAarr",0x000021da);
entities.put("lArr",0x000021d0);
entities.put("lAtail",0x0000291b);
entities.put("lBarr",0x0000290e);
entities.put("lE",0x00002266);
entities.put("lEg",0x00002a8b);
entities.put("lHar",0x00002962);
entities.put("lacute",0x0000013a);
entities.put("laemptyv",0x000029b4);
entities.put("lagran",0x00002112);
entities.put("lambda",0x000003bb);
entities.put("lang",0x000027e8);
entities.put("langd",0x00002991);
entities.put("langle",0x000027e8);
entities.put("lap",0x00002a85);
entities.put("laquo",0x000000ab);
entities.put("larr",0x00002190);
entities.put("larrb",0x000021e4);
entities.put("larrbfs",0x0000291f);
entities.put("larrfs",0x0000291d);
entities.put("larrhk",0x000021a9);
entities.put("larrlp",0x000021ab);
entities.put("larrpl",0x00002939);
entities.put("larrsim",0x00002973);
entities.put("larrtl",0x000021a2);
entities.put("lat",0x00002aab);
entities.put("latail",0x00002919);
entities.put("late",0x00002aad);
entities.put("lbarr",0x0000290c);
entities.put("lbbrk",0x00002772);
// "lbrace" and "lcub" share a value. Like every decoded entity it is appended to the text buffer
// directly, so it never opens a braced expression in getText.
entities.put("lbrace",0x0000007b);
entities.put("lbrack",0x0000005b);
entities.put("lbrke",0x0000298b);
entities.put("lbrksld",0x0000298f);
entities.put("lbrkslu",0x0000298d);
entities.put("lcaron",0x0000013e);
entities.put("lcedil",0x0000013c);
entities.put("lceil",0x00002308);
entities.put("lcub",0x0000007b);
entities.put("lcy",0x0000043b);
entities.put("ldca",0x00002936);
entities.put("ldquo",0x0000201c);
entities.put("ldquor",0x0000201e);
entities.put("ldrdhar",0x00002967);
entities.put("ldrushar",0x0000294b);
entities.put("ldsh",0x000021b2);
entities.put("le",0x00002264);
entities.put("leftarrow",0x00002190);
entities.put("leftarrowtail",0x000021a2);
entities.put("leftharpoondown",0x000021bd);
entities.put("leftharpoonup",0x000021bc);
entities.put("leftleftarrows",0x000021c7);
entities.put("leftrightarrow",0x00002194);
entities.put("leftrightarrows",0x000021c6);
entities.put("leftrightharpoons",0x000021cb);
entities.put("leftrightsquigarrow",0x000021ad);
entities.put("leftthreetimes",0x000022cb);
entities.put("leg",0x000022da);
entities.put("leq",0x00002264);
entities.put("leqq",0x00002266);
entities.put("leqslant",0x00002a7d);
entities.put("les",0x00002a7d);
entities.put("lescc",0x00002aa8);
entities.put("lesdot",0x00002a7f);
entities.put("lesdoto",0x00002a81);
entities.put("lesdotor",0x00002a83);
entities.put("lesges",0x00002a93);
entities.put("lessapprox",0x00002a85);
entities.put("lessdot",0x000022d6);
entities.put("lesseqgtr",0x000022da);
entities.put("lesseqqgtr",0x00002a8b);
entities.put("lessgtr",0x00002276);
entities.put("lesssim",0x00002272);
entities.put("lfisht",0x0000297c);
entities.put("lfloor",0x0000230a);
entities.put("lfr",0x0001d529);
entities.put("lg",0x00002276);
entities.put("lgE",0x00002a91);
entities.put("lhard",0x000021bd);
entities.put("lharu",0x000021bc);
entities.put("lharul",0x0000296a);
entities.put("lhblk",0x00002584);
entities.put("ljcy",0x00000459);
entities.put("ll",0x0000226a);
entities.put("llarr",0x000021c7);
entities.put("llcorner",0x0000231e);
entities.put("llhard",0x0000296b);
entities.put("lltri",0x000025fa);
entities.put("lmidot",0x00000140);
entities.put("lmoust",0x000023b0);
entities.put("lmoustache",0x000023b0);
entities.put("lnE",0x00002268);
entities.put("lnap",0x00002a89);
entities.put("lnapprox",0x00002a89);
entities.put("lne",0x00002a87);
entities.put("lneq",0x00002a87);
entities.put("lneqq",0x00002268);
entities.put("lnsim",0x000022e6);
entities.put("loang",0x000027ec);
entities.put("loarr",0x000021fd);
entities.put("lobrk",0x000027e6);
entities.put("longleftarrow",0x000027f5);
entities.put("longleftrightarrow",0x000027f7);
entities.put("longmapsto",0x000027fc);
entities.put("longrightarrow",0x000027f6);
entities.put("looparrowleft",0x000021ab);
entities.put("looparrowright",0x000021ac);
entities.put("lopar",0x00002985);
entities.put("lopf",0x0001d55d);
entities.put("loplus",0x00002a2d);
entities.put("lotimes",0x00002a34);
entities.put("lowast",0x00002217);
entities.put("lowbar",0x0000005f);
entities.put("loz",0x000025ca);
entities.put("lozenge",0x000025ca);
entities.put("lozf",0x000029eb);
entities.put("lpar",0x00000028);
entities.put("lparlt",0x00002993);
entities.put("lrarr",0x000021c6);
entities.put("lrcorner",0x0000231f);
entities.put("lrhar",0x000021cb);
entities.put("lrhard",0x0000296d);
entities.put("lrm",0x0000200e);
entities.put("lrtri",0x000022bf);
entities.put("lsaquo",0x00002039);
entities.put("lscr",0x0001d4c1);
entities.put("lsh",0x000021b0);
entities.put("lsim",0x00002272);
entities.put("lsime",0x00002a8d);
entities.put("lsimg",0x00002a8f);
entities.put("lsqb",0x0000005b);
entities.put("lsquo",0x00002018);
entities.put("lsquor",0x0000201a);
entities.put("lstrok",0x00000142);
// "lt", "gt", "amp" and similar references produce their characters as plain text, because getText
// reacts only to characters read from the stream, never to decoded ones.
entities.put("lt",0x0000003c);
entities.put("ltcc",0x00002aa6);
entities.put("ltcir",0x00002a79);
entities.put("ltdot",0x000022d6);
entities.put("lthree",0x000022cb);
entities.put("ltimes",0x000022c9);
entities.put("ltlarr",0x00002976);
entities.put("ltquest",0x00002a7b);
entities.put("ltrPar",0x00002996);
entities.put("ltri",0x000025c3);
entities.put("ltrie",0x000022b4);
entities.put("ltrif",0x000025c2);
entities.put("lurdshar",0x0000294a);
entities.put("luruhar",0x00002966);
entities.put("mDDot",0x0000223a);
entities.put("macr",0x000000af);
entities.put("male",0x00002642);
entities.put("malt",0x00002720);
entities.put("maltese",0x00002720);
entities.put("map",0x000021a6);
entities.put("mapsto",0x000021a6);
entities.put("mapstodown",0x000021a7);
entities.put("mapstoleft",0x000021a4);
entities.put("mapstoup",0x000021a5);
entities.put("marker",0x000025ae);
entities.put("mcomma",0x00002a29);
entities.put("mcy",0x0000043c);
entities.put("mdash",0x00002014);
entities.put("measuredangle",0x00002221);
entities.put("mfr",0x0001d52a);
entities.put("mho",0x00002127);
entities.put("micro",0x000000b5);
entities.put("mid",0x00002223);
entities.put("midast",0x0000002a);
entities.put("midcir",0x00002af0);
entities.put("middot",0x000000b7);
entities.put("minus",0x00002212);
entities.put("minusb",0x0000229f);
entities.put("minusd",0x00002238);
entities.put("minusdu",0x00002a2a);
entities.put("mlcp",0x00002adb);
entities.put("mldr",0x00002026);
entities.put("mnplus",0x00002213);
entities.put("models",0x000022a7);
entities.put("mopf",0x0001d55e);
entities.put("mp",0x00002213);
entities.put("mscr",0x0001d4c2);
entities.put("mstpos",0x0000223e);
entities.put("mu",0x000003bc);
entities.put("multimap",0x000022b8);
entities.put("mumap",0x000022b8);
entities.put("nLeftarrow",0x000021cd);
entities.put("nLeftrightarrow",0x000021ce);
entities.put("nRightarrow",0x000021cf);
entities.put("nVDash",0x000022af);
entities.put("nVdash",0x000022ae);
entities.put("nabla",0x00002207);
entities.put("nacute",0x00000144);
entities.put("nap",0x00002249);
entities.put("napos",0x00000149);
entities.put("napprox",0x00002249);
entities.put("natur",0x0000266e);
entities.put("natural",0x0000266e);
entities.put("naturals",0x00002115);
entities.put("nbsp",0x000000a0);
entities.put("ncap",0x00002a43);
entities.put("ncaron",0x00000148);
entities.put("ncedil",0x00000146);
entities.put("ncong",0x00002247);
entities.put("ncup",0x00002a42);
entities.put("ncy",0x0000043d);
entities.put("ndash",0x00002013);
entities.put("ne",0x00002260);
entities.put("neArr",0x000021d7);
entities.put("nearhk",0x00002924);
entities.put("nearr",0x00002197);
entities.put("nearrow",0x00002197);
entities.put("nequiv",0x00002262);
entities.put("nesear",0x00002928);
entities.put("nexist",0x00002204);
entities.put("nexists",0x00002204);
entities.put("nfr",0x0001d52b);
entities.put("nge",0x00002271);
entities.put("ngeq",0x00002271);
entities.put("ngsim",0x00002275);
entities.put("ngt",0x0000226f);
entities.put("ngtr",0x0000226f);
entities.put("nhArr",0x000021ce);
entities.put("nharr",0x000021ae);
entities.put("nhpar",0x00002af2);
entities.put("ni",0x0000220b);
entities.put("nis",0x000022fc);
entities.put("nisd",0x000022fa);
entities.put("niv",0x0000220b);
entities.put("njcy",0x0000045a);
entities.put("nlArr",0x000021cd);
entities.put("nlarr",0x0000219a);
entities.put("nldr",0x00002025);
entities.put("nle",0x00002270);
entities.put("nleftarrow",0x0000219a);
entities.put("nleftrightarrow",0x000021ae);
entities.put("nleq",0x00002270);
entities.put("nless",0x0000226e);
entities.put("nlsim",0x00002274);
entities.put("nlt",0x0000226e);
entities.put("nltri",0x000022ea);
entities.put("nltrie",0x000022ec);
entities.put("nmid",0x00002224);
entities.put("nopf",0x0001d55f);
// Lookup needs the full name up to ';' and does no prefix matching, so "not" and "notin" are
// distinct and '&notin;' never resolves as "not" followed by "in".
entities.put("not",0x000000ac);
entities.put("notin",0x00002209);
entities.put("notinva",0x00002209);
entities.put("notinvb",0x000022f7);
entities.put("notinvc",0x000022f6);
entities.put("notni",0x0000220c);
entities.put("notniva",0x0000220c);
entities.put("notnivb",0x000022fe);
entities.put("notnivc",0x000022fd);
entities.put("npar",0x00002226);
entities.put("nparallel",0x00002226);
entities.put("npolint",0x00002a14);
entities.put("npr",0x00002280);
entities.put("nprcue",0x000022e0);
entities.put("nprec",0x00002280);
entities.put("nrArr",0x000021cf);
entities.put("nrarr",0x0000219b);
entities.put("nrightarrow",0x0000219b);
entities.put("nrtri",0x000022eb);
entities.put("nrtrie",0x000022ed);
entities.put("nsc",0x00002281);
entities.put("nsccue",0x000022e1);
entities.put("nscr",0x0001d4c3);
entities.put("nshortmid",0x00002224);
entities.put("nshortparallel",0x00002226);
entities.put("nsim",0x00002241);
entities.put("nsime",0x00002244);
entities.put("nsimeq",0x00002244);
entities.put("nsmid",0x00002224);
entities.put("nspar",0x00002226);
entities.put("nsqsube",0x000022e2);
entities.put("nsqsupe",0x000022e3);
entities.put("nsub",0x00002284);
entities.put("nsube",0x00002288);
entities.put("nsubseteq",0x00002288);
entities.put("nsucc",0x00002281);
entities.put("nsup",0x00002285);
entities.put("nsupe",0x00002289);
entities.put("nsupseteq",0x00002289);
entities.put("ntgl",0x00002279);
entities.put("ntilde",0x000000f1);
entities.put("ntlg",0x00002278);
entities.put("ntriangleleft",0x000022ea);
entities.put("ntrianglelefteq",0x000022ec);
entities.put("ntriangleright",0x000022eb);
entities.put("ntrianglerighteq",0x000022ed);
entities.put("nu",0x000003bd);
entities.put("num",0x00000023);
entities.put("numero",0x00002116);
entities.put("numsp",0x00002007);
entities.put("nvDash",0x000022ad);
entities.put("nvHarr",0x00002904);
entities.put("nvdash",0x000022ac);
entities.put("nvinfin",0x000029de);
entities.put("nvlArr",0x00002902);
entities.put("nvrArr",0x00002903);
entities.put("nwArr",0x000021d6);
entities.put("nwarhk",0x00002923);
entities.put("nwarr",0x00002196);
entities.put("nwarrow",0x00002196);
entities.put("nwnear",0x00002927);
entities.put("oS",0x000024c8);
entities.put("oacute",0x000000f3);
entities.put("oast",0x0000229b);
entities.put("ocir",0x0000229a);
entities.put("ocirc",0x000000f4);
entities.put("ocy",0x0000043e);
entities.put("odash",0x0000229d);
entities.put("odblac",0x00000151);
entities.put("odiv",0x00002a38);
entities.put("odot",0x00002299);
entities.put("odsold",0x000029bc);
entities.put("oelig",0x00000153);
entities.put("ofcir",0x000029bf);
entities.put("ofr",0x0001d52c);
entities.put("ogon",0x000002db);
entities.put("ograve",0x000000f2);
entities.put("ogt",0x000029c1);
entities.put("ohbar",0x000029b5);
entities.put("ohm",0x000003a9);
entities.put("oint",0x0000222e);
entities.put("olarr",0x000021ba);
entities.put("olcir",0x000029be);
entities.put("olcross",0x000029bb);
entities.put("oline",0x0000203e);
entities.put("olt",0x000029c0);
entities.put("omacr",0x0000014d);
entities.put("omega",0x000003c9);
entities.put("omicron",0x000003bf);
entities.put("omid",0x000029b6);
entities.put("ominus",0x00002296);
entities.put("oopf",0x0001d560);
entities.put("opar",0x000029b7);
entities.put("operp",0x000029b9);
entities.put("oplus",0x00002295);
entities.put("or",0x00002228);
entities.put("orarr",0x000021bb);
entities.put("ord",0x00002a5d);
entities.put("order",0x00002134);
entities.put("orderof",0x00002134);
entities.put("ordf",0x000000aa);
entities.put("ordm",0x000000ba);
entities.put("origof",0x000022b6);
entities.put("oror",0x00002a56);
entities.put("orslope",0x00002a57);
entities.put("orv",0x00002a5b);
entities.put("oscr",0x00002134);
entities.put("oslash",0x000000f8);
entities.put("osol",0x00002298);
entities.put("otilde",0x000000f5);
entities.put("otimes",0x00002297);
entities.put("otimesas",0x00002a36);
entities.put("ouml",0x000000f6);
entities.put("ovbar",0x0000233d);
entities.put("par",0x00002225);
entities.put("para",0x000000b6);
entities.put("parallel",0x00002225);
entities.put("parsim",0x00002af3);
entities.put("parsl",0x00002afd);
entities.put("part",0x00002202);
entities.put("pcy",0x0000043f);
entities.put("percnt",0x00000025);
entities.put("period",0x0000002e);
entities.put("permil",0x00002030);
entities.put("perp",0x000022a5);
entities.put("pertenk",0x00002031);
entities.put("pfr",0x0001d52d);
entities.put("phi",0x000003c6);
entities.put("phiv",0x000003d5);
entities.put("phmmat",0x00002133);
entities.put("phone",0x0000260e);
entities.put("pi",0x000003c0);
entities.put("pitchfork",0x000022d4);
entities.put("piv",0x000003d6);
entities.put("planck",0x0000210f);
entities.put("planckh",0x0000210e);
entities.put("plankv",0x0000210f);
entities.put("plus",0x0000002b);
entities.put("plusacir",0x00002a23);
entities.put("plusb",0x0000229e);
entities.put("pluscir",0x00002a22);
entities.put("plusdo",0x00002214);
entities.put("plusdu",0x00002a25);
entities.put("pluse",0x00002a72);
entities.put("plusmn",0x000000b1);
entities.put("plussim",0x00002a26);
entities.put("plustwo",0x00002a27);
entities.put("pm",0x000000b1);
entities.put("pointint",0x00002a15);
entities.put("popf",0x0001d561);
entities.put("pound",0x000000a3);
entities.put("pr",0x0000227a);
entities.put("prE",0x00002ab3);
entities.put("prap",0x00002ab7);
entities.put("prcue",0x0000227c);
entities.put("pre",0x00002aaf);
entities.put("prec",0x0000227a);
entities.put("precapprox",0x00002ab7);
entities.put("preccurlyeq",0x0000227c);
entities.put("preceq",0x00002aaf);
entities.put("precnapprox",0x00002ab9);
entities.put("precneqq",0x00002ab5);
entities.put("precnsim",0x000022e8);
entities.put("precsim",0x0000227e);
entities.put("prime",0x00002032);
entities.put("primes",0x00002119);
entities.put("prnE",0x00002ab5);
entities.put("prnap",0x00002ab9);
entities.put("prnsim",0x000022e8);
entities.put("prod",0x0000220f);
entities.put("profalar",0x0000232e);
entities.put("profline",0x00002312);
entities.put("profsurf",0x00002313);
entities.put("prop",0x0000221d);
entities.put("propto",0x0000221d);
entities.put("prsim",0x0000227e);
entities.put("prurel",0x000022b0);
entities.put("pscr",0x0001d4c5);
entities.put("psi",0x000003c8);
entities.put("puncsp",0x00002008);
entities.put("qfr",0x0001d52e);
entities.put("qint",0x00002a0c);
entities.put("qopf",0x0001d562);
entities.put("qprime",0x00002057);
entities.put("qscr",0x0001d4c6);
entities.put("quaternions",0x0000210d);
entities.put("quatint",0x00002a16);
entities.put("quest",0x0000003f);
entities.put("questeq",0x0000225f);
// "quot" and "QUOT" are distinct keys with one value. Quoted attribute values are read by
// getString in getElement and never pass through getEntity.
entities.put("quot",0x00000022);
entities.put("rAarr",0x000021db);
entities.put("rArr",0x000021d2);
entities.put("rAtail",0x0000291c);
entities.put("rBarr",0x0000290f);
entities.put("rHar",0x00002964);
entities.put("racute",0x00000155);
entities.put("radic",0x0000221a);
entities.put("raemptyv",0x000029b3);
entities.put("rang",0x000027e9);
entities.put("rangd",0x00002992);
entities.put("range",0x000029a5);
entities.put("rangle",0x000027e9);
entities.put("raquo",0x000000bb);
entities.put("rarr",0x00002192);
entities.put("rarrap",0x00002975);
entities.put("rarrb",0x000021e5);
entities.put("rarrbfs",0x00002920);
entities.put("rarrc",0x00002933);
entities.put("rarrfs",0x0000291e);
entities.put("rarrhk",0x000021aa);
entities.put("rarrlp",0x000021ac);
entities.put("rarrpl",0x00002945);
entities.put("rarrsim",0x00002974);
entities.put("rarrtl",0x000021a3);
entities.put("rarrw",0x0000219d);
entities.put("ratail",0x0000291a);
entities.put("ratio",0x00002236);
entities.put("rationals",0x0000211a);
entities.put("rbarr",0x0000290d);
entities.put("rbbrk",0x00002773);
entities.put("rbrace",0x0000007d);
entities.put("rbrack",0x0000005d);
entities.put("rbrke",0x0000298c);
entities.put("rbrksld",0x0000298e);
entities.put("rbrkslu",0x00002990);
entities.put("rcaron",0x00000159);
entities.put("rcedil",0x00000157);
entities.put("rceil",0x00002309);
entities.put("rcub",0x0000007d);
entities.put("rcy",0x00000440);
entities.put("rdca",0x00002937);
entities.put("rdldhar",0x00002969);
entities.put("rdquo",0x0000201d);
entities.put("rdquor",0x0000201d);
entities.put("rdsh",0x000021b3);
entities.put("real",0x0000211c);
entities.put("realine",0x0000211b);
entities.put("realpart",0x0000211c);
entities.put("reals",0x0000211d);
entities.put("rect",0x000025ad);
entities.put("reg",0x000000ae);
entities.put("rfisht",0x0000297d);
entities.put("rfloor",0x0000230b);
entities.put("rfr",0x0001d52f);
entities.put("rhard",0x000021c1);
entities.put("rharu",0x000021c0);
entities.put("rharul",0x0000296c);
entities.put("rho",0x000003c1);
entities.put("rhov",0x000003f1);
entities.put("rightarrow",0x00002192);
entities.put("rightarrowtail",0x000021a3);
entities.put("rightharpoondown",0x000021c1);
entities.put("rightharpoonup",0x000021c0);
entities.put("rightleftarrows",0x000021c4);
entities.put("rightleftharpoons",0x000021cc);
entities.put("rightrightarrows",0x000021c9);
entities.put("rightsquigarrow",0x0000219d);
entities.put("rightthreetimes",0x000022cc);
entities.put("ring",0x000002da);
entities.put("risingdotseq",0x00002253);
entities.put("rlarr",0x000021c4);
entities.put("rlhar",0x000021cc);
entities.put("rlm",0x0000200f);
entities.put("rmoust",0x000023b1);
entities.put("rmoustache",0x000023b1);
entities.put("rnmid",0x00002aee);
entities.put("roang",0x000027ed);
entities.put("roarr",0x000021fe);
entities.put("robrk",0x000027e7);
entities.put("ropar",0x00002986);
entities.put("ropf",0x0001d563);
entities.put("roplus",0x00002a2e);
entities.put("rotimes",0x00002a35);
entities.put("rpar",0x00000029);
entities.put("rpargt",0x00002994);
entities.put("rppolint",0x00002a12);
entities.put("rrarr",0x000021c9);
entities.put("rsaquo",0x0000203a);
entities.put("rscr",0x0001d4c7);
entities.put("rsh",0x000021b1);
entities.put("rsqb",0x0000005d);
entities.put("rsquo",0x00002019);
entities.put("rsquor",0x00002019);
entities.put("rthree",0x000022cc);
entities.put("rtimes",0x000022ca);
entities.put("rtri",0x000025b9);
entities.put("rtrie",0x000022b5);
entities.put("rtrif",0x000025b8);
entities.put("rtriltri",0x000029ce);
entities.put("ruluhar",0x00002968);
entities.put("rx",0x0000211e);
entities.put("sacute",0x0000015b);
entities.put("sbquo",0x0000201a);
entities.put("sc",0x0000227b);
entities.put("scE",0x00002ab4);
entities.put("scap",0x00002ab8);
entities.put("scaron",0x00000161);
entities.put("sccue",0x0000227d);
entities.put("sce",0x00002ab0);
entities.put("scedil",0x0000015f);
entities.put("scirc",0x0000015d);
entities.put("scnE",0x00002ab6);
entities.put("scnap",0x00002aba);
entities.put("scnsim",0x000022e9);
entities.put("scpolint",0x00002a13);
entities.put("scsim",0x0000227f);
entities.put("scy",0x00000441);
entities.put("sdot",0x000022c5);
entities.put("sdotb",0x000022a1);
entities.put("sdote",0x00002a66);
entities.put("seArr",0x000021d8);
entities.put("searhk",0x00002925);
entities.put("searr",0x00002198);
entities.put("searrow",0x00002198);
entities.put("sect",0x000000a7);
entities.put("semi",0x0000003b);
entities.put("seswar",0x00002929);
entities.put("setminus",0x00002216);
entities.put("setmn",0x00002216);
entities.put("sext",0x00002736);
entities.put("sfr",0x0001d530);
entities.put("sfrown",0x00002322);
entities.put("sharp",0x0000266f);
entities.put("shchcy",0x00000449);
entities.put("shcy",0x00000448);
entities.put("shortmid",0x00002223);
entities.put("shortparallel",0x00002225);
entities.put("shy",0x000000ad);
entities.put("sigma",0x000003c3);
entities.put("sigmaf",0x000003c2);
entities.put("sigmav",0x000003c2);
entities.put("sim",0x0000223c);
entities.put("simdot",0x00002a6a);
entities.put("sime",0x00002243);
entities.put("simeq",0x00002243);
entities.put("simg",0x00002a9e);
entities.put("simgE",0x00002aa0);
entities.put("siml",0x00002a9d);
entities.put("simlE",0x00002a9f);
entities.put("simne",0x00002246);
entities.put("simplus",0x00002a24);
entities.put("simrarr",0x00002972);
entities.put("slarr",0x00002190);
entities.put("smallsetminus",0x00002216);
entities.put("smashp",0x00002a33);
entities.put("smeparsl",0x000029e4);
entities.put("smid",0x00002223);
entities.put("smile",0x00002323);
entities.put("smt",0x00002aaa);
entities.put("smte",0x00002aac);
entities.put("softcy",0x0000044c);
entities.put("sol",0x0000002f);
entities.put("solb",0x000029c4);
entities.put("solbar",0x0000233f);
entities.put("sopf",0x0001d564);
entities.put("spades",0x00002660);
entities.put("spadesuit",0x00002660);
entities.put("spar",0x00002225);
entities.put("sqcap",0x00002293);
entities.put("sqcup",0x00002294);
entities.put("sqsub",0x0000228f);
entities.put("sqsube",0x00002291);
entities.put("sqsubset",0x0000228f);
entities.put("sqsubseteq",0x00002291);
entities.put("sqsup",0x00002290);
entities.put("sqsupe",0x00002292);
entities.put("sqsupset",0x00002290);
entities.put("sqsupseteq",0x00002292);
entities.put("squ",0x000025a1);
entities.put("square",0x000025a1);
entities.put("squarf",0x000025aa);
entities.put("squf",0x000025aa);
entities.put("srarr",0x00002192);
entities.put("sscr",0x0001d4c8);
entities.put("ssetmn",0x00002216);
entities.put("ssmile",0x00002323);
entities.put("sstarf",0x000022c6);
entities.put("star",0x00002606);
entities.put("starf",0x00002605);
entities.put("straightepsilon",0x000003f5);
entities.put("straightphi",0x000003d5);
entities.put("strns",0x000000af);
entities.put("sub",0x00002282);
entities.put("subE",0x00002ac5);
entities.put("subdot",0x00002abd);
entities.put("sube",0x00002286);
entities.put("subedot",0x00002ac3);
entities.put("submult",0x00002ac1);
entities.put("subnE",0x00002acb);
entities.put("subne",0x0000228a);
entities.put("subplus",0x00002abf);
entities.put("subrarr",0x00002979);
entities.put("subset",0x00002282);
entities.put("subseteq",0x00002286);
entities.put("subseteqq",0x00002ac5);
entities.put("subsetneq",0x0000228a);
entities.put("subsetneqq",0x00002acb);
entities.put("subsim",0x00002ac7);
entities.put("subsub",0x00002ad5);
entities.put("subsup",0x00002ad3);
entities.put("succ",0x0000227b);
entities.put("succapprox",0x00002ab8);
entities.put("succcurlyeq",0x0000227d);
entities.put("succeq",0x00002ab0);
entities.put("succnapprox",0x00002aba);
entities.put("succneqq",0x00002ab6);
entities.put("succnsim",0x000022e9);
entities.put("succsim",0x0000227f);
entities.put("sum",0x00002211);
entities.put("sung",0x0000266a);
// "sup1", "sup2" and "sup3" end in digits but are ordinary names; a lookup of "sup" alone finds
// its own separate entry.
entities.put("sup1",0x000000b9);
entities.put("sup2",0x000000b2);
entities.put("sup3",0x000000b3);
entities.put("sup",0x00002283);
entities.put("supE",0x00002ac6);
entities.put("supdot",0x00002abe);
entities.put("supdsub",0x00002ad8);
entities.put("supe",0x00002287);
entities.put("supedot",0x00002ac4);
entities.put("suphsol",0x000027c9);
entities.put("suphsub",0x00002ad7);
entities.put("suplarr",0x0000297b);
entities.put("supmult",0x00002ac2);
entities.put("supnE",0x00002acc);
entities.put("supne",0x0000228b);
entities.put("supplus",0x00002ac0);
entities.put("supset",0x00002283);
entities.put("supseteq",0x00002287);
entities.put("supseteqq",0x00002ac6);
entities.put("supsetneq",0x0000228b);
entities.put("supsetneqq",0x00002acc);
entities.put("supsim",0x00002ac8);
entities.put("supsub",0x00002ad4);
entities.put("supsup",0x00002ad6);
entities.put("swArr",0x000021d9);
entities.put("swarhk",0x00002926);
entities.put("swarr",0x00002199);
entities.put("swarrow",0x00002199);
entities.put("swnwar",0x0000292a);
entities.put("szlig",0x000000df);
entities.put("target",0x00002316);
entities.put("tau",0x000003c4);
entities.put("tbrk",0x000023b4);
entities.put("tcaron",0x00000165);
entities.put("tcedil",0x00000163);
entities.put("tcy",0x00000442);
entities.put("tdot",0x000020db);
entities.put("telrec",0x00002315);
entities.put("tfr",0x0001d531);
entities.put("there4",0x00002234);
entities.put("therefore",0x00002234);
entities.put("theta",0x000003b8);
entities.put("thetasym",0x000003d1);
entities.put("thetav",0x000003d1);
entities.put("thickapprox",0x00002248);
entities.put("thicksim",0x0000223c);
entities.put("thinsp",0x00002009);
entities.put("thkap",0x00002248);
entities.put("thksim",0x0000223c);
entities.put("thorn",0x000000fe);
entities.put("tilde",0x000002dc);
entities.put("times",0x000000d7);
entities.put("timesb",0x000022a0);
entities.put("timesbar",0x00002a31);
entities.put("timesd",0x00002a30);
entities.put("tint",0x0000222d);
entities.put("toea",0x00002928);
entities.put("top",0x000022a4);
entities.put("topbot",0x00002336);
entities.put("topcir",0x00002af1);
entities.put("topf",0x0001d565);
entities.put("topfork",0x00002ada);
entities.put("tosa",0x00002929);
entities.put("tprime",0x00002034);
entities.put("trade",0x00002122);
entities.put("triangle",0x000025b5);
entities.put("triangledown",0x000025bf);
entities.put("triangleleft",0x000025c3);
entities.put("trianglelefteq",0x000022b4);
entities.put("triangleq",0x0000225c);
entities.put("triangleright",0x000025b9);
entities.put("trianglerighteq",0x000022b5);
entities.put("tridot",0x000025ec);
entities.put("trie",0x0000225c);
entities.put("triminus",0x00002a3a);
entities.put("triplus",0x00002a39);
entities.put("trisb",0x000029cd);
entities.put("tritime",0x00002a3b);
entities.put("trpezium",0x000023e2);
entities.put("tscr",0x0001d4c9);
entities.put("tscy",0x00000446);
entities.put("tshcy",0x0000045b);
entities.put("tstrok",0x00000167);
entities.put("twixt",0x0000226c);
entities.put("twoheadleftarrow",0x0000219e);
entities.put("twoheadrightarrow",0x000021a0);
entities.put("uArr",0x000021d1);
entities.put("uHar",0x00002963);
entities.put("uacute",0x000000fa);
entities.put("uarr",0x00002191);
entities.put("ubrcy",0x0000045e);
entities.put("ubreve",0x0000016d);
entities.put("ucirc",0x000000fb);
entities.put("ucy",0x00000443);
entities.put("udarr",0x000021c5);
entities.put("udblac",0x00000171);
entities.put("udhar",0x0000296e);
entities.put("ufisht",0x0000297e);
entities.put("ufr",0x0001d532);
entities.put("ugrave",0x000000f9);
entities.put("uharl",0x000021bf);
entities.put("uharr",0x000021be);
entities.put("uhblk",0x00002580);
entities.put("ulcorn",0x0000231c);
entities.put("ulcorner",0x0000231c);
entities.put("ulcrop",0x0000230f);
entities.put("ultri",0x000025f8);
entities.put("umacr",0x0000016b);
entities.put("uml",0x000000a8);
entities.put("uogon",0x00000173);
entities.put("uopf",0x0001d566);
entities.put("uparrow",0x00002191);
entities.put("updownarrow",0x00002195);
entities.put("upharpoonleft",0x000021bf);
entities.put("upharpoonright",0x000021be);
entities.put("uplus",0x0000228e);
entities.put("upsi",0x000003c5);
entities.put("upsih",0x000003d2);
entities.put("upsilon",0x000003c5);
entities.put("upuparrows",0x000021c8);
entities.put("urcorn",0x0000231d);
entities.put("urcorner",0x0000231d);
entities.put("urcrop",0x0000230e);
entities.put("uring",0x0000016f);
entities.put("urtri",0x000025f9);
entities.put("uscr",0x0001d4ca);
entities.put("utdot",0x000022f0);
entities.put("utilde",0x00000169);
entities.put("utri",0x000025b5);
entities.put("utrif",0x000025b4);
entities.put("uuarr",0x000021c8);
entities.put("uuml",0x000000fc);
entities.put("uwangle",0x000029a7);
entities.put("vArr",0x000021d5);
entities.put("vBar",0x00002ae8);
entities.put("vBarv",0x00002ae9);
entities.put("vDash",0x000022a8);
entities.put("vangrt",0x0000299c);
entities.put("varepsilon",0x000003f5);
entities.put("varkappa",0x000003f0);
entities.put("varnothing",0x00002205);
entities.put("varphi",0x000003d5);
entities.put("varpi",0x000003d6);
entities.put("varpropto",0x0000221d);
entities.put("varr",0x00002195);
entities.put("varrho",0x000003f1);
entities.put("varsigma",0x000003c2);
entities.put("vartheta",0x000003d1);
entities.put("vartriangleleft",0x000022b2);
entities.put("vartriangleright",0x000022b3);
entities.put("vcy",0x00000432);
entities.put("vdash",0x000022a2);
entities.put("vee",0x00002228);
entities.put("veebar",0x000022bb);
entities.put("veeeq",0x0000225a);
entities.put("vellip",0x000022ee);
entities.put("verbar",0x0000007c);
entities.put("vert",0x0000007c);
entities.put("vfr",0x0001d533);
entities.put("vltri",0x000022b2);
entities.put("vopf",0x0001d567);
entities.put("vprop",0x0000221d);
entities.put("vrtri",0x000022b3);
entities.put("vscr",0x0001d4cb);
entities.put("vzigzag",0x0000299a);
entities.put("wcirc",0x00000175);
entities.put("wedbar",0x00002a5f);
entities.put("wedge",0x00002227);
entities.put("wedgeq",0x00002259);
entities.put("weierp",0x00002118);
entities.put("wfr",0x0001d534);
entities.put("wopf",0x0001d568);
entities.put("wp",0x00002118);
entities.put("wr",0x00002240);
entities.put("wreath",0x00002240);
entities.put("wscr",0x0001d4cc);
entities.put("xcap",0x000022c2);
entities.put("xcirc",0x000025ef);
entities.put("xcup",0x000022c3);
entities.put("xdtri",0x000025bd);
entities.put("xfr",0x0001d535);
entities.put("xhArr",0x000027fa);
entities.put("xharr",0x000027f7);
entities.put("xi",0x000003be);
entities.put("xlArr",0x000027f8);
entities.put("xlarr",0x000027f5);
entities.put("xmap",0x000027fc);
entities.put("xnis",0x000022fb);
entities.put("xodot",0x00002a00);
entities.put("xopf",0x0001d569);
entities.put("xoplus",0x00002a01);
entities.put("xotime",0x00002a02);
entities.put("xrArr",0x000027f9);
entities.put("xrarr",0x000027f6);
entities.put("xscr",0x0001d4cd);
entities.put("xsqcup",0x00002a06);
entities.put("xuplus",0x00002a04);
entities.put("xutri",0x000025b3);
entities.put("xvee",0x000022c1);
entities.put("xwedge",0x000022c0);
entities.put("yacute",0x000000fd);
entities.put("yacy",0x0000044f);
entities.put("ycirc",0x00000177);
entities.put("ycy",0x0000044b);
entities.put("yen",0x000000a5);
entities.put("yfr",0x0001d536);
entities.put("yicy",0x00000457);
entities.put("yopf",0x0001d56a);
entities.put("yscr",0x0001d4ce);
entities.put("yucy",0x0000044e);
entities.put("yuml",0x000000ff);
entities.put("zacute",0x0000017a);
entities.put("zcaron",0x0000017e);
entities.put("zcy",0x00000437);
entities.put("zdot",0x0000017c);
entities.put("zeetrf",0x00002128);
entities.put("zeta",0x000003b6);
entities.put("zfr",0x0001d537);
entities.put("zhcy",0x00000436);
entities.put("zigrarr",0x000021dd);
entities.put("zopf",0x0001d56b);
entities.put("zscr",0x0001d4cf);
entities.put("zwj",0x0000200d);
// The table is complete once this last put runs during class initialization, before getEntity,
// getCharEntity or html5entities can read it.
entities.put("zwnj",0x0000200c);
}
}
