package org.telnerio.libretto.getchar;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * A very important class that shields a Reader from the Parser giving extra
 * functionality.<br>
 * Parsers that use a CharStream are encouraged to do lookaheads and other
 * 'eating' behaviors.<br>
 * A CharStream contains a _current_ char that is accessed by the Parsers.
 *
 */
public class CharStream {
    
    // Current char holder
    public char ch;
    /**
     * Supplies every character read here and holds the file name, line, column and file offset
     * that Position and getFilePos report.
     */
    private final Stream stream;
    /**
     * Cleared by nextChk and eatSpaces, then filled by eatSpaces with the whitespace it skipped,
     * so getEaten only reflects the most recent eat.
     */
    private StringBuilder sbld; // Contains skipped characters
    private Reader reader;
    /**
     * When true, getFxStringSegment reads parametrized segments that stop at '{' instead of
     * ordinary escaped strings.
     */
    private boolean segments;
    public String collectbuffer;
    
    private CharStream(Stream str) {
        stream = str;
        sbld = new StringBuilder();
        segments = false;
    }
    
    /**
     * Until a rewind is called, ch keeps its default '\0', so isEndOfStream already reports true
     * on a fresh instance.
     */
    public static CharStream createCharStream() {
        return createCharStream(new StringReader(""));
    }
    
    private static CharStream createCharStream(Reader r) {
        // Creates an instance of this class.
        return new CharStream(new Stream(r, false));
    }
    
    /**
     * Eats leading whitespace so that ch starts on the first significant character, as parsers of
     * free-format text expect.
     */
    public void rewindCharStream(Reader r) {
        // Rewinds the stream to the initial point with a new Reader
        // *eats* first whitespaces on load.
        setReader(r, "", true);
        reader = r;
    }
    
    /**
     * Keeps leading whitespace, so ch is the very first character of the input even if it is
     * blank.
     */
    public void rewindCharStreamNoEat(Reader r) {
        setReader(r, "", false);
        reader = r;
    }
    
    public void rewindString(String s) {
        Reader rd = new StringReader(s);
        rewindCharStream(rd);
        reader = rd;
    }
    
    public void rewindStringNoEat(String s) {
        Reader rd = new StringReader(s);
        rewindCharStreamNoEat(rd);
        reader = rd;
    }
    
    /**
     * Decodes the file as UTF-8; both checked exceptions are rethrown unchecked, and the opened
     * reader stays open until close is called.
     */
    public void rewindFile(String s) {
        Reader r;
        
        // Reads the File from the path
        try {
            r = new InputStreamReader(new FileInputStream(s), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
        
        rewindCharStream(r);
        reader = r;
    }
    
    /**
     * The eat loop treats every control character, the space and the no-break space U+00A0 as
     * whitespace, matching isNotValid and eatSpaces; after it, ch is copied from stream.ch so the
     * predicates see the primed character.
     */
    void setReader(Reader reader, String readerName, boolean eat) {
        // Points the Parser to a new Reader.
        stream.setNewReader(reader, "");
        this.reader = reader;
        
        // Initial reading and eating extra whitespaces
        if (eat) {
            do {
                stream.ch = stream.next();
            } while (stream.ch <= ' ' || stream.ch == '\u00A0');
        } else {
            stream.ch = stream.next();
        }
        ch = stream.ch;
    }
    
    public Reader getReader() {
        return reader;
    }
    
    /**
     * Formats through Position: "[file, line:col]" when a file name is set, "[line:col]" when it
     * is empty, and an empty string when it is null.
     */
    public String getPosition() {
        return fixPos().showPosition();
    }
    
    public void setExtbuffer(StringBuilder sb) {
        stream.setExtbuffer(sb);
    }
    
    /**
     * Any failure, including an IOException from the reader, is rethrown as a RuntimeException
     * that carries only the original message.
     */
    public void close() {
        try {
            stream.reader.close();
        } catch (Exception e) {
            throw new RuntimeException("Failed to close input stream: " + e.getMessage());
        }
    }
    
    /**
     * Performs no end check; at the end ch becomes whatever Stream returns there, which
     * isEndOfStream recognizes.
     */
    public void next() {
        // Reads 1 symbol from the stream.
        ch = stream.next();
    }
    
    /**
     * Also clears the eaten-whitespace buffer, so getEaten is empty after this call.
     */
    public void nextChk() {
        // Reads 1 symbol from the stream.
        sbld.setLength(0);
        ch = stream.next();
        if (isEndOfStream()) {
            throw new RuntimeException("Unexpected end of stream"
                    + new Position(stream).showPosition());
        }
    }
    
    /**
     * Advances once and then skips any whitespace, leaving ch on the next significant character or
     * at end of stream.
     */
    public void nextValid() {
        // Reads ahead and eats extra space symbols
        ch = stream.next();
        eatSpaces();
    }
    
    public void nextValidChk() {
        // Safe reads ahead and eats extra space symbols
        ch = stream.next();
        eatSpacesChk();
    }
    
    /**
     * Throws only when input ends during or right after the whitespace, so callers can rely on a
     * real character being current.
     */
    public void eatSpacesChk() {
        // Eats spaces and checks for the end-of-stream during eating.
        eatSpaces();
        if (isEndOfStream()) {
            throw new RuntimeException("Unexpected end of stream"
                    + new Position(stream).showPosition());
        }
    }
    
    public void eatSpaces() {
        // Eats spaces from the current position.
        sbld.setLength(0);
        // The end check is needed because '\0' also satisfies ch <= ' ', so without it the loop
        // would keep eating at end of stream.
        while ((ch <= ' ' || isNoBreakSpace()) && !isEndOfStream()) {
            sbld.append(ch);
            ch = stream.next();
        }
    }
    
    public StringBuilder getEaten() {
        return sbld;
    }
    
    /**
     * Stops on '\n' without consuming it; the eatSpaces call then swallows that newline and any
     * blank lines or indentation after it.
     */
    public void skipLine() {
        // Skips from the current position to the end of line
        while (ch != '\n' && !isEndOfStream()) {
            ch = stream.next();
        }
        eatSpaces();
    }
    
    /**
     * The character current at entry is not collected, because the loop advances before appending,
     * while the terminating '\n' is. Example: ch '#' followed by "ab\ncd" returns "ab\n" and
     * leaves ch on 'c'.
     */
    public String collectLine() {
        // Collects chars from the current position to the end of line
        StringBuilder sb = new StringBuilder();
        while (ch != '\n' && !isEndOfStream()) {
            ch = stream.next();
            if (!isEndOfStream()) {
                sb.append(ch);
            }
        }
        eatSpaces();
        return sb.toString();
    }
    
    public boolean isLeftAngle() {
        return ch == '<';
    }
    
    public boolean isNotValid() {
        return ch <= ' ' || isNoBreakSpace();
    }
    
    public boolean isRightAngle() {
        return ch == '>';
    }
    
    public boolean isLeftPr() {
        return ch == '(';
    }
    
    public boolean isRightPr() {
        return ch == ')';
    }
    
    public boolean isEquality() {
        return ch == '=';
    }
    
    public boolean isSlash() {
        return ch == '/';
    }
    
    boolean isDot() {
        return ch == '.';
    }
    
    public boolean isQuote() {
        return ch == '\'';
    }
    
    public boolean isDoubleQuote() {
        return ch == '"';
    }
    
    public boolean isNewLine() {
        return ch == '\n';
    }
    
    public boolean isReturn() {
        return ch == '\r';
    }
    
    public boolean isTab() {
        return ch == '\t';
    }
    
    public boolean isEndOfStream() {
        return ch == '\0' || ch == '\uffff';
    }
    
    /**
     * Same end test on raw int codes, where -1 is the reader's end-of-file value.
     */
    public static boolean isEndOfStream(int ch) {
        return ch == 0 || ch == -1;
    }
    
    boolean isLetter() {
        return Character.isLetter(ch);
    }
    
    public boolean isLowerCase() {
        return Character.isLowerCase(ch);
    }
    
    public boolean isUpperCase() {
        return Character.isUpperCase(ch);
    }
    
    public boolean isDigit() {
        return Character.isDigit(ch);
    }
    
    public boolean isOctDigit() {
        // The upper bound also excludes non-ASCII digits, which all have codes above '8', so only
        // '0' to '7' pass.
        return Character.isDigit(ch) && ch < '8';
    }
    
    public boolean isHexDigit() {
        // Letters are lowered first, so both 'A'..'F' and 'a'..'f' are accepted.
        return Character.isDigit(ch)
                || (Character.toLowerCase(ch) >= 'a' && Character
                .toLowerCase(ch) <= 'f');
    }
    
    public boolean isLetterOrDigitOrSub() {
        return Character.isLetterOrDigit(ch) || ch == '_';
    }
    
    public boolean isMinus() {
        return ch == '-';
    }
    
    boolean isLetterOrDigitOrMinus() {
        return (Character.isLetterOrDigit(ch) || (isMinus()));
    }
    
    public boolean isLeftCurly() {
        return ch == '{';
    }
    
    public boolean isRightCurly() {
        return ch == '}';
    }
    
    public boolean isExclaim() {
        return ch == '!';
    }
    
    public boolean isSpace() {
        return ch == ' ';
    }
    
    boolean isNoBreakSpace() {
        return ch == '\u00A0';
    }
    
    public boolean isBackSlash() {
        return ch == '\\';
    }
    
    public boolean isStick() {
        return ch == '|';
    }
    
    public boolean isLeftSquare() {
        return ch == '[';
    }
    
    public boolean isRightSquare() {
        return ch == ']';
    }
    
    boolean isSub() {
        return ch == '_';
    }
    
    public boolean isSuper() {
        return ch == '^';
    }
    
    public boolean isAmp() {
        return ch == '&';
    }
    
    public boolean isPercent() {
        return ch == '%';
    }
    
    public boolean isSharp() {
        return ch == '#';
    }
    
    public boolean isDollar() {
        return ch == '$';
    }
    
    public boolean isComma() {
        return ch == ',';
    }
    
    public boolean isSemicolon() {
        return ch == ';';
    }
    
    public boolean isColon() {
        return ch == ':';
    }
    
    public boolean isSymbol() {
        return ch == '!' || ch == '#' || ch == '$' || ch == '&' || ch == '*'
                || ch == '+' || ch == '-' || ch == '/' || ch == '<' || ch == '='
                || ch == '>' || ch == '?' || ch == '@' || ch == '%' || ch == '~'
                || ch == ':' || ch == '|' || ch == '\\';
    }
    
    public boolean isSingleSymbol() {
        return ch == ',' || ch == ';' || ch == '(' || ch == ')' || ch == '['
                || ch == ']' || ch == '{' || ch == '}' || ch == '^';
    }
    
    /**
     * Later name characters also allow digits, '-' and '_', while isFirstNameLetter admits only
     * letters and '_'.
     */
    public boolean isNextNameLetter() {
        return isLetterOrDigitOrMinus() || isSub();
    }
    
    public boolean isFirstNameLetter() {
        return (isLetter() || isSub());
    }
    
    Position fixPos() {
        return new Position(stream);
    }
    
    /**
     * The first character is appended without a digit check, so callers should invoke this only
     * when ch is a digit. Whitespace is eaten before the dot test, so "12 .5" reads as 12.5.
     * Example: "3.25" gives num 3, fraction digits "25", nom 3*100+25 = 325, div 100, returning
     * Double 3.25; "42" returns Integer 42, and values of Integer.MAX_VALUE or more return a Long.
     */
    public Object getNumber() {
        StringBuilder identChars = new StringBuilder();
        int n = 0;
        long num = 0;
        
        // Collects integer number
        do {
            identChars.append(ch);
            next();
            n++;
        } while(isDigit());
        eatSpaces();
        
        // Numeric value
        for (int i = 0; i < n; i++) {
            num = num * 10 + Character.digit(identChars.charAt(i), 10);
        }
        
        // Collects float number
        identChars = new StringBuilder();
        
        // Cases of xsd:decimal
        if(isDot()){
            // float number
            next();
            n = 0;
            while (isDigit()) {
                identChars.append(ch);
                next();
                n++;
            }
            // Proceeds numeric value
            long nom = num;
            long div = 1;
            for (int i = 0; i < n; i++) {
                nom = nom * 10 + Character.digit(identChars.charAt(i), 10);
                div = div * 10;
            }
            eatSpaces();
            return (double) nom / (double) div;
        }
        
        // Cases of xsd:integer
        // Returns numeric value
        if(num < Integer.MAX_VALUE){
            return (int) num;
        }
        return num;
    }
    
    /**
     * The first colon splits off the prefix; later colons stay in the local name because nsprefix
     * is already set. Examples: "rdf:type" gives {"rdf", "type"}, "a:b:c" gives {"a", "b:c"}, and
     * "name" gives {null, "name"}. A colon not followed by a letter or '_' throws.
     */
    public String[] getQName() {
        StringBuilder nameChars = new StringBuilder();
        String name;
        String nsprefix = null;
        nameChars.setLength(0);
        
        do {
            nameChars.append(ch);
            next(); // No chk here!
            
            if (isColon() && nsprefix == null
                    && nameChars.length() > 0) {
                next(); // Eats it
                // The completed NS prefix
                nsprefix = nameChars.toString();
                nameChars.delete(0, nameChars.length());
                
                // Clause of non-useful colon
                if (!isFirstNameLetter()) {
                    throw new RuntimeException("Something wrong in id \""+nsprefix+":\"");
                }
            }
        } while (isNextNameLetter() || isColon());
        
        eatSpaces();
        name = nameChars.toString();
        
        return new String[] { nsprefix, name };
    }
    
    /**
     * Colons are kept inside the returned name, and nextChk makes input that ends inside the name
     * throw instead of returning a truncated name.
     */
    public String getName() {
        if (!isFirstNameLetter()) {
            throw new RuntimeException("Name not found");
        }
        
        // Reads name chars
        StringBuilder nameChars = new StringBuilder();
        nameChars.setLength(0);
        do {
            nameChars.append(ch);
            nextChk(); // Checks for non-lawful extension
        } while (isNextNameLetter() || isColon());
        
        eatSpaces();
        return nameChars.toString();
    }
    
    public String getString() {
        return (String) getString(false);
    }
    
    /**
     * A single quote selects '\'' as delimiter and anything else selects '"'. The number flag
     * survives only for digits, at most one dot, and a minus that is the first content character,
     * since any minus reached by advancing clears it. With checkType, "'-12'" returns Integer -12,
     * "'1.5'" returns Double 1.5, and "'1-2'" or "'.'" stay strings, the latter because the digit
     * regex fails.
     */
    Object getString(boolean checkType) {
        // Collects string and checks for inner numbers
        char delim = '"';
        if (isQuote()) {
            delim = '\'';
        }
        // Flag of inner number
        boolean isNumber = true;
        boolean isDotted = false;
        StringBuilder sb = new StringBuilder();
        
        nextChk(); // Steps over quote symbol
        while (ch != delim) {
            sb.append(ch);
            // Checking the unacceptable char in a numeric-valued string
            if(isNumber){
                if (!isDigit() && !isMinus()){
                    if (isDot()) {
                        if(isDotted){
                            isNumber = false;
                        } else {
                            isDotted = true;
                        }
                    } else {
                        isNumber = false;
                    }
                }
            }
            nextChk();
            
            // Minus symbol placement analysys
            if(isMinus()){
                isNumber = false;
            }
        }
        String s = sb.toString();
        
        // Steps over final quote symbol
        nextValidChk(); // Get next token
        
        // Depending on isNumber flag, if needed converts the result to
        // Integer or Double or String
        if(isNumber && checkType && s.matches(".*\\p{Nd}.*")){
            if(isDotted){
                // Returns a float constant
                return Double.valueOf(s);
            } else {
                // Returns an integer
                return Integer.valueOf(s);
            }
        } else {
            // Returns a string
            return s;
        }
    }
    
    public boolean areSegments() {
        return segments;
    }
    
    public void setSegments(boolean s) {
        segments = s;
    }
    
    /**
     * Reads text between guillemets or a custom delimiter. A nested « » pair is read recursively
     * and kept with its brackets. The delimiter followed by '^' ends the text with ch left on '^';
     * otherwise the delimiter is kept with the following character. '^' followed by the delimiter
     * starts a nested ^!...!^ section, rebuilt around its recursive content.
     */
    public StringBuilder getQuoteBrackets(char delim) {
        // !delim! serialization form support
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (ch == 187) { // right bracket closes the current nested one
                if (delim != 187) {
                    // A » is legal only when the current nesting level was opened by «; at top
                    // level it cannot match anything.
                    throw new RuntimeException("Misplaced '\u00bb' in quote-bracket string");
                }
                return sb;
            }
            if (ch == 171) { // left bracket nested in the current one
                nextChk();
                sb.append((char) 171);
                sb.append(getQuoteBrackets((char) 187));
                sb.append((char) 187);
            } else {
                if (ch == delim) {
                    nextChk();
                    if(ch == '^'){
                        return sb;
                    }
                    sb.append(delim);
                    if(ch == delim){
                        // The second delimiter of a doubled pair is reprocessed as a fresh
                        // delimiter instead of being appended directly, so "!!x" is kept as "!!x".
                        continue;
                    }
                    sb.append(ch);
                } else if(ch == '^'){
                    nextChk();
                    if(ch == delim){
                        nextChk();
                        sb.append("^");
                        sb.append(delim);
                        sb.append(getQuoteBrackets(delim));
                        sb.append(delim);
                        sb.append("^");
                    } else {
                        sb.append('^');
                        // The character after '^' was already read, so it is reprocessed without
                        // another advance.
                        continue;
                    }
                } else {
                    sb.append(ch);
                }
            }
            nextChk();
        }
    }
    
    /**
     * The opening delimiter must already be consumed by the caller. In segment mode, the text ends
     * at '{' (left current) or at delim followed by '!' (ch left on '!'). Otherwise, delim right
     * after the opening one means an empty string, and a third delim starts a triple-delimited
     * multiline string with escapes and indentation trimming.
     */
    public StringBuilder getFxStringSegment(char delim) {
        int b;
        int i;
        
        StringBuilder sb = new StringBuilder();
        // Position of the first content char, counted from 0, used below as the indent to strip
        // from multiline lines.
        int startshift = stream.posNum + 1;
        int endshift = 0;
        int dcounter = 0;
        boolean cantrim;
        boolean multiline = false;
        
        // Parametrized string
        if (segments) {
            if (ch == delim) {
                nextChk();
                return sb; // Empty segment
            }
            // Collect while parametrized string
            while (true) {
                if (ch == '\\') {
                    nextChk();
                    // Valid escaping cases inside a parametrized string
                    if (ch == '\\' || ch == '{' || ch == '\''
                            || ch == '"' || ch == '!') {
                        sb.append(ch);
                        nextChk();
                    } else {
                        throw new RuntimeException(
                                "Undefined scaping sequence '\\"
                                + ch
                                + "' in the parametrized string");
                    }
                } else {
                    if (ch == '{') {
                        // opening curly brace
                        return sb;
                    }
                    if (ch == delim) {
                        nextChk();
                        if (ch == '!') {
                            return sb;
                        }
                        sb.append(delim);
                        sb.append(ch);
                        nextChk();
                    } else {
                        sb.append(ch);
                        nextChk();
                    }
                }
            }
        } else {
            if (ch == delim) {
                nextChk();
                if (ch != delim) {
                    eatSpaces();
                    return sb; // Empty string
                }
                nextChk();
                multiline = true;
            }

            // Collect until delim is encountered
            while (true && dcounter < 3 && !(ch == '{' && segments)) {
                if (ch == '\\') {
                    // Delimiters seen just before a backslash were content, so they are flushed
                    // before the escape is decoded.
                    for (i = 0; i < dcounter; i++) {
                        sb.append(delim);
                    }
                    dcounter = 0;
                    nextChk();
                    switch (ch) {
                        case 'b':
                            sb.append("\b");
                            break; // 8: backspace
                        case 't':
                            sb.append("\t");
                            break; // 9: tab
                        case 'n':
                            sb.append("\n");
                            break; // 10: new line
                        case 'f':
                            sb.append("\f");
                            break; // 12: form feed
                        case 'r':
                            sb.append("\r");
                            break; // 13: carriage return
                        case '"':
                            sb.append(ch);
                            break; // 34: double quote
                        case '\'':
                            sb.append(ch);
                            break; // 39: single quote
                        case '\\':
                            sb.append(ch);
                            break; // 92: back slash
                        case '{':
                            sb.append(ch);
                            break; // Open curly brace of parametrized part of the string
                        case '}':
                            sb.append(ch);
                            break; // Close curly brace of parametrized part of the string
                        case 'x': {// Allows to set a byte by hex value
                            i = 0;
                            nextChk();
                            b = 0;
                            while (isHexDigit() && i < 2) {
                                ch = Character.toLowerCase(ch);
                                if (ch >= 'a' && ch <= 'f') {
                                    // Shifting 'a'..'f' down by 39 places them right after '9', so
                                    // ch - '0' yields 10..15; for example "\x4f" gives 4*16+15 =
                                    // 79.
                                    ch -= 39;
                                }
                                i++;
                                b = b * 16 + (ch - '0');
                                nextChk();
                            }
                            if (b < 0 || b > 255 || i < 2) {
                                throw new RuntimeException(
                                        "An illegal byte specified in hexadecimal");
                            }
                            sb.append((char) b);
                            // The digit loop has already advanced past the last hex digit, so the
                            // trailing nextChk must be skipped.
                            continue;
                        }
                        case 'u': {// Allows to set a 2-byte value as a 4 digit hex
                            i = 0;
                            nextChk();
                            b = 0;
                            while (isHexDigit() && i < 4) {
                                ch = Character.toLowerCase(ch);
                                if (ch >= 'a' && ch <= 'f') {
                                    ch -= 39;
                                }
                                i++;
                                b = b * 16 + (ch - '0');
                                nextChk();
                            }
                            if (b < 0 || b > 65535 || i < 4) {
                                throw new RuntimeException(
                                        "An illegal hexadecimal unicode character");
                            }
                            sb.append((char) b);
                            continue;
                        }
                        default: { // Octal sequence
                            // Exactly three octal digits are required and the value must not
                            // exceed 255; for example "\101" gives 1*64+0*8+1 = 65.
                            if (isOctDigit()) {
                                i = 0;
                                b = 0;
                                while (isOctDigit() && i < 3) {
                                    i++;
                                    b = b * 8 + (ch - '0');
                                    nextChk();
                                }
                                if (b < 0 || b > 255 || i < 3) {
                                    throw new RuntimeException(
                                            "An illegal string byte specified in octal");
                                }
                                sb.append((char) b);
                                continue;
                            } else {
                                throw new RuntimeException(
                                        "Invalid escape sequence '\\" + ch
                                        + "'");
                            }
                        }
                    }

                } else { // !escaped
                    if ((ch == '\n' || ch == '\r') && !multiline) {
                        throw new RuntimeException(
                                "End of line in non-multiline string \""
                                + sb.toString() + "\"");
                    }
                    if (multiline && ch == delim) {
                        if (dcounter == 0) {
                            // Remembers the column where the closing delimiter run starts, used
                            // below to cap the indent that may be stripped.
                            endshift = stream.posNum;
                        }
                        dcounter++;
                    } else {
                        if (ch == delim && !multiline) {
                            // Consumes the closing delimiter and following blanks, and break
                            // leaves the loop before its nextChk.
                            nextValid(); // Skips moves over terminal delim and space chars
                            break; // Single string delim matched
                        }
                        for (i = 0; i < dcounter; i++) {
                            sb.append(delim);
                        }
                        dcounter = 0;
                        sb.append(ch);
                    }
                }
                nextChk();
            }

            // Whitespaces in multiline strings if the string begins from a new line
            eatSpaces(); // Skips moves over terminal delims and space chars
            // Trimming happens only if every line, including the first, has whitespace in its
            // first startshift+1 columns (cnt <= startshift), so a multiline string with content
            // on its opening line is left untouched.
            if (multiline && startshift > 0) {
                // The indent to strip never exceeds the column just before the closing delimiter
                // run.
                if (endshift - 1 < startshift) {
                    startshift = endshift - 1;
                }

                // Need to check there are only spaces up to startshift for each line
                cantrim = true;
                int cnt = 0;
                List<Integer> holes = new ArrayList<Integer>();
                if (startshift > 0) {
                    for (i = 0; i < sb.length(); i++) {
                        if (sb.charAt(i) == '\n' || sb.charAt(i) == '\r') {
                            holes.add(i);
                            cnt = 0;
                        } else if (!Character.isWhitespace(sb.charAt(i))
                                && cnt <= startshift) {
                            cantrim = false;
                            break;
                        } else {
                            cnt++;
                        }
                    }
                } else {
                    cantrim = false;
                }

                if (cantrim) {
                    // Removes !startshift! presize chars from the beginning of each line
                    // Cycle onto the startline holes
                    int pos;
                    char c;
                    // Walks line starts from last to first so deleting characters never shifts the
                    // positions of line starts still to be processed.
                    for (i = holes.size() - 1; i >= 0; i--) {
                        pos = holes.get(i) + 1;
                        cnt = 0;
                        while (cnt < startshift && pos < sb.length()
                                && cnt < startshift) {
                            c = sb.charAt(pos);
                            if (Character.isWhitespace(c) && c != '\n'
                                    && c != '\r') {
                                sb.deleteCharAt(pos);
                                cnt++;
                            } else {
                                break;
                            }
                        }
                    }
                    // Removes one initial line if the string starts from the new line
                    cantrim = false;
                    // If everything before the first line break is whitespace, that leading part
                    // and the break are removed, with CR LF counted as one break. Example with
                    // startshift 4: "\n      a\n     b" becomes "  a\n b".
                    for (i = 0; i < sb.length(); i++) {
                        c = sb.charAt(i);
                        if (!Character.isWhitespace(c)) {
                            break;
                        }
                        if (c == '\n' || c == '\r') {
                            cantrim = true;
                            break;
                        }
                    }
                    if (cantrim) {
                        while (sb.charAt(0) != '\n' && sb.charAt(0) != '\r') {
                            sb.deleteCharAt(0);
                        }
                        if (sb.charAt(0) == '\r' && sb.length() > 1 && sb.charAt(1) == '\n') {
                            sb.deleteCharAt(0);
                        }
                        sb.deleteCharAt(0);
                    }
                }
            }
        }
        return sb;
    }
    
    public void setCollectBuffer() {
        stream.setCollectBuffer();
    }
    
    /**
     * Cuts the collected text after its last ';'; with no ';' lastIndexOf gives -1 and the result
     * is an empty string.
     */
    public String getCollectBuffer() {
        String s = stream.getCollectBuffer();
        s = s.substring(0, s.lastIndexOf((byte) ';') + 1);
        return s;
    }
    
    public int getFilePos() {
        return stream.filePos;
    }
}
