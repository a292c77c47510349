/*
 * Splits a character stream into Libretto tokens and pushes them onto a TokenQueue, from which
 * nextToken later takes them. nextToQueue looks at the current character `in.ch` and picks a
 * branch. Identifiers go through getName, which sorts a word into keyword, word operator,
 * variable, index operator, functor or plain name. The name-taking qadd then resolves the name's
 * ontology URI through getURI, and checkClass/checkType turn property names into class or datatype
 * names by looking them up in the LocalContext's worker. setInput must be called before any
 * scanning, since every branch reads `in`. A "lang::" header hands its text to a registered
 * EmbeddedLanguage, and the parse result is enqueued as a single token.
 */
package org.telnerio.libretto.parser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.telnerio.box.BoxWorker;
import org.telnerio.box.Entity;
import org.telnerio.box.helper.MapHelper;
import org.telnerio.libretto.LocalContext;
import org.telnerio.libretto.adapter.FunctionId;
import org.telnerio.libretto.function.BaseFuncs;
import org.telnerio.libretto.getchar.CharStream;
import org.telnerio.libretto.helper.Helper;
import org.telnerio.libretto.metalang.EmbeddedLanguage;

/**
 * Holds one lexer's state: the current stream, the pending-token queue, the word tables filled by
 * the constructor and the embedded languages keyed by id. The queue and display are built with a
 * reference back to this object.
 */
public class Tokens {
    /**
     * The stream being scanned. It is package-visible and replaced by setInput; getEmbedded saves
     * it before an embedded parse and puts it back afterwards.
     */
    CharStream in;
    private final TokenQueue queue;
    /**
     * Consulted by getName only for unprefixed names requested as PROP_NAME, so a prefixed word
     * such as "p:if" is never a keyword.
     */
    private final HashMap<String,KeyWord> keywords;
    /**
     * Word operators. The ¬, ∧ and ∨ branches of nextToQueue also read "not", "and" and "or" from
     * this map, so those keys must stay present.
     */
    private final HashMap<String,Operation> ops;
    public final Display display;
    private final LocalContext konto;
    private final Map<String,EmbeddedLanguage> embeddedLangs;
    /**
     * When true, an unprefixed name whose URI cannot be resolved creates a temporary ontology
     * instead of raising the "default ontology not defined" error.
     */
    private boolean CREATE_TEMP_ONTOLOGY = false;

    @SuppressWarnings("unchecked")
    public Tokens(LocalContext knt){

        konto = knt;
        embeddedLangs = new HashMap<>();
        queue = new TokenQueue(this);
        keywords = new HashMap<>();
        ops = new HashMap<>();
        display = new Display(this);

        // "def" maps to FUNCTION and "gen" to GENERATOR; yield, break, return and var map to the
        // constants ending in KW.
        keywords.put("if", KeyWord.IF);
        keywords.put("else", KeyWord.ELSE);
        keywords.put("ontology", KeyWord.ONTOLOGY);
        keywords.put("prefix", KeyWord.PREFIX);
        keywords.put("class", KeyWord.CLASS);
        keywords.put("require", KeyWord.REQUIRE);
        keywords.put("extends", KeyWord.EXTENDS);
        keywords.put("yield", KeyWord.YIELDKW);
        keywords.put("break", KeyWord.BREAKKW);
        keywords.put("return", KeyWord.RETURNKW);
        keywords.put("var", KeyWord.VARKW);
        keywords.put("def", KeyWord.FUNCTION);
        keywords.put("gen", KeyWord.GENERATOR);

        // "as" maps to Operation.FIELD. "in" shares Operation.IN with the ∈ symbol, so both
        // spellings give the same operator ordinal.
        ops.put("div", Operation.DIV);
        ops.put("mod", Operation.MOD);
        ops.put("and", Operation.AND);
        ops.put("or", Operation.OR);
        ops.put("not", Operation.NOT);
        ops.put("in", Operation.IN);
        ops.put("as", Operation.FIELD);

    }



    /**
     * Replaces the stream without clearing tokens already queued from the previous one.
     */
    public void setInput(CharStream input){
        this.in = input;
    }


    /**
     * Only takes from the queue; scanning happens in nextToQueue, which must be called to fill it.
     */
    public Token nextToken(){
        return queue.poll();

    }


    public boolean isQueueEmpty(){
        return queue.isEmpty();
    }


    /**
     * Builds an ENTITY_TYPE token for a built-in operator function. The function number comes from
     * the handler's function table and the prefix from the handler's mapping for the telnerio URI.
     * With a null `et` (the %+, %-, %· forms) a new token is enqueued. With a token already
     * produced by getName (%mod, %div) that token is retyped in place. In both cases obj becomes a
     * FunctionId built from the function number and a method object name computed with arity 2.
     */
    private void operEntity(String name, int arity, Token et){

        boolean wasempty = false;
        if(et==null){
            wasempty = true;
        }
        FunctionTable functions = konto.getHandler().getFunctions();
        int fnum = functions.checkFunction(name, arity);
        String prefix = konto.getHandler().getPrefixByURI("http://telnerio.org/");
        if(et==null){
            et = qadd(TokenType.ENTITY_TYPE, fnum, prefix,null,null);
        }else{
            et.type = TokenType.ENTITY_TYPE;
            et.value = fnum;
            et.prefix = prefix;
        }
        String methname = konto.getLE().mmethObjectName(name, 2);
        et.obj = FunctionId.newId(fnum, methname);

        // Only a freshly created token leaves the operator character (+, -, ·) unread in the
        // stream; getName has already consumed the "mod"/"div" words.
        if(wasempty) in.nextValid();

    }


    /**
     * A second language with the same id replaces the first.
     */
    public void addEmbeddedLanguage(EmbeddedLanguage el){
        embeddedLangs.put(el.getID(), el);
    }


    /**
     * Reads one lexical item starting at the current character and enqueues its tokens, usually
     * one. getEmbedded can add an EMBEDDED_LANG token instead, and the "%:" form with no following
     * name enqueues nothing. The caller repeats the call until it gets the EOF delimiter token.
     */
    @SuppressWarnings("fallthrough")
    public final void  nextToQueue(){

        // Plain words enter as PROP_NAME; getName may turn them into a keyword, operator,
        // variable, functor, class or datatype token.
        if(in.isFirstNameLetter()){
            getName(TokenType.PROP_NAME);

        }else if(in.ch=='@'){
            in.nextValidChk();
            getName(TokenType.KEY_PROP);

        }else if(in.isDigit()){
            // The number object may be an Integer or some other type, as the arity check in the
            // '%' branch shows.
            Object num = in.getNumber();
            qadd(TokenType.BASIC_TYPE, 0,num);

        }else if(isOp(in.ch)){
            // A leading ':' names something in the default ontology. Its uri is set from
            // getUriByPrefix with an empty prefix, and the prefix is forced to "".
            if(in.ch==':'){
                in.nextChk();
                if(in.isNextNameLetter()){
                    Token tok = getName(TokenType.PROP_NAME);
                    // "at" yields an INDX_OPER token whose name getName never sets, so the name is
                    // restored here before the URI lookup uses it.
                    if(tok.type==TokenType.INDX_OPER) tok.name = "at";
                    tok.uri = konto.getHandler().getUriByPrefix("", " :"+tok.name);
                    tok.prefix="";
                    // A word that would otherwise be a keyword, operator, variable or "at" is
                    // forced back into a name. For example, ":if(" becomes a FUNCTOR named "if",
                    // with the '(' consumed, and ":if" becomes a PROP_NAME.
                    if(tok.type==TokenType.KEYWORD || tok.type==TokenType.OPER
                            || tok.type==TokenType.VAR_REF || tok.type==TokenType.INDX_OPER ){
                        if(in.ch=='('){
                            tok.type = TokenType.FUNCTOR;
                            in.nextValidChk();

                        }else tok.type = TokenType.PROP_NAME;
                    }

                }else if(in.isQuote() || in.isDoubleQuote()){
                    String s = in.getString();
                    qadd(TokenType.PROP_NAME, null, s);
                }else{
                    throw new RuntimeException("Misplaced ':' or invalid symbol after it "+in.getPosition());
                }

            }else if(in.ch == '·'){
                // The middle dot is an alternative spelling of multiplication and yields exactly
                // the same token as '*'.
                in.nextValidChk();
                qadd(TokenType.OPER, Operation.MULT.ordinal(), "*"); //synonym
            }else if(in.ch=='*'){
                in.next();
                if(in.ch==':'){
                    in.nextChk();
                    if(in.ch!='*'){
                        throw new RuntimeException("Invalid char sequence. Must be '*:*'? "+in.getPosition());
                    }
                    qadd(TokenType.ASTERISK, Asterisk.AST_ALL.ordinal(),"","*",null);
                    in.nextValid();
                    return;
                }
                in.eatSpaces();
                qadd(TokenType.OPER, Operation.MULT.ordinal(), "*");

            }else if(in.ch=='+'){
                // "+=" is the INSERT_AFTER property operator, "++" is PPLUS and anything else
                // leaves a plain PLUS.
                in.nextChk();
                if(in.ch=='='){
                    in.nextValidChk();
                    qadd(TokenType.PROP_OPERATOR,Operator.INSERT_AFTER.ordinal());
                }else if(in.ch == '+'){
                    in.nextValidChk();
                    qadd(TokenType.OPER, Operation.PPLUS.ordinal(), "++");
                }else{
                    in.eatSpacesChk();
                    qadd(TokenType.OPER, Operation.PLUS.ordinal(),  "+");
                }

            }else if(in.ch=='-'){
                // Three spellings share the leading '-': "-->" is a generation rule, "--" is the
                // DELETE_VALUE property operator and a single '-' is MINUS.
                in.nextChk();
                if(in.ch=='-'){
                    in.nextChk();
                    if(in.ch=='>'){
                        qadd(TokenType.GEN_RULE, 0, "-->");
                        in.nextValidChk();
                    }else{
                        in.eatSpacesChk();
                        qadd(TokenType.PROP_OPERATOR,Operator.DELETE_VALUE.ordinal());
                    }
                }else{
                    in.eatSpacesChk();
                    qadd(TokenType.OPER, Operation.MINUS.ordinal(),"-");
                }

            }else if(in.ch=='≥'){
                in.nextValidChk();
                qadd(TokenType.OPER, Operation.GEQ.ordinal(), ">=");

            }else if(in.ch=='>'){
                // ">>" is the RANGLE delimiter rather than a shift, ">=" is GEQ (the same as '≥')
                // and a lone '>' is GT.
                in.nextChk();
                if(in.ch=='='){
                    in.nextValidChk();
                    qadd(TokenType.OPER, Operation.GEQ.ordinal(), ">=");
                }else if(in.ch=='>'){
                    in.nextValid();
                    qadd(TokenType.DELIM, Delimiter.RANGLE.ordinal(), ">>");
                }else{
                    in.eatSpacesChk();
                    qadd(TokenType.OPER, Operation.GT.ordinal(), ">");
                }


            }else if(in.ch=='∈'){
                in.nextValidChk();
                qadd(TokenType.OPER, Operation.IN.ordinal(), "in");

            }else if(in.ch=='≤'){
                in.nextValidChk();
                qadd(TokenType.OPER, Operation.LEQ.ordinal(), "<=");

            }else if(in.ch=='<'){
                // "<<" is the LANGLE delimiter, "<=" is LEQ (the same as '≤') and a lone '<' is
                // LT.
                in.nextChk();
                if(in.ch=='='){
                    in.nextValidChk();
                    qadd(TokenType.OPER, Operation.LEQ.ordinal(), "<=");

                }else if(in.ch=='<'){
                    in.nextValidChk();
                    qadd(TokenType.DELIM, Delimiter.LANGLE.ordinal(), "<<");
                }else{
                    in.eatSpacesChk();
                    qadd(TokenType.OPER, Operation.LT.ordinal(), "<");
                }


            }else if(in.ch=='%'){
                // Entity expressions. "%:name" is looked up in the default ontology. "%+", "%-"
                // and "%·" name built-in operator functions. "%mod" and "%div" are matched as
                // words before any arity suffix is looked at. "%name^N" names a function entity by
                // arity, and any other "%name" is resolved as an entity.
                in.nextChk();
                if(in.ch==':'){
                    in.nextChk();
                    if(in.isNextNameLetter()){
                        // ENTITY_TYPE is not among the types whose URI qadd resolves, so the uri
                        // is set here. A keyword or operator word after "%:" is turned back into
                        // an entity name.
                        Token et = getName(TokenType.ENTITY_TYPE);
                        et.uri = konto.getHandler().getUriByPrefix("", " :"+et.name);
                        if(et.type==TokenType.KEYWORD || et.type==TokenType.OPER ){
                            et.type = TokenType.ENTITY_TYPE;
                        }
                        et.obj = Helper.getEntityByToken(konto, et, "entity expression");
                    }

                }else if(in.ch=='+'){
                    operEntity(BaseFuncs.PLUS_FUN, 2, null);

                }else if(in.ch=='-'){
                    operEntity(BaseFuncs.MINUS_FUN, 2, null);

                }else if(in.ch=='·'){
                    operEntity(BaseFuncs.MULT_FUN, 2, null);

                }else {

                    // Asked for ENTITY_TYPE, getName throws when a '(' follows. For "pre:*" it
                    // returns an ENTITY_TYPE token with a null name.
                    Token et = getName(TokenType.ENTITY_TYPE);



                    if(et.isWord("mod")){
                        operEntity(BaseFuncs.MOD_FUN, 2, et);
                    }else if(et.isWord("div")){
                        operEntity(BaseFuncs.DIV_FUN, 2, et);
                    }else if(in.ch=='^'){
                        in.nextChk();
                        if(!Character.isDigit(in.ch)){
                            throw new RuntimeException("Number of arguments not found in the function entity " +in.getPosition());
                        } else{
                            Object arity = in.getNumber();
                            if(arity instanceof Integer){
                                int ar = ((Integer)arity).intValue();
                                String fname = konto.getFullName(et);
                                String methname = konto.getLE().mmethObjectName(fname, ar);
                                int fnum = konto.getHandler().getFunctions().checkFunction(fname, ar);
                                if(fnum==-1){
                                    throw new RuntimeException("The function "+fname+"/"+ar+" does not exist in the function entity " +in.getPosition());
                                }
                                et.obj = FunctionId.newId(fnum, methname);
                            } else {
                                throw new RuntimeException("Invalid number of arguments in the function entity " +in.getPosition());
                            }
                        }
                    }else{

                        et.obj = Helper.getEntityByToken(konto, et, "entity expression");
                    }

                    // operEntity and the arity branch always set obj, so this error comes from
                    // getEntityByToken finding nothing.
                    if(et.obj==null ){
                        throw new RuntimeException("The entity " +konto.getFullName(et)+" not found " +in.getPosition());

                    }
                }


            }else if(in.ch=='¬'){
                // The logic symbols take their ordinals from the ops table, so '¬', '∧' and '∨'
                // are indistinguishable from the words not, and, or.
                in.nextValidChk();
                qadd(TokenType.OPER, ops.get("not").ordinal(), "not");

            }else if(in.ch=='∧'){
                in.nextValidChk();
                qadd(TokenType.OPER, ops.get("and").ordinal(), "and");

            }else if(in.ch=='∨'){
                in.nextValidChk();
                qadd(TokenType.OPER, ops.get("or").ordinal(), "or");

            }else if(in.ch=='≠'){
                in.nextValidChk();
                qadd(TokenType.OPER, Operation.NEQ.ordinal(), "!=");

            }else if(in.ch=='!'){
                // "!=" is NEQ. Any other '!' yields an ESCAPER token whose obj is a BASIC_TYPE
                // token holding the following name, written "prefix:name" when qualified, or null
                // when no name follows.
                in.next();
                if(in.ch=='='){
                    in.nextValidChk();
                    qadd(TokenType.OPER, Operation.NEQ.ordinal(), "!=");
                }else{
                    String name = null;
                    if(in.isFirstNameLetter()){
                        String[] qname = in.getQName();
                        String prefix = qname[0];
                        name = qname[1];
                        if(prefix!=null){
                            name = prefix+":"+name;
                        }
                    }else in.eatSpaces();

                    Token nametoken = null;
                    if(name!=null){
                        nametoken = new Token(TokenType.BASIC_TYPE, 0, name, in);
                    }
                    qadd(TokenType.ESCAPER, 0, nametoken);

                }

            }else if(in.ch=='='){
                // "=>" is a generation rule, "==" is EQ and a single '=' is the ASSIGN property
                // operator.
                in.nextChk();
                if(in.ch=='>'){
                    qadd(TokenType.GEN_RULE, 0, "=>");
                    in.nextValidChk();
                }else if(in.ch=='='){
                    qadd(TokenType.OPER, Operation.EQ.ordinal(),"==");
                    in.nextValidChk();
                }else{
                    in.eatSpacesChk();
                    qadd(TokenType.PROP_OPERATOR, Operator.ASSIGN.ordinal());
                }

            }else if(in.ch=='~'){
                in.nextValidChk();
                qadd(TokenType.OPER, Operation.INVERSE.ordinal(),"~");

            }

        }else if(in.isQuote() || in.isDoubleQuote()){
            StringBuilder sb = new StringBuilder();
            char curquote;
            do{
                curquote = in.ch;
                in.nextChk();
                sb.append(in.getFxStringSegment(curquote));
                if(in.ch=='{'){
                    queue.add( new Token(TokenType.STRING_SEGMENT, 0, "", ""+curquote, sb.toString(), in) );
                    in.nextValid();
                    return;
                }
            } while (in.isQuote() || in.isDoubleQuote());
            queue.add( new Token(TokenType.BASIC_TYPE, 0, sb.toString(), in) );
            return;


        }else if(in.ch=='^'){
            // '^' must be followed by a quote. The text is then read with getQuoteBrackets up to
            // that quote character and becomes a BASIC_TYPE string.
            in.nextChk();
            if(in.ch=='"' || in.ch=='\''){
                char quote = in.ch;
                in.nextChk();
                StringBuilder sb = in.getQuoteBrackets(quote);
                queue.add(new Token(TokenType.BASIC_TYPE, 0, sb.toString(), in ));
                in.nextValid();
            }else{
                throw new RuntimeException("Misplaced '^' "+in.getPosition()) ;
            }

        }else if(in.ch=='«'){
            // Guillemets delimit a string read with getQuoteBrackets up to the closing '»'.
            in.nextChk();
            StringBuilder sb = in.getQuoteBrackets('»');
            queue.add(new Token(TokenType.BASIC_TYPE, 0, sb.toString(), in ));
            in.nextValid();


        }else if(in.ch=='&'){
            // Object references. "&&" marks the result as temporary, and an optional ':' must be
            // followed by a name letter or a quote. Then '{' gives a MAP token, a quoted text
            // gives an OBJ_NAME with a null prefix, and anything else is read by getName as an
            // OBJ_NAME.
            in.nextChk();
            boolean tempo = false;
            if(in.ch=='&'){  //not stored
                in.nextChk();
                tempo = true;
            }
            if( in.ch==':'){
                in.nextChk();
                if(!in.isNextNameLetter() && !in.isQuote() && !in.isDoubleQuote() ){
                    throw new RuntimeException("The wrong object name '&:"+in.ch+"'");
                }
            }
            in.eatSpacesChk();
            if( in.ch=='{'){
                Token map = qadd(TokenType.MAP, 0);
                if(tempo) map.setAsTemporaryObj();
                in.nextValidChk();
            }else if(in.isQuote() || in.isDoubleQuote()){
                String s = in.getString();
                qadd(TokenType.OBJ_NAME, null, s);
            }else{
                Token obj = getName(TokenType.OBJ_NAME);
                if(tempo) obj.setAsTemporaryObj();
            }


        }else if (in.ch=='$'){
            // getName rejects prefixed variable names, so "$x" is fine but "$p:x" throws.
            in.nextChk();
            if(in.isNextNameLetter()) getName(TokenType.VAR_REF);
            else throw new RuntimeException("Invalid variable name");


        }else if(in.ch=='/'){
            // A single '/' is a SLASH token; "//" is rejected outright rather than read as a
            // comment.
            in.next();
            if(in.ch=='/'){
                throw new RuntimeException("Double slash is not allowed "+in.getPosition());
            }
            in.eatSpaces();
            qadd(TokenType.SLASH, 0);

        }else if(in.ch=='.'){
            // ".." is DDOT, ".=" is the INSERT_BEFORE property operator and a lone '.' is DOT.
            in.next();
            if(in.ch=='.'){
                qadd(TokenType.DDOT, 0);
                in.nextValid();
            }else if(in.ch=='='){
                in.nextValidChk();
                qadd(TokenType.PROP_OPERATOR,Operator.INSERT_BEFORE.ordinal());
            }else{
                qadd(TokenType.DOT, 0);
                in.eatSpaces();
            }


        }else if(in.ch=='('){
            in.nextValidChk();
            qadd(TokenType.DELIM, Delimiter.OPEN_PARENTH.ordinal(), "(");

        }else if(in.ch==')'){
            in.nextValid();
            qadd(TokenType.DELIM, Delimiter.CLOSE_PARENTH.ordinal(), ")");

        }else if(in.ch=='['){
            in.nextValidChk();
            qadd(TokenType.DELIM, Delimiter.OPEN_BRACKET.ordinal(), "[");

        }else if(in.ch==']'){
            in.nextValid();
            qadd(TokenType.DELIM, Delimiter.CLOSE_BRACKET.ordinal(), "]");

        }else if(in.ch=='{'){
            in.nextValidChk();
            qadd(TokenType.DELIM, Delimiter.OPEN_CURLY.ordinal(), "{");

        }else if(in.ch=='}'){
            in.nextValid();
            qadd(TokenType.DELIM, Delimiter.CLOSE_CURLY.ordinal(), "}");

        }else if(in.ch==';'){
            in.nextValid();
            qadd(TokenType.DELIM, Delimiter.SEMICOLON.ordinal(), ";");

        }else if(in.ch==','){
            in.nextValidChk();
            qadd(TokenType.DELIM, Delimiter.COMMA.ordinal(), ",");

        }else if(in.ch=='?'){
            in.nextValid();
            qadd(TokenType.QUESTION, 0);

        }else if(in.ch=='#'){
            // Comments are kept as COMMENT tokens holding the collected line, so the consumer sees
            // and must skip them.
            String str = in.collectLine();
            queue.add(new Token(TokenType.COMMENT, null, str, in));


        }else if(in.ch=='`'){
            throw new RuntimeException("Quote symbol ` is not used in Libretto "+in.getPosition());

        }else if(in.isEndOfStream()){
            // End of input yields an EOF delimiter token and consumes nothing.
            qadd(TokenType.DELIM, Delimiter.EOF.ordinal());
        }else{
            throw new RuntimeException("Unrecognized symbol '" + in.ch + '\'' +in.getPosition());
        }

    }




    /**
     * Lists exactly the characters dispatched to the operator branch of nextToQueue. A character
     * listed here without its own branch there enqueues nothing.
     */
    static boolean isOp(char c){
        switch (c){
        case ':':
        case '%':
        case '-':
        case '*':
        case '∧':
        case '∨':
        case '¬':
        case '≤':
        case '≥':
        case '<':
        case '>':
        case '=':
        case '≠':
        case '∈':
        case '!':
        case '~':
        case '+':
        case '·':
            return true;
        default: return false;
        }
    }



    /**
     * Reads an identifier, with an optional "prefix:", a quoted local part ("p:'x y'"), a
     * namespace wildcard ("p:*") or an embedded block ("lang::"), then classifies it and enqueues
     * the token. With type PROP_NAME, "foo(" consumes the '(' and gives a FUNCTOR, while "if("
     * gives a KEYWORD and leaves the '(' for the parser. The embedded case returns null.
     */
    Token getName(TokenType type){


        StringBuilder identChars = new StringBuilder();
        identChars.setLength(0);
        String nsprefix = null;
        while (true) {
            identChars.append(in.ch);
            in.next();
            // Only the first colon separates a prefix. A colon immediately after it turns the
            // prefix into the id of an embedded language.
            if(in.isColon() && nsprefix==null && identChars.length()>0){
                in.next();
                if( in.ch==':'){
                    nsprefix = identChars.toString();
                    try{
                        getEmbedded(nsprefix);
                        // getEmbedded has already enqueued its own token, so the caller gets null
                        // here.
                        return null;
                    }catch(Exception e){
                        throw new RuntimeException("Error in embedded code: "+e.getMessage()+" "+in.getPosition(), e);
                    }

                }else{
                    // Ontology names and variables may not carry a prefix.
                    if(type==TokenType.ONTO_NAME || type==TokenType.VAR_REF){
                        throw new RuntimeException("Ontology names and variables can not be qualified names (with prefixes) "+in.getPosition());
                    }
                    nsprefix = identChars.toString();
                    identChars.delete(0, identChars.length());
                    if(in.isQuote() || in.isDoubleQuote()){
                        String s = in.getString();
                        identChars = new StringBuilder( s );
                        break;
                    }
                    // "p:*" yields a prefixed ENTITY_TYPE with a null name when an entity was
                    // requested, otherwise an ASTERISK of kind AST_NS.
                    if(in.ch=='*'){
                        in.nextValid();
                        if(type==TokenType.ENTITY_TYPE)
                            return qadd(TokenType.ENTITY_TYPE, nsprefix, null);
                        return qadd(TokenType.ASTERISK, Asterisk.AST_NS.ordinal(), nsprefix,"*",null);
                    }
                    if(!in.isNextNameLetter()){
                        throw new RuntimeException("Something wrong in id \""+nsprefix+":\" "+in.getPosition());
                    }
                }
            }
            // Once the prefix is taken, later colons become part of the name. "a:b:c" gives prefix
            // "a" and name "b:c".
            if (!(in.isNextNameLetter() || in.isColon()))
                break;
        }

        String name = identChars.toString();

        in.eatSpaces();

        Token tok;

        // When a '(' follows the name, entities are rejected. Unprefixed keywords, operators, "at"
        // and "case" are returned without consuming the '(', and "case(" stays a plain name token.
        // Every other name consumes the '(' and becomes a FUNCTOR.
        if (in.isLeftPr()) {
            if(type==TokenType.ENTITY_TYPE){
                throw new RuntimeException("Invalid combination of entity name and function call "+in.getPosition());
            }else if(nsprefix==null){
                if( keywords.containsKey(name) && type==TokenType.PROP_NAME){
                    tok = qadd(TokenType.KEYWORD, keywords.get(name).ordinal());
                    tok.name = name;
                    return tok;
                }else if( ops.containsKey(name) && type==TokenType.PROP_NAME){
                    tok = qadd(TokenType.OPER, ops.get(name).ordinal(), name);
                    tok.name = name;
                    return tok;
                }else if(name.equals("at") && type==TokenType.PROP_NAME){
                    tok = qadd(TokenType.INDX_OPER, 1);
                    return tok;
                }else if(name.equals("case") && type==TokenType.PROP_NAME){
                    tok = qadd(type, null, name);
                    return tok;
                }
            }
            in.nextValidChk();

            tok = qadd(TokenType.FUNCTOR, nsprefix, name);

        }else{
            // Without a '(', prefixed names keep the requested type. Unprefixed PROP_NAME words
            // are checked in order as keyword, operator, declared variable (checkVar other than
            // -1) and then "at". The variable check happens only here, so a variable name followed
            // by '(' becomes a FUNCTOR.
            if(nsprefix!=null){
                tok = qadd(type, nsprefix, name);

            }else{
                if( keywords.containsKey(name) && type==TokenType.PROP_NAME ){
                    tok = qadd(TokenType.KEYWORD, keywords.get(name).ordinal());
                    tok.name = name;

                }else if( ops.containsKey(name) && type==TokenType.PROP_NAME ){
                    tok = qadd(TokenType.OPER, ops.get(name).ordinal(), name);
                    tok.name = name;


                }else if(type==TokenType.PROP_NAME && konto.getVars().checkVar(name)!=-1){
                    tok = qadd(TokenType.VAR_REF, null, name);

                }else if(name.equals("at") && type==TokenType.PROP_NAME){
                    tok = qadd(TokenType.INDX_OPER, 1);

                }else{

                    tok = qadd(type, null, name);
                }

            }
        }

        return tok;
    }

    /**
     * Builds a PROP_NAME token directly from the stream, without enqueuing it, resolving a URI or
     * classifying it; the current character must start a name.
     */
    public Token getUnqName(){
        if(!in.isFirstNameLetter()){
            throw new RuntimeException("Failed to get unqualified id "+in.getPosition());
        }
        return new Token(TokenType.PROP_NAME, in.getName(),in);
    }


    /**
     * Handles "lang::TERM text TERM". The terminator is either a run of symbol characters, where
     * '|' is forbidden, or a name. Text up to the next occurrence of the terminator is parsed by
     * the registered language and enqueued as one EMBEDDED_LANG token.
     */
    public void getEmbedded(String lang){
        in.nextChk();
        List<Character> term = new ArrayList<>();
        // A fresh list is set on the context before parsing. Whatever the language leaves in it is
        // packed into the token, and the field is reset to null.
        konto.embeddedExp = new ArrayList<>();

        if(in.isSymbol()){
            do{
                if(in.ch=='|'){
                    throw new RuntimeException( "'|' is not allowed in the terminator "+in.getPosition());
                }
                term.add(in.ch);
                in.nextChk();
            } while (in.isSymbol());

        }else if(in.isFirstNameLetter()){

            do{
                term.add(in.ch);
                in.nextChk();

            }while (in.isNextNameLetter());
        }

        EmbeddedLanguage el = embeddedLangs.get(lang);
        if(el==null){
            throw new RuntimeException("Embedded language \""+lang+"\" not found "+in.getPosition());
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        // `i` counts how many terminator characters have matched so far. On a mismatch those
        // characters are copied into the text and matching restarts at the same current character.
        // For terminator END and input "xENx END", the result is "xENx ". If no terminator was
        // read, the loop never runs and the text is empty.
        while(i<term.size()){
            if(term.get(i)==in.ch){
                    i++;
                    in.nextChk();
                    continue;
            }
            if(i>0){
                for(int j=0;j<i;j++){
                    sb.append(term.get(j));
                }
                i = 0;
                continue;
            }
            sb.append(in.ch);
            in.nextChk();
        }
        // The stream reference is saved before el.parse and restored afterwards, so scanning
        // resumes in the host stream just after the terminator.
        CharStream tmpin = in;
        konto.getWorker(); //just init
        el.wakeUp(konto);
        Object code = el.parse(konto, new StringReader(sb.toString()));
        in = tmpin;
        in.eatSpacesChk();

        // obj is a three-element list holding the language, its parse result and the expressions
        // the language collected in embeddedExp.
        List<Object> insertion = new ArrayList<>();
        insertion.add(el);
        insertion.add(code);
        insertion.add(konto.embeddedExp);
        konto.embeddedExp = null;
        queue.add(new Token(TokenType.EMBEDDED_LANG, 0, insertion, in));

    }

    public StringBuilder getEaten(){
        return in.getEaten();
    }

    /**
     * Continues an interpolated string after its closing '}'. It starts from the stream's eaten
     * text and appends segments, joining adjacent quoted literals and switching quote character as
     * needed. It returns STRING_SEGMENT when another '{' opens, else BASIC_TYPE, and it does not
     * enqueue the token itself.
     */
    public static Token getNextStringSegment(CharStream in, char curquote){
        StringBuilder sb = new StringBuilder(in.getEaten());
        TokenType tp;
        while(true){
            sb.append(in.getFxStringSegment(curquote));
            if(in.ch=='{'){
                tp = TokenType.STRING_SEGMENT;
                in.nextValidChk();
                break;
            }else if(in.isQuote() || in.isDoubleQuote()){
                curquote = in.ch;
                in.nextChk();
            }else{
                tp = TokenType.BASIC_TYPE;
                break;
            }
        }
        return new Token(tp, 0, "", ""+curquote, sb.toString(), in );
    }



    /**
     * Every qadd overload enqueues the token it builds and returns it. Only the overload taking a
     * prefix and a name resolves URIs and classifies.
     */
    private Token qadd(TokenType tp, int val){
        Token tok = new Token(tp, val,in);
        queue.add(tok);
        return tok;
    }

    private Token qadd(TokenType tp, int val, Object obj){
        Token tok = new Token(tp, val,obj,in);
        queue.add(tok);
        return tok;
    }

    /**
     * KEY_PROP is stored as a PROP_NAME with its key flag set. Such tokens skip the
     * undefined-ontology errors and the class and datatype checks; all other tokens get value 0.
     */
    private Token qadd(TokenType tp, String pr, String nm){

        boolean iskeyprop = false;
        if(tp==TokenType.KEY_PROP){
            iskeyprop = true;
            tp = TokenType.PROP_NAME;
        }
        Token tok = new Token(tp, pr, nm, in);
        if(iskeyprop){
            tok.setKey();
        }else{
            tok.value =0;
        }
        // These four types need a resolvable ontology. Without one the call throws, unless the
        // temporary-ontology option applies to an unprefixed name or the token is a key property.
        if( tp==TokenType.FUNCTOR ||
            tp==TokenType.PROP_NAME ||
            tp==TokenType.CLASS_NAME ||
            tp==TokenType.OBJ_NAME ){

            String uri = getURI(pr,nm);
            tok.uri = uri;

            if(uri==null){
                // The new ontology is mapped to the empty prefix, so later unprefixed names
                // resolve through it.
                if(CREATE_TEMP_ONTOLOGY && (pr ==null  || pr.length()==0) ){
                    uri = Parser.createTempOntology(konto.getWorker());
                    konto.getOntology(uri);
                    konto.getHandler().getMapping().put("", uri);
                }else if(!iskeyprop){
                    if(pr==null || pr.equals("") ){
                        throw new RuntimeException("The default ontology not defined for name '"+nm+"'" +in.getPosition());
                    }
                    throw new RuntimeException("The ontology with prefix '"+pr+"' not defined for name "+"'"+nm+"'"+in.getPosition());
                }
            }
        }
        if(!iskeyprop){

            // The class check runs first, so a name that is a class never becomes a DATATYPE_NAME.
            if(!checkClass(tok)) checkType(tok);
        }

        queue.add(tok);
        return tok;
    }

    private Token qadd(TokenType tp, int val, String pr, String nm, Object obj){
        Token tok = new Token(tp, val, pr, nm, obj, in);
        queue.add(tok);
        return tok;
    }



    /**
     * Only PROP_NAME tokens can be promoted. If the full name is a known entity whose kind is
     * ONTCLASS, the token becomes CLASS_NAME. An unknown name is promoted only when it is the Map
     * class, which also makes MapHelper initialise map support in the worker.
     */
    private boolean checkClass(Token tok){
        if(tok.type==TokenType.CLASS_NAME){
            return true;
        }else if(tok.type==TokenType.PROP_NAME){
            String fullname = konto.getFullName(tok);
            konto.getTokenURI(tok);

            Integer ne = konto.getEntity(fullname);

            BoxWorker worker = konto.getWorker();
            if(ne == null){

                if(fullname.equals("http://telnerio.org/map#Map")){
                    tok.type = TokenType.CLASS_NAME;
                    MapHelper.initIfNeed(konto.getWorker());
                    return true;
                }else return false;
            }else{
                if(worker.entity(worker.name(ne.intValue())) == Entity.ONTCLASS){
                    tok.type = TokenType.CLASS_NAME;
                    return true;
                }else return false;
            }
        }else return false;
    }


    /**
     * Same lookup as checkClass, but for entities of kind TYPE, which become DATATYPE_NAME; there
     * is no special case for unknown names.
     */
    private boolean checkType(Token tok){
        if(tok.type==TokenType.DATATYPE_NAME){
            return true;
        }else if(tok.type==TokenType.PROP_NAME){
            String fullname = konto.getFullName(tok);

            Integer ne = konto.getEntity(fullname);

            BoxWorker worker = konto.getWorker();
            if(ne == null){
                return false;
            }else{
                if(worker.entity(worker.name(ne.intValue())) == Entity.TYPE){
                    tok.type = TokenType.DATATYPE_NAME;
                    return true;
                }else return false;
            }
        }else return false;
    }





    /**
     * An unprefixed name is first searched for across the loaded ontologies by
     * checkLocalInOntologies. Otherwise the prefix mapping is used, with "" for no prefix. A
     * missing mapping returns null, which qadd turns into an error, and exceptions from the lookup
     * are rethrown with the stream position.
     */
    private String getURI(String pr, String nm){
        String uri;
        if(pr == null) pr = "";
        uri = null;
        if(pr.equals("")){
            uri = konto.checkLocalInOntologies(nm);
        }
        if(uri!=null) return uri;
        try{
            return konto.getHandler().getMapping().get(pr);
        }catch(Exception e){
            if(pr==null || pr.isEmpty()){
                throw new RuntimeException("Default ontology is not defined "+in.getPosition());
            }
            throw new RuntimeException("Failed to find ontology with prefix '"+pr+"' "+in.getPosition());
        }
    }

}
