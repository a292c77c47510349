/*
 * Implements the string, regex, binary/text import-export, URL-coding and eval built-ins of the
 * Libretto interpreter and registers them in a FunctionTable through init. Each built-in extends
 * BuiltInFunction, passing a name, an arity and a mode constant to super, and computes its result
 * in call(LocalContext) from its arguments and either the current value or the whole context
 * collection. The regex functions share getFlags and write match groups into the interpreter's
 * numbered match variables, and group/1 reads the group array that match/2 attaches to a value
 * container. The binary and text functions all resolve their object, property, index and file name
 * through getDmapArgs before reading or writing through the BoxWorker. eval/1 and eval/2 either
 * parse a parametrized string with parseParamString and evaluate it, or push a variable
 * environment, run a closure or function body, and pop that environment again.
 */
package org.telnerio.libretto.function;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telnerio.box.BoxWorker;
import org.telnerio.box.Entity;
import org.telnerio.box.helper.BinaryHelper;
import org.telnerio.libretto.BreakException;
import org.telnerio.libretto.ChoicePoint;
import org.telnerio.libretto.Interp;
import org.telnerio.libretto.LabelException;
import org.telnerio.libretto.LocalContext;
import org.telnerio.libretto.ObjectContainer;
import org.telnerio.libretto.PropValContainer;
import org.telnerio.libretto.ReturnException;
import org.telnerio.libretto.T;
import org.telnerio.libretto.ThroughException;
import org.telnerio.libretto.adapter.FunctionId;
import org.telnerio.libretto.adapter.NamedEntityId;
import org.telnerio.libretto.adapter.ObjectId;
import org.telnerio.libretto.adapter.TPropertyId;
import org.telnerio.libretto.collection.CollectionType;
import org.telnerio.libretto.collection.OntCC;
import org.telnerio.libretto.collection.OntCollection;
import org.telnerio.libretto.getchar.CharStream;
import org.telnerio.libretto.helper.Helper;
import org.telnerio.libretto.parser.FunctionTable;
import org.telnerio.libretto.parser.Parser;
import org.telnerio.libretto.parser.Sequence;
import org.telnerio.libretto.parser.Token;
import org.telnerio.libretto.parser.TokenType;
import org.telnerio.libretto.parser.VarTable;

public class StringFuncs {

	/**
	 * Registers one instance of every built-in defined here; functions sharing a name but
	 * differing in arity (join/0,1,3, txt-set/3,4, txt-add/3,4, txt-export/3,4, eval/1,2,
	 * encode-url/0,1, decode-url/0,1) are separate objects, each constructed with its own arity.
	 */
	public static void init(FunctionTable funs) {
		funs.pushFunction(new FunString0());
		funs.pushFunction(new FunNL0());
		
		funs.pushFunction(new FunCodesString0());
		funs.pushFunction(new FunCodesStrings1());
		funs.pushFunction(new FunStringCodes0());
		funs.pushFunction(new FunStringsCodes1());
		
		funs.pushFunction(new FunCompare1());
		
		funs.pushFunction(new FunJoin3());
		funs.pushFunction(new FunJoin1());
		funs.pushFunction(new FunJoin0());
		
		funs.pushFunction(new FunStartsWith1());
		funs.pushFunction(new FunEndsWith1());
		funs.pushFunction(new FunCharAt1());
		funs.pushFunction(new FunSubstring2());
		funs.pushFunction(new FunLength0());
		funs.pushFunction(new FunTrim0());
		funs.pushFunction(new FunUpper0());
		funs.pushFunction(new FunLower0());
		funs.pushFunction(new FunStringPad1());
		
		funs.pushFunction(new FunMatch2());
		funs.pushFunction(new FunMatchAll2());
		funs.pushFunction(new FunGroup1());
		funs.pushFunction(new FunReplace3());
		funs.pushFunction(new FunSplit2());

		funs.pushFunction(new FunBinBase64Hex0());
		funs.pushFunction(new BinHexBase640());

		funs.pushFunction(new FunBinExport3());
		funs.pushFunction(new FunBinSet3());
		funs.pushFunction(new FunBinAdd3());
		funs.pushFunction(new FunTxtSet3());
		funs.pushFunction(new FunTxtAdd3());
		funs.pushFunction(new FunTxtSet4());
		funs.pushFunction(new FunTxtAdd4());
		funs.pushFunction(new FunTxtExport3());
		funs.pushFunction(new FunTxtExport4());
		
		funs.pushFunction(new FunEval1());
		funs.pushFunction(new FunEval2());

		funs.pushFunction(new FunEncodeURL0());
		funs.pushFunction(new FunEncodeURL1());
		funs.pushFunction(new FunDecodeURL0());
		funs.pushFunction(new FunDecodeURL1());

	}

	/**
	 * string()
	 */
	
	static class FunString0 extends BuiltInFunction {

		FunString0() {
			super("string", 0, T.ELEMENT_WISE);
		}

		/**
		 * Any exception raised while converting is swallowed, so a value that cannot be converted
		 * gives an empty collection instead of an error.
		 */
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			Object e = getCurrentValue();
			try { addString(lc,result,e); } catch (Exception ee) {}
			return result;
		}
		
		/**
		 * Picks the text by runtime type: strings are added as they are, numbers through toString
		 * (Integer 5 gives "5", Double 2.5 gives "2.5"), named entities through the worker's name
		 * lookup, and tokens through their own text. A null value fails in the last branch and
		 * ends up as an empty result in call.
		 */
		void addString(LocalContext lc, OntCollection result, Object e){
			if (e instanceof String) {
				result.add(e);
			} else if (e instanceof Integer || e instanceof Double) {
				result.add(e.toString());
			} else if (e instanceof NamedEntityId) {
				result.add(lc.getWorker().name(((NamedEntityId)e).id()));
			
			} else if(e instanceof Token){
				Token t = (Token)e;
				// A quoted expression is unwrapped one level so that the inner expression is
				// printed without the quote wrapper.
				if(t.getType()==TokenType.QUOTED_EXP) { t = t.getSub(); }
				result.add(t.toString());
				
			} else {
				result.add(e.toString());
			}

		}
		
	}

	/**
	 * nl()
	 */
	
	static class FunNL0 extends BuiltInFunction {

		FunNL0() {
			super("nl", 0, T.STATIC);
		}

		public Object call(LocalContext lc) {
			// Reads the platform line separator, e.g. "\n" on Unix-like systems and "\r\n" on
			// Windows; no context or argument is used.
			return System.getProperty("line.separator");
		}

	}	

	
	/**
	 * codes-string()
	 */
	
	static class FunCodesString0 extends BuiltInFunction {

		FunCodesString0() {
			super("codes-string", 0, T.COLLECTION_WISE);
		}

		/**
		 * Builds one string from the integer codes in the context collection. Non-integer elements
		 * are skipped, a negative code aborts with null, and each code is cast to char, keeping
		 * its low 16 bits. The buffer is sized to the collection, so it cannot overflow because i
		 * only grows for integers. Example: context (72, "x", 105) gives "Hi".
		 */
		public Object call(LocalContext lc) {
			OntCollection o = getContext();
			int sz = o.size();
			char[] codes = new char[sz];
			int i = 0;
			try {
				for (Object e : o) {
					// Containers are unwrapped so that wrapped values are tested by their content.
					e = ObjectContainer.getObject(e);
					if (e instanceof Integer) {
						int n = (Integer) e;
						if (n < 0) return null;
						codes[i] = (char) n;
						i++;
					}
				}
				// Only the first i slots are filled, which is fewer than the collection size when
				// elements were skipped.
				String result = new String(codes, 0, i);
				return result;
			} catch (Exception ee) {
				return null;
			}			
		}
	}

	/**
	 * codes-strings(1)
	 */
	
	static class FunCodesStrings1 extends BuiltInFunction {

		FunCodesStrings1() {
			super("codes-strings", 1, T.COLLECTION_WISE);
		}

		/**
		 * Splits a stream of codes into strings at each occurrence of the separator code. Example
		 * with separator 44: (97,44,98,99) gives ("a","bc"); (97,44) gives ("a","") because the
		 * buffer is always flushed after the loop, and an empty context gives one empty string.
		 * The separator is tested before the negative check, so a negative separator still splits.
		 */
		public Object call(LocalContext lc) {
			OntCollection o = getContext();
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			int separator = getIntegerArg(1);
			int sz = o.size();
			char[] codes = new char[sz];
			int i = 0;
			try {
				for (Object e : o) {
					e = ObjectContainer.getObject(e);
					if (e instanceof Integer) {
						int n = (Integer) e;
						if (n == separator) {
							String str = new String(codes, 0, i);
							result.add(str);
							// Reusing the same buffer from position 0 is enough because a segment
							// can never be longer than the whole collection.
							i = 0;
							continue;
						}
						if (n < 0) return null;
						codes[i] = (char) n;
						i++;
					}
				}
				String str = new String(codes, 0, i);
				result.add(str);
				return result;
			} catch (Exception ee) {
				return null;
			}			
		}
	}
	
	/**
	 * string-codes()
	 */
	
	static class FunStringCodes0 extends BuiltInFunction {

		FunStringCodes0() {
			super("string-codes", 0, T.ELEMENT_WISE);
		}

		/**
		 * Produces one integer per UTF-16 char of the current string, e.g. "Hi" gives (72,105). A
		 * non-string value fails the cast inside addString and leaves the collection empty.
		 */
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			Object e = getCurrentValue();
			

			try { addString(result, e); } catch (Exception ee) {}
			return result;
		}
		
		static void addString(OntCollection result, Object e){
			char[] codes = ((String) e).toCharArray();
			for (char code : codes) {
				result.add((int) code);
			}

		}
	}
	
	/**
	 * strings-codes(1) 
	 */
	
	static class FunStringsCodes1 extends BuiltInFunction {

		FunStringsCodes1() {
			super("strings-codes", 1, T.COLLECTION_WISE);
		}

		/**
		 * Concatenates the codes of every string in the context, putting the separator code
		 * between consecutive strings but not before the first. Non-string elements are skipped
		 * and add no separator. Example with separator 44: ("a","bc") gives (97,44,98,99).
		 */
		public Object call(LocalContext lc) {
			OntCollection o = getContext();
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			Integer separator = getIntegerArg(1);
			try {
				int count = 0;
				for (Object e : o) {
					e = ObjectContainer.getObject(e);
					if (e instanceof String) {
						if (count>0) result.add(separator);
						count++;
						char[] codes = ((String) e).toCharArray();
						for (char code : codes) {
							result.add((int) code);
						}
					}
				}
				return result;
			} catch (Exception ee) {
				return null;
			}			
		}
}

	/**
	 * compare(1)
	 */
	
	static class FunCompare1 extends BuiltInFunction {

		FunCompare1() {
			super("compare", 1, T.ELEMENT_WISE);
		}

		/**
		 * Adds the result of String.compareTo, which is negative, zero or positive; "abc" against
		 * "abd" gives -1. A missing argument yields null, while a non-string current value yields
		 * an empty collection.
		 */
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			String cmp = getStringArg(1);
			if (cmp == null) return null;
			
			Object e = getCurrentValue();
			try { 
				int n = ((String) e).compareTo(cmp);
				result.add(n);
			} catch (Exception ee) {}
			return result;
		}
	}
	
	/**
	 * join($sep)
	 */
	
	static class FunJoin1 extends BuiltInFunction {

		FunJoin1() {
			super("join", 1, T.COLLECTION_WISE);
		}

		/**
		 * Joins the whole context into one string with the separator between elements; object ids
		 * are replaced by their names and everything else uses toString. Example with separator ",
		 * ": ("a", 3) gives "a, 3", and an empty context gives "". A null separator, or any
		 * failure while appending, yields null.
		 */
		public Object call(LocalContext lc) {
			OntCollection o = getContext();
			String separator = getStringArg(1);
			StringBuilder sb = new StringBuilder();
			if (separator==null) return null;
			try {
				int count = 0;
				for (Object e: o){
					e = ObjectContainer.getObject(e);
					if (count>0) sb.append(separator);
					count++;
					if (e instanceof ObjectId){
						sb.append(lc.getWorker().name(((ObjectId)e).id()));
					} else {
						sb.append(e.toString());
					}
				}
			} catch (Exception ee) {
				return null;
			}
			return sb.toString();
		}
	}
	
	/**
	 * join()
	 */
	
	static class FunJoin0 extends BuiltInFunction {

		FunJoin0() {
			super("join", 0, T.COLLECTION_WISE);
		}

		/**
		 * Same as join/1 without a separator: ("a","b",1) gives "ab1".
		 */
		public Object call(LocalContext lc) {
			OntCollection o = getContext();
			StringBuilder sb = new StringBuilder();
			try {
				int count = 0;
				for (Object e: o){
					e = ObjectContainer.getObject(e);
					count++;

					if (e instanceof ObjectId){
						sb.append(lc.getWorker().name(((ObjectId)e).id()));
					} else {
						sb.append(e.toString());
					}
				}
			} catch (Exception ee) {
				return null;
			}
			return sb.toString();
		}
	}
	
	/**
	 * join(3)
	 */
	
	static class FunJoin3 extends BuiltInFunction {

		FunJoin3() {
			super("join", 3, T.COLLECTION_WISE);
		}

		/**
		 * Delegates to joinStrings, passing "join/3" so that error messages name this function.
		 */
		public Object call(LocalContext lc) {
			OntCollection o = getContext();
			Object chkpath = getSingleArg(1);
			String typestr = getStringArg(2);
			String delim = getStringArg(3);
			return joinStrings(o,chkpath,typestr,lc.getInterp(),getIndex(),delim,"join/3");
		}
	}	

	
	/**
	 * Groups consecutive strings of the collection into joined strings, using chkpath, evaluated
	 * for every element, as the boundary test. With "starts" a matching element opens a new group,
	 * with "ends" it closes the current group, and with "between" it separates groups and is
	 * dropped. Examples with delimiter "-", where X matches: "starts" on (a,X,b,c,X) gives
	 * ("a","X-b-c","X"); "ends" on (a,X,b) gives ("a-X","b"); "between" on (a,X,b) gives
	 * ("a","b"). A false collection returns null, while an unknown type or a non-string element
	 * throws.
	 */
	static OntCollection joinStrings(OntCollection col, Object chkpath, String typestr, Interp interp, Integer indx, String delim, String where){

		if (Interp.isFalse(col)) return null;
		
		OntCollection result = OntCC.newCol();
		LocalContext konto = interp.konto;
		
		BaseFuncs.SPLITTER type;

		if (typestr.equals("starts")) type=BaseFuncs.SPLITTER.STARTS;
		else if (typestr.equals("ends")) type=BaseFuncs.SPLITTER.ENDS;
		else if (typestr.equals("between")) type=BaseFuncs.SPLITTER.BETWEEN;
		else throw new RuntimeException ("Invalid type in "+where);

		StringBuilder sb = new StringBuilder();
		String str;
		int i = 0;
		// previous is handed to eval as the preceding element; the first element sees
		// Boolean.FALSE.
		Object previous=Boolean.FALSE;
		boolean test; 
		for (Object ooo : col) {
			// dereference the object
			ooo = ObjectContainer.getObject(ooo);			
			
			// Every element must be a string, because groups are built by appending text.
			if (!(ooo instanceof String)) throw new RuntimeException("The context values must be strings in "+where+". Found: "+ooo);
			str = (String) ooo;			
			// The element itself is the current value for the check, so chkpath is evaluated
			// relative to each string in turn.
			test = Interp.isTrue( interp.eval(ooo, chkpath, indx, previous) );

			if (test) {  
				 // the term to check has matched
				if (type == BaseFuncs.SPLITTER.ENDS) {
					// For "ends" the matching element is appended to the group it closes, with a
					// delimiter only if the group already has elements.
					if (i>0) sb.append(delim);
					sb.append(str);
					i = 0;
				}
				// The finished group is emitted and the buffer cleared before any new group is
				// started.
				result.addAllTyped(sb.toString()); 
				sb.setLength(0);

				// For "starts" the matching element becomes the first member of the next group; i
				// = 1 makes the next element get a delimiter.
				if (type == BaseFuncs.SPLITTER.STARTS) {
			    	sb.append(str);
			    	i = 1;
				}

				// For "between" the matching element is not kept, so the next group starts empty.
				if (type == BaseFuncs.SPLITTER.BETWEEN) {
					i = 0;
				}
				previous=ooo;
				continue;
			} 
			// i counts the elements in the current buffer and is the only thing that decides
			// whether a delimiter is needed.
			if (i>0) sb.append(delim);
			i++;
			sb.append(str); previous=ooo;
		}		
		// Flushes whatever group is still being built after the last element.
		result.addAllTyped(sb.toString()); 
		return result;
	}


	/**
	 * starts-with(1)
	 */
	
	static class FunStartsWith1 extends BuiltInFunction {

		FunStartsWith1() {
			super("starts-with", 1, T.ELEMENT_WISE);
		}

		/**
		 * Works as a filter: the current value itself is returned when it starts with the
		 * argument, e.g. "hello" with "he" gives ("hello"), otherwise the collection is empty. A
		 * non-string value also gives an empty collection.
		 */
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			String cmp = getStringArg(1);
			if (cmp == null) return null;
			
			Object e = getCurrentValue();
			try { 
				if (((String) e).startsWith(cmp)) result.add(e); 
			} catch (Exception ee) {}
				  
			return result;
		}
		
	}

	
	/**
	 * ends-with(1)
	 */

	static class FunEndsWith1 extends BuiltInFunction {

		FunEndsWith1() {
			super("ends-with", 1, T.ELEMENT_WISE);
		}

		/**
		 * Filter like starts-with: "hello" with "lo" gives ("hello"); a value that does not match,
		 * or is not a string, gives an empty collection.
		 */
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			
			String cmp = getStringArg(1);
			if (cmp == null) return null;
			
			Object e = getCurrentValue();
			try { 
				if (((String) e).endsWith(cmp)) result.add(e);
			} catch (Exception ee) {}
			
			return result;
		}
	}
	
	/**
	 * char-at(1)
	 */

	static class FunCharAt1 extends BuiltInFunction {

		FunCharAt1() {
			super("char-at", 1, T.ELEMENT_WISE);
		}

		/**
		 * Returns the UTF-16 code at a zero-based index, e.g. "abc" with 1 gives 98. Unlike
		 * substring, negative indexes are not counted from the end; any index outside 0..length-1
		 * throws.
		 */
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			
			Integer location = getIntegerArg(1);
			String string = getCurrentString("char-at/1");
						
			if (location <0 || location >= string.length()) throw new RuntimeException("The index is out of bounds of the string in char-at/1");  
			return (int) string.charAt(location);
			
		}
	}

	/**
	 * substring($from, $length)
	 */

	static class FunSubstring2 extends BuiltInFunction {

		FunSubstring2() {
			super("substring", 2, T.ELEMENT_WISE);
		}

		/**
		 * Positions may be given as Integer or Double; doubles are rounded with Math.round, so 2.5
		 * becomes 3 and 2.4 becomes 2. Any other argument type returns null; failures during
		 * slicing leave an empty collection.
		 */
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			
			Object location = getSingleArg(1);
			Object ln = getSingleArg(2);
			int loc;
			int len;
			
			if (location instanceof Integer) {
				loc = (int) (Integer) location;
			} else if (location instanceof Double) {
				loc = (int) Math.round((double) (Double) location);;
			} else {
				return null;
			}

			if (ln instanceof Integer) {
				len = (int) (Integer) ln;
			} else if (ln instanceof Double) {
				len = (int) Math.round((double) (Double) ln);;
			} else {
				return null;
			}

			Object e = getCurrentValue();
			try { 
				addString(result, e, loc, len); 
			} catch (Exception ee) {}
			
			return result; 

		}

		
	}

	/**
	 * Slices with 1-based positions. A positive loc is the first char, and a negative len then
	 * means up to the end. A negative loc is counted from the end and marks the last char, so -1
	 * ends at the last char and a non-negative len counts back from there, while a negative len
	 * means from the start. Examples on "hello": (2,3) gives "ell", (-1,2) gives "lo", (3,-1)
	 * gives "llo", (-2,-1) gives "hell". Non-strings add nothing.
	 */
	static void addString(OntCollection result, Object e, int loc, int len) {
		if (e instanceof String){
			int sbeg, send;
			int sl = ((String) e).length();
			// When len plus the distance of loc exceeds length + 1 the slice cannot fit, so
			// nothing is added; "hello" with (4,3) gives 7 > 6 and no result.
			if (len>=0 && (sl+1)<(len+Math.abs(loc))) return;
			
			if (loc<0) {
				// With loc -1 and length 5, send is 5, the exclusive end just after the last char.
				send = sl+1+loc;
				sbeg = (len>=0)? (send-len) : 0;
			} else {
				// Converts the 1-based start to Java's 0-based index, so loc 2 starts at index 1.
				sbeg = loc-1;
				send = (len>=0)? (sbeg+len) : sl;
			}
			
			result.add(((String)e).substring(sbeg, send));
		}
	}


	
	/**
	 * length()
	 */

	static class FunLength0 extends BuiltInFunction {

		FunLength0() {
			super("length", 0, T.ELEMENT_WISE);
		}

		/**
		 * Returns the UTF-16 length. A non-string value returns null rather than an empty
		 * collection, unlike the filters above.
		 */
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			Object e = getCurrentValue();
			try {
				if (!(e instanceof String)) return null;
				result.add(((String)e).length());
			} catch (Exception ee) {}			
			return result; 

		}

	}

	
	/**
	 * trim()
	 */

	static class FunTrim0 extends BuiltInFunction {

		FunTrim0() {
			super("trim", 0, T.ELEMENT_WISE);
		}

		/**
		 * String.trim removes leading and trailing chars up to and including the space code, e.g.
		 * "  ab \t" gives "ab". A non-string value returns null.
		 */
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			Object e = getCurrentValue();
			try {
				if (!(e instanceof String)) return null;
				String trimmed = ((String)e).trim();
				result.add(trimmed);
			} catch (Exception ee) {}			
			return result; 

		}

	}
	

	/**
	 * upper()
	 */

	static class FunUpper0 extends BuiltInFunction {

		FunUpper0() {
			super("upper", 0, T.ELEMENT_WISE);
		}

		/**
		 * Converts with toUpperCase using the default locale; a non-string value returns null.
		 */
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			Object e = getCurrentValue();
			try {
				if (!(e instanceof String)) return null;
				String trimmed = ((String)e).toUpperCase();
				result.add(trimmed);
			} catch (Exception ee) {}			
			return result; 

		}

	}
	

	
	/**
	 * lower()
	 */

	static class FunLower0 extends BuiltInFunction {

		FunLower0() {
			super("lower", 0, T.ELEMENT_WISE);
		}

		/**
		 * Converts with toLowerCase using the default locale; a non-string value returns null.
		 */
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			Object e = getCurrentValue();
			try {
				if (!(e instanceof String)) return null;
				String trimmed = ((String)e).toLowerCase();
				result.add(trimmed);
			} catch (Exception ee) {}			
			return result; 

		}

	}
	
	/**
	 * string-pad()
	 */
	
	static class FunStringPad1 extends BuiltInFunction {

		FunStringPad1() {
			super("string-pad", 1, T.ELEMENT_WISE);
		}

		/**
		 * Repeats the current string the given number of times: "ab" with 3 gives "ababab", and 0
		 * or a negative count gives "". A missing count returns null, and a non-string value fails
		 * the cast and leaves the collection empty.
		 */
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			Integer mult = getIntegerArg(1);
			if (mult==null) return null;
			Object e = getCurrentValue();
			try { addString(result, (String) e, mult); } catch (Exception ee) {}
			return result;
		}
		
		static void addString(OntCollection result, String e, int mm){

			StringBuilder sb = new StringBuilder();
			sb.setLength(0); 
			for (int i=0; i<mm; i++) sb.append(e);
			result.add(sb.toString());

		}
		
	}
	
	/**
	 * Maps flag letters to Pattern flags: 'i' adds CASE_INSENSITIVE and 'm' adds MULTILINE, other
	 * letters are ignored. "im" gives both, "" gives 0, and repeated letters change nothing
	 * because the flags are OR-ed.
	 */
	private static int getFlags(String flg) {
		int flags=0;		
		char[] farr = flg.toCharArray();
		for (char aFarr : farr) {
			switch (aFarr) {
				case 'i': flags |= Pattern.CASE_INSENSITIVE;
					break;
				case 'm': flags |= Pattern.MULTILINE;
					break;
			}
		}
		return flags;
	}
	
	
	/**
	 * match(2)
	 */
	
	static class FunMatch2 extends BuiltInFunction {
		
		FunMatch2() {
			super("match", 2, T.ELEMENT_WISE);
		}
		
		/**
		 * Tests the whole string with Matcher.matches, not a search inside it. Missing flags
		 * default to "".
		 */
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			String ptrn = getStringArg(1);
			if (ptrn==null) return null;
			
			String flg = getStringArg(2);
			if (flg==null) flg = "";
			int flags = getFlags(flg);
			
			// The pattern is compiled outside the try, so a malformed regex escapes call instead
			// of giving an empty result.
			Pattern pattern = Pattern.compile(ptrn, flags);

			// The raw value is used so that a container around the string is kept and can carry
			// the group data for group/1.
			Object e = getRawValue();
			try { addString(lc,result, pattern, e); } catch (Exception ee) {}
			
			return result;
		}
		
		/**
		 * On a full match, writes groups 0 to 9 into the match variables, stores every group (also
		 * beyond 9) as a String[] on the value's container, and adds that container to the result.
		 * Example: "(\d+)-(\d+)" on "12-34" sets %0 "12-34", %1 "12", %2 "34", %3..%9 null, and
		 * stores ["12-34","12","34"]. A null value adds nothing; a non-string throws, which call
		 * swallows.
		 */
		static void addString(LocalContext lc,OntCollection result, Pattern pattern, Object e){
			
			if (e==null) return;
			Object ee=ObjectContainer.getObject(e);
			if (!(ee instanceof String)) throw new RuntimeException("The context of matches/2 must be a string");
			Matcher m = pattern.matcher((String) ee);
			
			if (m.matches()) {
				int gcount = m.groupCount();
				String[] gres = new String[gcount+1];
				// Register the matches at variables %0, %1, ..., %9 
				for (int i = 0; i<=9; i++) {
					// Variables for groups the pattern does not have are set to null, so values
					// from an earlier match cannot remain.
					if (i<=gcount) {
						// The match variables are consecutive slots starting at matchVarNumber, so
						// group i goes to slot matchVarNumber + i.
						lc.getVars().putVarValue(lc.getHandler().matchVarNumber+i, m.group(i));
						gres[i]=m.group(i);
					} else { 
						lc.getVars().putVarValue(lc.getHandler().matchVarNumber+i, null); 
					}
				}				
				// Groups above 9 have no variable and are only kept in the array.
				for (int i = 10; i<=gcount; i++) gres[i]=m.group(i);
				// A plain value is wrapped in a new PropValContainer so that setData has somewhere
				// to store the groups.
				if (!(e instanceof ObjectContainer)) {e = new PropValContainer(e,0);}
				((ObjectContainer) e).setData((Object)gres);
				result.add(e);
			}
		}
		
	}
	


	/**
	 * match-all(2)
	 */
	
	static class FunMatchAll2 extends BuiltInFunction {

		FunMatchAll2() {
			super("match-all", 2, T.ELEMENT_WISE);
		}

		/**
		 * Returns a ChoicePoint that yields the matches of the pattern one at a time. Unlike
		 * match/2, missing flags are an error here instead of defaulting to "".
		 */
		public Object call(LocalContext lc) {
			String string = getCurrentString("match-all/2");  
			String pattern = getStringArg(1);
			String flg = getStringArg(2);
			if (pattern==null) throw new RuntimeException("The pattern (1st argument) is not a string in match-all/2");
			if (flg==null) throw new RuntimeException("The flags (2nd argument) is not a string in match-all/2");

			final ChoicePoint cp = new MatchAllRange(lc, pattern, string, flg);
			
			return cp;
		}
	}

	
	/**
	 * Walks the matches of one string: the constructor finds the first match, hasNext reports
	 * whether a match is pending, and next publishes the pending groups to the match variables,
	 * returns the match and searches for the following one. getCollection builds the complete list
	 * of matches eagerly on a separate matcher and caches it.
	 */
	private static class MatchAllRange implements ChoicePoint {
		
		final LocalContext lc;
		final Pattern pattern;
		int offset; 
		final String string;
		final Matcher m;
		
 		boolean hasnext;
 		/**
 		 * result[k] holds group k + 1 of the wrapped pattern, so result[0] is the whole user match
 		 * and result[k] is user group k.
 		 */
 		final String[] result = new String[10];
 		String current;
 		
		int pointer;
		boolean up;
		int counter;
		OntCollection collection = null;

		MatchAllRange(LocalContext konto, String ptrn, String str, String flg) {
			lc = konto;
			// Wrapping the user pattern in group 1 shifts user group numbers by one; for "(a)(b)"
			// on "ab" wrapped group 1 is "ab", group 2 is "a" and group 3 is "b".
			ptrn = ".*?(" + ptrn + ").*?";
			pattern = Pattern.compile(ptrn, StringFuncs.getFlags(flg));
			offset = 0;
			string = str;
			m = pattern.matcher(string);
			// The first search is done eagerly so that hasNext is already correct before next is
			// first called.
			hasnext = m.find(offset);
			if (hasnext) {
				// The next search starts at the end of the match (the trailing lazy wildcard takes
				// nothing), one character on after an empty match, so matches never overlap. For
				// "a1b2" with pattern "\d" the matches are "1" and then "2".
				offset = m.end(1);
				setResult();
			}
		}
		
		private void setResult() {
			int gcount = m.groupCount();
			// Copies wrapped groups 1..9 into result slots 0..8 and nulls the slots past the
			// pattern's group count.
			for (int i = 1; i<=9; i++) {
				if (i<=gcount) {
					result[i-1] = m.group(i);
				} else { 
					result[i-1] = null; 
				}
			}	
		}
		
		public boolean hasNext() {
			return hasnext;
		}

		/**
		 * Returns the match that was pending and advances to the next one. Once no match is left,
		 * hasnext is false and further calls return the last match again without touching the
		 * variables. For "a1b2" with pattern "\d" the calls return "1" and then "2", after which
		 * hasNext is false.
		 */
		public Object next() {
			if (hasnext) {
				// Register the matches at variables %0, %1, ..., %9
				for (int i = 0; i<=9; i++) lc.getVars().putVarValue(lc.getHandler().matchVarNumber+i, result[i]);
				current = result[0];
				// find() without an offset continues after the previous match.
				hasnext = m.find();
				if (hasnext) {
					offset = m.end(1);
					setResult();
				} 
			} 
			// current keeps the last published match, which getCurrent also returns.
			return current;
		}
		
		public int getCounter() { return counter;}
		public int getPointer() { return pointer;}
		public Object getCurrent() { return current;}
		
		public void setPointer(int pt) { pointer = pt;}
		
		/**
		 * Uses a fresh matcher so that building the list does not disturb the iteration of next.
		 * It collects group 1, the user match, of every find, and keeps the list for later calls.
		 */
		public OntCollection getCollection() {
			if (collection==null) {
				collection = OntCC.newCol();
				Matcher m = pattern.matcher(string);				
				while (m.find()) { collection.addAllTyped(m.group(1)); } 
			}
			return collection;
		}
		
	}
	
	/**
	 * group(1)
	 */
	
	static class FunGroup1 extends BuiltInFunction {
		FunGroup1() {
			super("group", 1, T.ELEMENT_WISE);
		}
		
		/**
		 * Reads the group array that match/2 stored on the value's container; index 0 is the whole
		 * match. Example: after match/2 with "(\d+)-(\d+)" on "12-34", group(2) gives "34".
		 */
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol();
		
			Object e = getRawValue();
			int n = getIntegerArg(1);
			if (e instanceof ObjectContainer) {
				try {
					// A container without a String[], or an index outside the array, is caught and
					// reported as an invalid context or argument.
					String[] gres = (String[]) ((ObjectContainer)e).getData();
					String res = gres[n];
					result.addAllTyped(res);
				} catch (Exception err) {
					throw new RuntimeException("Invalid context or argument in function group/1");
				}
			} else {
				throw new RuntimeException("Invalid context in function group/1");
			}

			return result;
		}
		
	}

	
	/**
	 * replace(3)
	 */
	
	static class FunReplace3 extends BuiltInFunction {
		FunReplace3() {
			super("replace", 3, T.ELEMENT_WISE);
		}
		
		/**
		 * Replaces every match with Matcher.replaceAll, so the replacement uses Java syntax where
		 * $n inserts group n and a backslash escapes. Example: "(\d)" with "<$1>" on "a1b2" gives
		 * "a<1>b<2>". A missing pattern or replacement returns null, missing flags default to "",
		 * and a non-string value leaves the collection empty.
		 */
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			String ptrn = getStringArg(1);
			if (ptrn==null) return null;

			String rpls = getStringArg(2);
			if (rpls==null) return null;
		
			String flg = getStringArg(3);
			if (flg==null) flg = "";
			int flags = getFlags(flg);
			
			Pattern pattern = Pattern.compile(ptrn, flags);

			Object e = getCurrentValue();
			try { addString(result, pattern, rpls, (String) e); } catch (Exception ee) {}
			
			return result;
		}
		
		static void addString(OntCollection result, Pattern pattern, String replacement, String e){
			if (e==null) return;
			Matcher m = pattern.matcher(e);
			String res = m.replaceAll(replacement);
			result.add(res);
		}
		
	}

	/**
	 * split(2)
	 */
	
	static class FunSplit2 extends BuiltInFunction {
		FunSplit2() {
			super("split", 2, T.ELEMENT_WISE);
		}
		
		/**
		 * Splits the current string with Pattern.split, which drops trailing empty strings but
		 * keeps leading ones: "a,b,," by "," gives ("a","b") and ",a" gives ("","a"). A non-string
		 * or null value makes addString fail and leaves the collection empty.
		 */
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			String ptrn = getStringArg(1);
			if (ptrn==null) return null;
			
			String flg = getStringArg(2);
			if (flg==null) flg = "";
			int flags = getFlags(flg);
			
			Pattern pattern = Pattern.compile(ptrn, flags);

			Object e = getCurrentValue();
			try { addString(result, pattern, (String) e); } catch (Exception ee) {}
			
			return result;
		}
		
		static void addString(OntCollection result, Pattern pattern, String e){
			String[] splitted = pattern.split(e);
			
			result.addAll(Arrays.asList(splitted));
		}
		
	}
	
	static class BinHexBase640 extends BuiltInFunction {

		BinHexBase640() {
			super("bin-hex-base64", 0, T.ELEMENT_WISE);
		}

		/**
		 * Decodes the current string as hex and re-encodes the bytes as Base64 through
		 * BinaryHelper.
		 */
		public Object call(LocalContext lc) {
			String hex = getCurrentString("in bin-hex-base64/0");

			return BinaryHelper.toBase64(BinaryHelper.fromHex(hex));
		}

	}
	
	static class FunBinBase64Hex0 extends BuiltInFunction {

		FunBinBase64Hex0() {
			super("bin-base64-hex", 0, T.ELEMENT_WISE);
		}

		/**
		 * Decodes the current string as Base64 and re-encodes the bytes as hex through
		 * BinaryHelper.
		 */
		public Object call(LocalContext lc) {
			String bin = getCurrentString("in bin-base64-hex/0");

			return BinaryHelper.toHex(BinaryHelper.fromBase64(bin));
		}

	}
	
	
	/**
	 * Holds the arguments resolved by getDmapArgs for the bin-* and txt-* functions: object id,
	 * property id, normalized value index, file name or url, and the number of string values the
	 * property holds on the object.
	 */
	static class Values {
		int pid;
		int oid;
		int idx;
		String filename;
		int length;
		
		Values (int p, int o, int i, String f, int l ) {
			pid = p;
			oid = o;
			idx = i;
			filename = f;
			length = l;
		}
		
		
	}
	
	/**
	 * Resolves the shared arguments of the bin-* and txt-* functions. The current value must be an
	 * object id; argument 1 is the property, either as a property id or as a quoted token resolved
	 * through ModelFuncs; argument 2 is the value index; argument 3 is the file name or url. The
	 * resolved id must name an entity of kind TPROPERTY, otherwise it throws.
	 */
	static Values getDmapArgs(BuiltInFunction bf, LocalContext konto) {
		// The current value should be an object
		Object mobj = bf.getCurrentValue();
		if (!(mobj instanceof ObjectId)) throw new RuntimeException("Current value must be an object to be modified");

		int oid = ((ObjectId) mobj).id();

		Object prop = bf.getSingleArg(1);
		int idx = bf.getIntegerArg(2);

		int pid; Token tk = null;
		// The property is given as a property value (%prop), or quoted so that it arrives as a
		// Token.
		if (prop instanceof TPropertyId) {
			pid = ((TPropertyId) prop).id();
		} else if (prop instanceof Token) {
			tk = ModelFuncs.getQuotedEntity(prop);
			pid = ModelFuncs.getEntity(konto, tk);
		} else throw new RuntimeException("1st argument must be a quoted property in ");

		// Check if property exists
		BoxWorker worker = konto.getWorker();
		Entity entity = worker.entity(pid);
		if (entity != Entity.TPROPERTY) throw new RuntimeException("Property '"+tk.getName()+"' not found in bin-set/3");

		// The count of the property's string values on the object is the length used to normalize
		// the index and to decide whether a set replaces an existing value.
		String[] oc = worker.strings(oid, pid);
		int length = oc.length;
			
		// Negative indexes count from the end with -1 meaning one past the last value: with 3
		// values, -1 becomes 3 and -2 becomes 2.
		if (idx < 0) {idx += (length + 1); } 
		String filename = bf.getStringArg(3);
		
		return new Values(pid, oid, idx, filename, length);
	}

	/**
	 * Replaces the binary property value at the given index with the content of a file/url
	 */
	
	static class FunBinSet3 extends BuiltInFunction {
		FunBinSet3() {
			super("bin-set", 3, T.ELEMENT_WISE);
		}
		
		/**
		 * Replaces the binary value at the index with the content of the file or url. The stream
		 * is closed in finally even when the write fails, and IO and runtime failures are rethrown
		 * as RuntimeException with a prefixed message. Returns TRUE on success.
		 */
		public Object call(LocalContext konto) {
			Values vs = getDmapArgs(this, konto);
			
			BoxWorker worker = konto.getWorker();
			try {
				// Open the file/url stream
				InputStream is = Helper.getProtocolStream(vs.filename);
				
				try {
					// An existing value is removed only when the index lies inside the current
					// values; an index equal to the length just adds, so the same call works for
					// replacing and appending.
					if (vs.idx >= 0 && vs.idx < vs.length) worker.write().removeValue(vs.oid, vs.pid, vs.idx);
					worker.write().addBinary( vs.oid, vs.pid, vs.idx, is);
				} finally {
					is.close();
				}
			} catch(IOException e) {
				throw new RuntimeException("Failed to access file/url '"+vs.filename+"': "+e.getMessage());	
			} catch (RuntimeException e) {
				throw new RuntimeException("TelneRio reports: "+ e.getMessage());				
			}		
			return Boolean.TRUE;
		}
	}

	/**
	 * Adds the content of a file/url as a binary property value at the given index
	 */
	
	static class FunBinAdd3 extends BuiltInFunction {
		FunBinAdd3() {
			super("bin-add", 3, T.ELEMENT_WISE);
		}
		
		/**
		 * Adds the content of the file or url as a binary value at the index without removing
		 * anything; otherwise it behaves like bin-set.
		 */
		public Object call(LocalContext konto) {
			Values vs = getDmapArgs(this, konto);
			
			BoxWorker worker = konto.getWorker();
			try {
				// Open the file/url stream
				InputStream is = Helper.getProtocolStream(vs.filename);
				
				try {
					worker.write().addBinary( vs.oid, vs.pid, vs.idx, is);
				} finally {
					is.close();
				}
			} catch(IOException e) {
				throw new RuntimeException("Failed to access file/url '"+vs.filename+"': "+e.getMessage());	
			} catch (RuntimeException e) {
				throw new RuntimeException("TelneRio reports: "+ e.getMessage());				
			}		
			return Boolean.TRUE;
		}
	}
	
	/**
	 * Exports binary to a file referenced by a object property and a property value index 
	 */
	
	static class FunBinExport3 extends BuiltInFunction {
		FunBinExport3() {
			super("bin-export", 3, T.ELEMENT_WISE);
		}
		
		/**
		 * Writes the binary value at the index into a local file; the name is opened with
		 * FileOutputStream, so it is used as a file path.
		 */
		public Object call(LocalContext konto) {
			Values vs = getDmapArgs(this, konto);
			
			BoxWorker worker = konto.getWorker();
			try {
				// Export to a local stream
				OutputStream os = new FileOutputStream(vs.filename);					
				worker.binaries(vs.oid, vs.pid, vs.idx, os);
			} catch(IOException e) {
				throw new RuntimeException("Failed to access file/url '"+vs.filename+"': "+e.getMessage());	
			} catch (RuntimeException e) {
				throw new RuntimeException("TelneRio reports: "+ e.getMessage());				
			}		
			return Boolean.TRUE;
		}
	}
	

	
	static class FunTxtSet3 extends BuiltInFunction {
		FunTxtSet3() {
			super("txt-set", 3, T.ELEMENT_WISE);
		}
		
		/**
		 * Like bin-set, but reads the stream as UTF-8 text through a Reader and stores it as a
		 * string value; error messages end with the function name.
		 */
		public Object call(LocalContext konto) {
			Values vs = getDmapArgs(this, konto);
			
			BoxWorker worker = konto.getWorker();
			try {
				// Open the file/url stream
				InputStream is = Helper.getProtocolStream(vs.filename);
				try {
					Reader reader = new InputStreamReader(is, "utf-8");
				
					if (vs.idx >= 0 && vs.idx < vs.length) worker.write().removeValue(vs.oid, vs.pid, vs.idx);
					worker.write().addString( vs.oid, vs.pid, vs.idx, reader);
				} finally {
					is.close();
				}
			} catch(IOException e) {
				throw new RuntimeException("Failed to access file/url '"+vs.filename+"': "+e.getMessage()+"in txt-set/3");	
			} catch (RuntimeException e) {
				throw new RuntimeException("TelneRio reports: "+ e.getMessage()+"in txt-set/3");				
			}		
			return Boolean.TRUE;
		}
	}
	
	static class FunTxtAdd3 extends BuiltInFunction {
		FunTxtAdd3() {
			super("txt-add", 3, T.ELEMENT_WISE);
		}
		
		/**
		 * Like txt-set/3 without removing an existing value first.
		 */
		public Object call(LocalContext konto) {
			Values vs = getDmapArgs(this, konto);
			
			BoxWorker worker = konto.getWorker();
			try {
				// Open the file/url stream
				InputStream is = Helper.getProtocolStream(vs.filename);
				try {
					Reader reader = new InputStreamReader(is, "utf-8");
				
					worker.write().addString( vs.oid, vs.pid, vs.idx, reader);
				} finally {
					is.close();
				}
			} catch(IOException e) {
				throw new RuntimeException("Failed to access file/url '"+vs.filename+"': "+e.getMessage()+"in txt-add/3");	
			} catch (RuntimeException e) {
				throw new RuntimeException("TelneRio reports: "+ e.getMessage()+"in txt-add/3");				
			}		
			return Boolean.TRUE;
		}
	}
	
	static class FunTxtSet4 extends BuiltInFunction {
		FunTxtSet4() {
			super("txt-set", 4, T.ELEMENT_WISE);
		}
		
		/**
		 * Like txt-set/3 but decodes the input with the charset named in argument 4. An unknown
		 * charset raises UnsupportedEncodingException, an IOException, so it is reported like an
		 * access failure.
		 */
		public Object call(LocalContext konto) {
			Values vs = getDmapArgs(this, konto);
			
			BoxWorker worker = konto.getWorker();
			String inc = getStringArg(4);
			
			try {
				// Open the file/url stream
				InputStream is = Helper.getProtocolStream(vs.filename);
				try {
					Reader reader = new InputStreamReader(is, inc);
				
					if (vs.idx >= 0 && vs.idx < vs.length) worker.write().removeValue(vs.oid, vs.pid, vs.idx);
					worker.write().addString( vs.oid, vs.pid, vs.idx, reader);
				} finally {
					is.close();
				}
			} catch(IOException e) {
				throw new RuntimeException("Failed to access file/url '"+vs.filename+"': "+e.getMessage()+"in txt-set/4");	
			} catch (RuntimeException e) {
				throw new RuntimeException("TelneRio reports: "+ e.getMessage()+"in txt-set/4");				
			}		
			return Boolean.TRUE;
		}
	}
	
	static class FunTxtAdd4 extends BuiltInFunction {
		FunTxtAdd4() {
			super("txt-add", 4, T.ELEMENT_WISE);
		}
		
		/**
		 * Like txt-add/3 but decodes the input with the charset named in argument 4.
		 */
		public Object call(LocalContext konto) {
			Values vs = getDmapArgs(this, konto);
			
			BoxWorker worker = konto.getWorker();
			String inc = getStringArg(4);
			
			try {
				// Open the file/url stream
				InputStream is = Helper.getProtocolStream(vs.filename);
				try {
					Reader reader = new InputStreamReader(is, inc);
				
					worker.write().addString( vs.oid, vs.pid, vs.idx, reader);
				} finally {
					is.close();
				}
			} catch(IOException e) {
				throw new RuntimeException("Failed to access file/url '"+vs.filename+"': "+e.getMessage()+"in txt-add/4");	
			} catch (RuntimeException e) {
				throw new RuntimeException("TelneRio reports: "+ e.getMessage()+"in txt-add/4");				
			}		
			return Boolean.TRUE;
		}
	}
	
	static class FunTxtExport3 extends BuiltInFunction {
		FunTxtExport3() {
			super("txt-export", 3, T.ELEMENT_WISE);
		}
		
		/**
		 * Writes the string value at the index into a local file encoded as UTF-8.
		 */
		public Object call(LocalContext konto) {
			Values vs = getDmapArgs(this, konto);
			BoxWorker worker = konto.getWorker();
			
			try {
				OutputStream os = new FileOutputStream(vs.filename);
				Writer wr = new OutputStreamWriter(os, "utf-8");
				worker.string(vs.oid, vs.pid, vs.idx, wr);
			} catch(IOException e) {
				throw new RuntimeException("Failed to access file/url '"+vs.filename+"': "+e.getMessage()+"in txt-export/3");	
			} catch (RuntimeException e) {
				throw new RuntimeException("TelneRio reports: "+ e.getMessage()+"in txt-export/3");				
			}		

			return Boolean.TRUE;
		}
	}
	
	static class FunTxtExport4 extends BuiltInFunction {
		FunTxtExport4() {
			super("txt-export", 4, T.ELEMENT_WISE);
		}
		
		/**
		 * Writes the string value into a local file using the charset named in argument 4; the
		 * output stream is closed in finally.
		 */
		public Object call(LocalContext konto) {
			Values vs = getDmapArgs(this, konto);

			BoxWorker worker = konto.getWorker();
			String inc = getStringArg(4);			
			
			try {
				OutputStream os = new FileOutputStream(vs.filename);
				try {
					Writer wr = new OutputStreamWriter(os, inc);
					worker.string(vs.oid, vs.pid, vs.idx, wr);
				} finally {
					os.close();
				}
			} catch(IOException e) {
				throw new RuntimeException("File/url '"+vs.filename+"': "+e.getMessage()+"in txt-export/4");	
			} catch (RuntimeException e) {
				throw new RuntimeException("TelneRio reports: "+ e.getMessage()+"in txt-export/4");				
			}		

			return Boolean.TRUE;
		}
	}
	
//======================================================================
// * * * * * * EVAl * * * * * * E V A L * * * * * * E V A L * * * * * * 
//======================================================================

	
	static class FunEval1 extends BuiltInFunction {

		FunEval1() {
			super("eval", 1, T.ELEMENT_WISE);
		}

		/**
		 * Evaluates argument 1 relative to the current value. A string is parsed as a parametrized
		 * string and evaluated with the current value, index and previous value. A closure token
		 * is run as an anonymous function with no parameters, whose body is either the function
		 * token itself or the body of a declaration without parameters. Results that are null or
		 * FALSE give an empty collection.
		 */
		public Object call(LocalContext lc) {
			
			Object quoted = getSingleArg(1);
			
			
			// 1st possibility: a parametrized string
			if (quoted instanceof String) {
				CharStream in = CharStream.createCharStream();
				in.rewindStringNoEat((String) quoted);
				// The parser reads from the context's input, so the new stream must be pushed
				// before parsing; popIn1 in finally restores the previous input even when parsing
				// throws.
				lc.pushIn0(in);
			
				Token query;
				try {
					query = parseParamString(lc, in, null);
				} finally {
					lc.popIn1();
				}
				
				return lc.getInterp().eval(getCurrentValue(), query, getIndex(), getPrevious());
				 	
			// 2nd possibility: anonymous function
			} else if (quoted instanceof Token) {
				Token closure = (Token) quoted;
				if (closure.getType() != TokenType.CLOSURE) throw new RuntimeException("No anonymous function found at the 1st argument");
				Token fun = closure.getSub(0);
				Object[] rargs1 = (Object[]) closure.getObj();
				// Slot 0 of the closure's captured argument array is filled with the current
				// value; parameters would need slots from 1, which is why declarations with
				// parameters are rejected and eval/2 is required for them.
				rargs1[0]=getCurrentValue();
				
				Token body;
				if (fun.getType() == TokenType.ANONYM_FUN || fun.getType() == TokenType.SWITCH) {
					body = fun;
				
				// 3rd possibility: declaration 
				} else if (fun.getType() == TokenType.DECLARE_INSTR) {
					int arity = fun.getSub(0).getSeq().size();
					if (arity>0) throw new RuntimeException("Actual parameters of the anonymous function are not defined in eval/1. Use eval/2");
					body = fun.getSub(1);
				} else throw new RuntimeException("The 1st argument is invalid in eval/1");
				
				Interp interp = lc.getInterp();
				VarTable vars = lc.getVars();
				
				// Pushing the environment with the closure's name-to-slot map makes the body's
				// variables refer to this argument array.
				vars.pushEnv(rargs1, (HashMap<String,Integer>) fun.getObj());
				
				Object o;
			
				// A ReturnException carries the function's result; break and other runtime
				// failures pop the environment before rethrowing, so the variable stack stays
				// balanced on those paths.
				try {
					o = interp.applyOperators(getCurrentValue(), body.getSeq(), getContext(), getIndex(), getPrevious());
				} catch (ReturnException e) {
					o = e.getResult();
				} catch (BreakException e) {
					vars.popEnv();
					throw new BreakException(e.getResult());
				} catch (RuntimeException e) {
					vars.popEnv();
					throw new RuntimeException(e.getMessage()+" in anonymous function");
				}
				
				// The normal and return paths pop the environment only here, after the result has
				// been collected.
				OntCollection res = OntCC.newCol();
				if (o!=null && !o.equals(Boolean.FALSE)) res.addAllTyped(o);
				
				vars.popEnv();
				return res;
				
			} else throw new RuntimeException("The 1st value of the eval/1 (the expression before '!') must be a parametrized string or a quoted expression");
			
		}
	}
	
	/**
	 * The same name that both eval built-ins register under.
	 */
	public static String EVAL_FUN="eval";
	
	static class FunEval2 extends BuiltInFunction {

		FunEval2() {
			super("eval", 2, T.ELEMENT_WISE);
		}

		/**
		 * Evaluates argument 1 with argument 2 as extra input. A string is a parametrized string
		 * and argument 2 names a one-argument escaping function applied to every embedded
		 * expression. A function id or a closure is called with the actual parameters given in
		 * argument 2. Anything else throws.
		 */
		public Object call(LocalContext lc) {
			
			Object exp = getSingleArg(1);
			
			// 1st possibility: a parametrized string
			if (exp instanceof String) {
				String quoted = getStringArg(1);
				// esc is the qualified name of the escaping function; parseParamString resolves
				// it.
				String esc = getStringArg(2);
				CharStream in = CharStream.createCharStream();
				in.rewindStringNoEat(quoted);
				lc.pushIn0(in);
			
				Token query;
				try {
					query = parseParamString(lc, in, esc);
				} finally {
					lc.popIn1();
				}
				
				return lc.getInterp().eval(getCurrentValue(), query, getIndex(), getPrevious());
				 	
			// 2nd possibility: a built-in or a used-defined function  
			} else if (exp instanceof FunctionId) {

				// A function id is applied like a call: its definition gives the arity, the actual
				// parameters are collected into rargs with the current value in slot 0, the most
				// specific definition is selected, and then either a built-in or a user-defined
				// body is run.
				VarTable vars = lc.getVars();
				int fid = ((FunctionId) exp).id();
				FunctionTable functions = lc.getHandler().getFunctions();
				FunctionDef fd = functions.getDefinition(fid);
				int ar = fd.getArity();
				
				Object args = getArg(2);	
				
				Object[] rargs;
			
				// Possible as the Libretto evaluation result
				if (!(args instanceof Token)) {  
					OntCollection oc;
					// An already evaluated argument gives the parameters: a collection supplies
					// one per element, a false value supplies none, and any other value supplies
					// one. Example: arity 2 with (x, y) gives rargs [current, x, y].
					if      (args instanceof OntCollection) { oc = (OntCollection) args;  } 
					else if (Interp.isFalse(args)) { oc = OntCC.newCol(); } 
					else { oc = OntCC.singleton(args); }
					int parity = oc.size();
					
					rargs = new Object[parity+1];
					if (ar != parity) throw new RuntimeException("The ar of the anonymous function does not correspond to the number of actual parameters !(..)");
					rargs[0]=getCurrentValue();
					for (int i = 1; i<= parity; i++) rargs[i]=oc.get(i-1);
				
				} else if (args instanceof Token) {
					Token arts = (Token) args;
					if (arts.getType() != TokenType.CLOSURE) throw new RuntimeException("The closure not found in the 2nd argument in eval/2");
					Object[] argsargs1 = (Object[]) arts.getObj();
					argsargs1[0] = getCurrentValue();
					HashMap<String,Integer> varsinargs=(HashMap<String, Integer>) arts.getSub(0).getInfo();
					int varl = arts.getSub(0).getNumber();

					int parity;
					// Descends through single-element wrappers by their first sub token until the
					// SET_EXP that lists the argument expressions; a wrapper with more than one
					// element is rejected.
					for (; arts.getType() != TokenType.SET_EXP; arts = arts.getSub(0)) {
						if (arts.getSeq().size() != 1) throw new RuntimeException("Something wrong with the 2nd argument of eval/2");						
					}
					
					parity = arts.getSeq().size();
					
					if (ar != parity) throw new RuntimeException("The ar of the anonymous function does not correspond to the number of actual parameters !(..)");
					
					rargs = new Object[ar+1];
					rargs[0]=getCurrentValue();
					
					// The argument expressions are evaluated inside the argument closure's own
					// environment, so they see the variables captured where that closure was
					// created; the environment is popped right after.
					vars.pushEnv(argsargs1, varsinargs);
					
					for (int i = 1; i<= parity; i++) {
						rargs[i] = lc.getInterp().eval(getCurrentValue(), arts.getSub(i-1), getIndex(), getPrevious());
					}
					
					vars.popEnv();
					 
				} else throw new RuntimeException("The 2nd argument of eval/2 must contain the arguments applied to the function entity "+exp);
				
				// Find the most specific definition of the function according to the actual parameters
				Object def = fd.select(lc, rargs); 
				
				Object ooo = getCurrentValue();
				OntCollection res = OntCC.newCol();
				
				// A built-in receives arguments, current value, index and previous value on the
				// selected object before call. Label and break exceptions are rethrown as new
				// exceptions of the same kind; any other failure is wrapped with the function's
				// name.
				if (def instanceof LibrettoFunction) {
				
					LibrettoFunction func = (LibrettoFunction) def;
					func.setArguments(rargs);
					func.setCurrentValue(ooo);
					((LibrettoFunction) def).setIndex(getIndex());
					((LibrettoFunction) def).setPrevious(getPrevious()); 
					Object curresult;
					try {
						curresult = func.call(lc);
					} catch (LabelException e) {
						throw new LabelException(e.getKey());
					} catch (BreakException e) { 
						throw new BreakException(e.getResult());
					} catch (Exception e) {
						throw new RuntimeException(e.getMessage()+" in builtin function "+functions.getName(fid));
					}

					res.addAllTyped(curresult);
					
				} else {
					
					// A user-defined function is a token whose sequence element 1 holds the body
					// and whose number is the count of variable slots it needs.
					Interp interp = lc.getInterp();
					
					Token deffun = (Token) def;
					Sequence defSeq = deffun.getSeq();
					defSeq.get(defSeq.size()-1);
					int nnvars =  deffun.getNumber();
					
					int yieldshift = 0;
					// Collection-wise functions get one extra leading slot, their result is the
					// yield buffer rather than the body's value, and that buffer is reset before
					// the body runs.
					if (fd.isCollectionWise()) yieldshift = 1;
					
					Object[] rargs1;
					
					// When the function needs more slots than the arguments fill, the arguments
					// are copied into a larger array so local variables have room. Example: arity
					// 2, 4 slots, not collection-wise: rargs has 3 entries, rargs1 has 5, and
					// positions 0..2 are copied.
					if (nnvars+yieldshift>ar) {
						
						// Additional self-invoking anonymous function 
						rargs1 = new Object[nnvars+1+yieldshift];
						for (int i = yieldshift; i<rargs.length+yieldshift; i++) {
							rargs1[i] = rargs[i-yieldshift];
						}
					} else { rargs1 = rargs; }
					
					vars.pushEnv(rargs1, (HashMap<String, Integer>) deffun.getObj());
					
					if (fd.isCollectionWise()) interp.resetYield();
					
					try {
						// The current value is passed both as the value and as the context of the
						// body.
						ooo = lc.getInterp().applyOperators(ooo, defSeq.get(1).getSeq(), ooo, getIndex(), getPrevious());
					} catch (ReturnException e) {
						ooo = e.getResult();
						// For a collection-wise function a returned value is appended to the yield
						// buffer, so it becomes part of the result.
						if (fd.isCollectionWise()) interp.getYield().addAllTyped(ooo);
						
					} catch (ThroughException e) { 
						throw new ThroughException(e.getMessage());
					} catch (RuntimeException e) {
						// Other runtime failures are turned into ThroughException with the
						// function's name appended.
						throw new ThroughException(e.getMessage()+" in user-defined function "+functions.getName(fid));
					}
					
					if (fd.isCollectionWise()) ooo = interp.getYield();
				
					if (ooo!=null && !ooo.equals(Boolean.FALSE)) res.addAllTyped(ooo);

					
					vars.popEnv();

				}
				
				return res;
			
			// 3rd possibility: anonymous function
			} else if (exp instanceof Token) {
				// An anonymous function with parameters: its declared parameter count must equal
				// the number of actual parameters, which are written into the closure's captured
				// array at slots 1..n with the current value in slot 0, and then the body is run
				// as in eval/1.
				Token closure = (Token) exp;
				if (closure.getType() != TokenType.CLOSURE) throw new RuntimeException("No anonymous function found at the 1st argument");
				VarTable vars = lc.getVars();
				
				Token fun = closure.getSub(0);
				// The arity is the length of the parameter list, the first sub token of the
				// function.
				int ar = fun.getSub(0).getSeq().size(); 
				
				Object[] rargs1 = (Object[]) closure.getObj();
				Object args = getArg(2);  
				
				if (args instanceof Token) {
					Token arts = (Token) args;
					if (arts.getType() != TokenType.CLOSURE) throw new RuntimeException("The closure not found in the 2nd argument in eval/2");
					Object[] argsargs1 = (Object[]) arts.getObj();
					argsargs1[0]=getCurrentValue();
				
					HashMap<String,Integer> varsinargs=(HashMap<String, Integer>) arts.getSub(0).getInfo();
					int varl = arts.getSub(0).getNumber();
					
					int parity;
					for (; arts.getType() != TokenType.SET_EXP; arts = arts.getSub(0)) {
						if (arts.getSeq().size() != 1) throw new RuntimeException("Something wrong with the 2nd argument of eval/2");						
					}
					
					parity = arts.getSeq().size();
					
					if (ar != parity) throw new RuntimeException("The ar of the anonymous function does not correspond to the number of actual parameters !(..)");			
					
					vars.pushEnv(argsargs1, varsinargs);
					// Slot 0 is set while the argument closure's environment is pushed; the
					// arguments are evaluated there and stored in the called closure's array.
					rargs1[0]=getCurrentValue();
					
					for (int i = 1; i<= parity; i++) {
						rargs1[i] = lc.getInterp().eval(getCurrentValue(), arts.getSub(i-1), getIndex(), getPrevious());
					}
					
					vars.popEnv();
					 
				} else {
				
					OntCollection oc;
					if      (args instanceof OntCollection) { oc = (OntCollection) args;  } 
					else if (Interp.isFalse(args)) { oc = OntCC.newCol(); } 
					else { oc = OntCC.singleton(args); }
					
					int parity = oc.size();
					if (ar != parity) throw new RuntimeException("The ar of the anonymous function does not correspond to the number of actual parameters !(..)");
					rargs1[0]=getCurrentValue();
					// Evaluated arguments fill slots 1..n in collection order.
					for (int i = 1; i<= parity; i++) rargs1[i]=oc.get(i-1);
				}
				
				// The body is the second sub token of the function, after its parameter list.
				Token body = fun.getSub(1);
				
				Interp interp = lc.getInterp();
				
				// The environment pushed here is popped on every exit except the return path,
				// which pops it after collecting the result.
				vars.pushEnv(rargs1, (HashMap<String,Integer>) fun.getObj());
				
				Object o;
			
				try {
					o = interp.applyOperators(getCurrentValue(), body.getSeq(), getContext(), getIndex(), getPrevious());
				} catch (ReturnException e) {
					o = e.getResult();
				} catch (BreakException e) {
					vars.popEnv();
					throw new BreakException(e.getResult());
				} catch (RuntimeException e) {
					vars.popEnv();
					throw new RuntimeException(e.getMessage()+" in anonymous function");
				}
				
				OntCollection res = OntCC.newCol();
				if (o!=null && !o.equals(Boolean.FALSE)) res.addAllTyped(o);
				
				vars.popEnv();
				return res;
			}
			
			throw new RuntimeException("Invalid argument "+Helper.shortenString(exp));
		}

	}

	/**
	 * Turns a parametrized string into a STRING_SEGMENT token. Text outside braces is collected
	 * into BASIC_TYPE literal segments, and each {...} is parsed by the parser as a path term;
	 * backslash escapes \\, \{ and \}, so "a\{b" gives the literal "a{b". When escfun is given,
	 * every TERM_EXP segment is wrapped in a call to that one-argument function. An input that is
	 * already at its end advances the stream and returns null.
	 */
	static Token parseParamString(LocalContext lc, CharStream in, String escfun) {

		StringBuilder sb = new StringBuilder();
		Parser p = lc.getParser();
		Map<String,Integer> varnums = lc.getVars().getVarnums();
		
		Token stringchain = new Token(TokenType.STRING_SEGMENT, 0, in);
		Sequence seq = stringchain.getSeq();
		// Nothing to parse: the stream is advanced once and null is returned.
		if (in.isEndOfStream()) {in.next(); return null;}
		
		for (;;) {

			if (in.ch == '\\') {
				in.nextChk();
				// Only the three escapes are accepted; "\n", for example, throws.
				if (in.ch != '\\' && in.ch != '{' && in.ch != '}') throw new RuntimeException("Undefined escaping sequence '\\"+in.ch+"' in the parametrized string");
				sb.append(in.ch);
				in.next();
			} else if (in.ch == '{') {
				
				// The text gathered so far is closed as a literal segment before the expression
				// starts, so literals and expressions keep their order.
				Token segment = new Token(TokenType.BASIC_TYPE,0,sb.toString(),null);
				seq.addToken(segment);
				sb.setLength(0);
		
				// Skips past '{' and primes the parser's lookahead so that getPathTerm starts on
				// the expression.
				in.nextValidChk(); p.next();
				
				Token tok = p.getPathTerm(seq);
				// When a variable numbering is in force, the variables used in the embedded
				// expression are checked against it.
				if (varnums != null) lc.getParser().funVarsChk(tok, varnums);
				// Text the char stream reports as eaten while parsing the term starts the next
				// literal.
				sb.append(in.getEaten());

			} else if (in.isEndOfStream()) {
				
				// End of input closes the last literal, which may be empty.
				Token segment = new Token(TokenType.BASIC_TYPE,0,sb.toString(),null);
				seq.addToken(segment);
				// Optionally add escaping function to each segment
				if (escfun != null) {
					// Splits the escaping function's qualified name into prefix and local name;
					// the prefix may be null.
					String[] qname = Helper.getQName(escfun," escaper");
					String prefix = qname[0]; 
					String name = qname[1]; 
					Token fun = new Token(TokenType.FUN_CALL, prefix, name, null);
					FunctionTable functions = p.getFunctions();
					// Looks the function up with arity 1 under its full name; -1 means it does not
					// exist.
					int numb = functions.checkFunction(lc.getFullName(fun), 1);
					if (numb == -1) throw new RuntimeException("Escaping function "+ (prefix==null? name : prefix+":"+name) + " not found in");
					fun.setValue(numb);
					
					for (Token s : seq) {
						if (s.getType() == TokenType.TERM_EXP) {
							// Each TERM_EXP segment is replaced in place by a call of the escaping
							// function on a copy of that segment; copying fun keeps the template
							// call empty for the next segment.
							Token nw = fun.copy(null);
							nw.getSeq().addToken(s.copy(null));
							s.copyFrom(nw);
						}
					}
								
				}				
				return stringchain;
			} else {
				sb.append(in.ch);
				in.next();
			}
		}
	}
	
	static class FunEncodeURL0 extends BuiltInFunction {
		FunEncodeURL0(){
			super("encode-url", 0, T.ELEMENT_WISE);
		}
		/**
		 * Form-encodes the current string as UTF-8 with URLEncoder, so spaces become "+" and
		 * reserved chars are percent-escaped: "a b&c" gives "a+b%26c". UTF-8 is a charset every
		 * Java platform must support, so the catch exists only because the checked exception is
		 * declared.
		 */
		public Object call(LocalContext lc) {
			try {
				return URLEncoder.encode(getCurrentString("encode-url/0"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static class FunEncodeURL1 extends BuiltInFunction {
		FunEncodeURL1(){
			super("encode-url", 1, T.STATIC);
		}
		/**
		 * Same encoding as encode-url/0, applied to argument 1 instead of the current value.
		 */
		public Object call(LocalContext lc) {
			try {
				return URLEncoder.encode(getStringArg(1), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static class FunDecodeURL0 extends BuiltInFunction {
		FunDecodeURL0(){
			super("decode-url", 0, T.ELEMENT_WISE);
		}
		/**
		 * Reverses form encoding with URLDecoder in UTF-8: "a+b%26c" gives "a b&c". The input
		 * comes from stringM().
		 */
		public Object call(LocalContext lc) {
			try {
				return URLDecoder.decode(stringM(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static class FunDecodeURL1 extends BuiltInFunction {
		FunDecodeURL1(){
			super("decode-url", 1, T.STATIC);
		}
		/**
		 * Same decoding as decode-url/0, applied to the string given by stringM(1).
		 */
		public Object call(LocalContext lc) {
			try {
				return URLDecoder.decode(stringM(1), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
	}

}
