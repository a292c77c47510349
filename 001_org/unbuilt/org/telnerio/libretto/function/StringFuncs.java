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
	 * Several names are registered more than once with different arities (join 0/1/3, txtSet 3/4,
	 * txtAdd 3/4, txtExport 3/4, eval 1/2, encodeURL 0/1, decodeURL 0/1), so the table must tell
	 * entries apart by name and arity together.
	 */
	public static void init(FunctionTable funs){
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

		funs.pushFunction(new EncodeURL0());
		funs.pushFunction(new EncodeURL1());
		funs.pushFunction(new DecodeURL0());
		funs.pushFunction(new DecodeURL1());
	}

	/**
	 * Converts each value to its text form. Any exception is swallowed, which leaves the returned
	 * collection empty instead of failing the whole expression.
	 */
	static class FunString0 extends BuiltInFunction {
		FunString0(){
			super("string", 0, T.ELEMENT_WISE);
		}
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			Object e = getCurrentValue();
			try {
				addString(lc, result, e);
			} catch (Exception ee){ /* ignore */}
			return result;
		}

		/**
		 * A String is added unchanged and a number through toString. A named entity id is resolved
		 * to its name by the worker. A token is printed after unwrapping a quoted expression, so
		 * the quote marker itself is not printed. A null value reaches the last branch and throws,
		 * and the caller turns that into an empty result.
		 */
		void addString(LocalContext lc, OntCollection result, Object e){
			if(e instanceof String){
				result.add(e);
			} else if(e instanceof Integer || e instanceof Double){
				result.add(e.toString());
			} else if(e instanceof NamedEntityId){
				result.add(lc.getWorker().name(((NamedEntityId) e).id()));
			} else if(e instanceof Token){
				Token t = (Token) e;
				if(t.getType() == TokenType.QUOTED_EXP)
					t = t.getSub();
				result.add(t.toString());
			} else {
				result.add(e.toString());
			}
		}
	}

	static class FunNL0 extends BuiltInFunction {
		FunNL0(){
			super("nl", 0, T.STATIC);
		}
		public Object call(LocalContext lc) {
			// Returns the platform line separator from the system properties. The value does not
			// depend on the context, which matches the static mode.
			return System.getProperty("line.separator");
		}
	}

	/**
	 * Builds one string from the integer elements of the context. Elements that are not integers
	 * are skipped, and one negative code makes the whole result null. For example, [72, 105] gives
	 * "Hi".
	 */
	static class FunCodesString0 extends BuiltInFunction {
		FunCodesString0(){
			super("codesString", 0, T.COLLECTION_WISE);
		}
		public Object call(LocalContext lc) {
			OntCollection o = getContext();
			int sz = o.size();
			// The array is sized for every element, but i counts only the codes actually stored.
			// The string is therefore built from the first i chars, and the unused tail left by
			// skipped elements is dropped.
			char[] codes = new char[sz];
			int i = 0;
			try {
				for(Object e: o){
					e = ObjectContainer.getObject(e);
					if(e instanceof Integer){
						int n = ((Integer) e).intValue();
						if(n < 0)
							return null;
						// The cast to char keeps only the low 16 bits, so a code above 65535 is
						// silently reduced.
						codes[i] = (char) n;
						i++;
					}
				}
				String result = new String(codes, 0, i);
				return result;
			} catch (Exception ee){
				/* ignore */
			}
			return null;
		}
	}

	/**
	 * Splits the code list at each occurrence of the separator code and returns one string per
	 * segment. For example, [104, 105, 0, 111, 107] with separator 0 gives "hi" and "ok".
	 */
	static class FunCodesStrings1 extends BuiltInFunction {
		FunCodesStrings1(){
			super("codesStrings", 1, T.COLLECTION_WISE);
		}
		public Object call(LocalContext lc) {
			OntCollection o = getContext();
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			int separator = getIntegerArg(1);
			int sz = o.size();
			char[] codes = new char[sz];
			int i = 0;
			try {
				for(Object e: o){
					e = ObjectContainer.getObject(e);
					if(e instanceof Integer){
						int n = ((Integer) e).intValue();
						// The separator is checked before the negative test, so a negative
						// separator still splits instead of aborting the call.
						if(n == separator){
							String str = new String(codes, 0, i);
							result.add(str);
							i = 0;
							continue;
						}
						if(n < 0)
							return null;
						codes[i] = (char) n;
						i++;
					}
				}
				// The last segment is always added. A trailing separator therefore yields a final
				// empty string, and an empty context yields a single empty string.
				String str = new String(codes, 0, i);
				result.add(str);
				return result;
			} catch (Exception ee){
				/* ignore */
			}
			return null;
		}
	}

	/**
	 * Produces the UTF-16 code units of the current string. A character outside the basic plane
	 * gives two codes. A value that is not a string fails the cast and leaves the collection
	 * empty.
	 */
	static class FunStringCodes0 extends BuiltInFunction {
		FunStringCodes0(){
			super("stringCodes", 0, T.ELEMENT_WISE);
		}
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			Object e = getCurrentValue();
			try {
				addString(result, e);
			} catch (Exception ee){ /* ignore */}
			return result;
		}

		static void addString(OntCollection result, Object e){
			char[] codes = ((String) e).toCharArray();
			for(char code: codes)
				result.add((int) code);
		}
	}

	/**
	 * Reverses codesStrings: the codes of each string element are concatenated, with the separator
	 * code placed only between strings. For example, ["hi", "ok"] with 0 gives 104, 105, 0, 111,
	 * 107. Elements that are not strings are skipped and do not count toward separator placement.
	 */
	static class FunStringsCodes1 extends BuiltInFunction {
		FunStringsCodes1(){
			super("stringsCodes", 1, T.COLLECTION_WISE);
		}
		public Object call(LocalContext lc) {
			OntCollection o = getContext();
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			Integer separator = getIntegerArg(1);
			try {
				int count = 0;
				for(Object e: o){
					e = ObjectContainer.getObject(e);
					if(e instanceof String){
						if(count > 0)
							result.add(separator);
						count++;
						char[] codes = ((String) e).toCharArray();
						for(char code: codes)
							result.add((int) code);
					}
				}
				return result;
			} catch (Exception ee){
				/* ignore */
			}
			return null;
		}
	}

	/**
	 * Returns the sign-bearing result of String.compareTo between the current value and the
	 * argument: negative when the value sorts first, 0 when the two are equal. A current value
	 * that is not a string yields an empty collection.
	 */
	static class FunCompare1 extends BuiltInFunction {
		FunCompare1(){
			super("compare", 1, T.ELEMENT_WISE);
		}
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			String cmp = getStringArg(1);
			if(cmp == null)
				return null;
			Object e = getCurrentValue();
			try {
				int n = ((String) e).compareTo(cmp);
				result.add(n);
			} catch (Exception ee){/* ignore */}
			return result;
		}
	}

	/**
	 * Joins all context elements with the separator. Object ids are replaced by their worker
	 * names, and every other element is joined through toString. A null separator, or any failure
	 * such as a null element, returns null instead of a partial string.
	 */
	static class FunJoin1 extends BuiltInFunction {
		FunJoin1(){
			super("join", 1, T.COLLECTION_WISE);
		}
		public Object call(LocalContext lc) {
			OntCollection o = getContext();
			String separator = getStringArg(1);
			StringBuilder sb = new StringBuilder();
			if(separator == null)
				return null;
			try {
				int count = 0;
				for(Object e: o){
					e = ObjectContainer.getObject(e);
					if(count > 0)
						sb.append(separator);
					count++;
					if(e instanceof ObjectId)
						sb.append(lc.getWorker().name(((ObjectId) e).id()));
					else
						sb.append(e.toString());
				}
			} catch (Exception ee){
				return null;
			}
			return sb.toString();
		}
	}

	/**
	 * Same as join/1 but with nothing between the elements.
	 */
	static class FunJoin0 extends BuiltInFunction {
		FunJoin0(){
			super("join", 0, T.COLLECTION_WISE);
		}
		public Object call(LocalContext lc) {
			OntCollection o = getContext();
			StringBuilder sb = new StringBuilder();
			try {
				for(Object e: o){
					e = ObjectContainer.getObject(e);
					if(e instanceof ObjectId)
						sb.append(lc.getWorker().name(((ObjectId) e).id()));
					else
						sb.append(e.toString());
				}
			} catch (Exception ee){
				return null;
			}
			return sb.toString();
		}
	}

	/**
	 * The first argument is a path that is evaluated on each element to mark chunk boundaries, the
	 * second is the mode ("starts", "ends" or "between"), and the third is the delimiter.
	 */
	static class FunJoin3 extends BuiltInFunction {
		FunJoin3(){
			super("join", 3, T.COLLECTION_WISE);
		}

		public Object call(LocalContext lc) {
			OntCollection o = getContext();
			Object chkpath = getSingleArg(1);
			String typestr = getStringArg(2);
			String delim = getStringArg(3);
			return joinStrings(o, chkpath, typestr, lc.getInterp(), getIndex(), delim);
		}
	}

	/**
	 * Groups runs of consecutive strings into joined chunks, cut wherever the check path is true
	 * for an element. i counts the pieces in the current chunk, so the delimiter goes only between
	 * pieces. For example, in "starts" mode with a check that is true for "#a" and "#b", the input
	 * [#a, x, #b, y] with "-" as delimiter passes "" (the first, empty flush), then "#a-x", then
	 * "#b-y" to addAllTyped.
	 */
	static OntCollection joinStrings(final OntCollection col, final Object chkpath, final String typestr, final Interp interp, final Integer indx, final String delim){
		// An empty or false context returns null. An unknown mode throws before any element is
		// read.
		if(Interp.isFalse(col))
			return null;
		OntCollection result = OntCC.newCol();
		LocalContext konto = interp.konto;
		BaseFuncs.SPLITTER type;
		if(typestr.equals("starts"))
			type = BaseFuncs.SPLITTER.STARTS;
		else if(typestr.equals("ends"))
			type = BaseFuncs.SPLITTER.ENDS;
		else if(typestr.equals("between"))
			type = BaseFuncs.SPLITTER.BETWEEN;
		else
			throw new RuntimeException("Invalid type ("+typestr+")");
		StringBuilder sb = new StringBuilder();
		int i = 0;
		Object previous = Boolean.FALSE;
		for(Object ooo: col){
			ooo = ObjectContainer.getObject(ooo);
			if(!(ooo instanceof String))
				throw new RuntimeException("The context values must be strings. Found: "+ooo);
			String str = (String) ooo;
			// The check is evaluated with the element as the current value. It also receives the
			// previous element, which starts as FALSE for the first element.
			if(Interp.isTrue(interp.eval(ooo, chkpath, indx, previous))){
				// In "ends" mode the matching element closes the chunk it belongs to, so it is
				// appended before the flush.
				if(type == BaseFuncs.SPLITTER.ENDS){
					if(i > 0)
						sb.append(delim);
					sb.append(str);
					i = 0;
				}
				result.addAllTyped(sb.toString());
				sb.setLength(0);
				// In "starts" mode the matching element opens the new chunk, and i=1 makes the
				// next piece get a delimiter first.
				if(type == BaseFuncs.SPLITTER.STARTS){
					sb.append(str);
					i = 1;
				}
				// In "between" mode the matching element is dropped and only separates chunks.
				if(type == BaseFuncs.SPLITTER.BETWEEN){
					i = 0;
				}
				previous = ooo;
				continue;
			}
			if(i > 0)
				sb.append(delim);
			i++;
			sb.append(str);
			previous = ooo;
		}
		// The chunk still open is always flushed, even when it is empty.
		result.addAllTyped(sb.toString());
		return result;
	}

	/**
	 * Acts as a filter: the returned collection holds the current value when it starts with the
	 * argument and is empty otherwise, including when the value is not a string.
	 */
	static class FunStartsWith1 extends BuiltInFunction {
		FunStartsWith1(){
			super("startsWith", 1, T.ELEMENT_WISE);
		}
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			String cmp = getStringArg(1);
			if(cmp == null)
				return null;
			Object e = getCurrentValue();
			try {
				if(((String) e).startsWith(cmp))
					result.add(e);
			} catch (Exception ee){/* ignore */}
			return result;
		}
	}

	/**
	 * Same filter shape as startsWith, testing the string's end instead.
	 */
	static class FunEndsWith1 extends BuiltInFunction {
		FunEndsWith1(){
			super("endsWith", 1, T.ELEMENT_WISE);
		}
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			String cmp = getStringArg(1);
			if(cmp == null)
				return null;
			Object e = getCurrentValue();
			try {
				if(((String) e).endsWith(cmp))
					result.add(e);
			} catch (Exception ee){/* ignore */}
			return result;
		}
	}

	/**
	 * The index is zero-based, and the result is a character code. For example, "abc" at 1 gives
	 * 98. An index outside the string throws, instead of returning an empty result.
	 */
	static class FunCharAt1 extends BuiltInFunction {
		FunCharAt1(){
			super("charAt", 1, T.ELEMENT_WISE);
		}
		public Object call(LocalContext lc) {
			Integer location = getIntegerArg(1);
			String string = getCurrentString();
			if(location >= 0 && location < string.length()){
				return (int) string.charAt(location); // the character code, not the char
			}
			throw new RuntimeException("The index is out of bounds of the string");
		}
	}

	/**
	 * Positions are one-based. Location and length may be integers or doubles, and doubles are
	 * rounded to the nearest integer. Any other argument type returns null.
	 */
	static class FunSubstring2 extends BuiltInFunction {
		FunSubstring2(){
			super("substring", 2, T.ELEMENT_WISE);
		}
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			Object location = getSingleArg(1);
			Object ln = getSingleArg(2);
			int loc, len;
			if(location instanceof Integer)
				loc = (Integer) location;
			else if(location instanceof Double)
				loc = (int) Math.round(((Double) location).doubleValue());
			else
				return null;
			if(ln instanceof Integer)
				len = (Integer) ln;
			else if(ln instanceof Double)
				len = (int) Math.round(((Double) ln).doubleValue());
			else
				return null;
			Object e = getCurrentValue();
			try {
				addString(result, e, loc, len);
			} catch (Exception ee){/* ignore */}
			return result;
		}
	}

	/**
	 * A positive loc counts from the start. A negative loc counts from the end and gives the end
	 * position, with len running back from it. A negative len means "to the end" for a positive
	 * loc and "from the start" for a negative loc. With "hello": loc 2 and len 3 give "ell", loc
	 * -1 and len 2 give "lo", loc 2 and len -1 give "ello", and loc -2 and len -1 give "hell". A
	 * loc of 0 makes sbeg equal -1, so substring throws and the caller leaves the result empty.
	 */
	static void addString(OntCollection result, Object e, int loc, int len){
		if(e instanceof String){
			int sl = ((String) e).length();
			// For len >= 0 this rejects exactly the cases whose range would run past the string.
			// For example, "hello" with loc 4 and len 5 gives 6 < 9 and adds nothing.
			if(len >= 0 && sl + 1 < len + Math.abs(loc))
				return; // nothing to add
			int send, sbeg;
			if(loc < 0){
				send = sl + 1 + loc;
				if(len >= 0)
					sbeg = send - len;
				else
					sbeg = 0;
			} else {
				sbeg = loc - 1;
				if(len >= 0)
					send = sbeg + len;
				else
					send = sl;
			}
			result.add(((String) e).substring(sbeg, send));
		}
	}

	/**
	 * Counts UTF-16 units. A value that is not a string returns null, not an empty collection.
	 */
	static class FunLength0 extends BuiltInFunction {
		FunLength0(){
			super("length", 0, T.ELEMENT_WISE);
		}
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			Object e = getCurrentValue();
			try {
				if(e instanceof String)
					result.add(((String) e).length());
				else
					return null;
			} catch (Exception ee){/* ignore */}
			return result;
		}
	}

	/**
	 * String.trim removes leading and trailing characters up to and including the space character.
	 * A value that is not a string returns null.
	 */
	static class FunTrim0 extends BuiltInFunction {
		FunTrim0(){
			super("trim", 0, T.ELEMENT_WISE);
		}
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			Object e = getCurrentValue();
			try {
				if(e instanceof String){
					String trimmed = ((String) e).trim();
					result.add(trimmed);
				} else {
					return null;
				}
			} catch (Exception ee){/* ignore */}
			return result;
		}
	}

	/**
	 * toUpperCase uses the default locale, so the result can differ between machines for some
	 * letters. A value that is not a string returns null.
	 */
	static class FunUpper0 extends BuiltInFunction {
		FunUpper0(){
			super("upper", 0, T.ELEMENT_WISE);
		}
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			Object e = getCurrentValue();
			try {
				if(e instanceof String){
					String trimmed = ((String) e).toUpperCase();
					result.add(trimmed);
				} else {
					return null;
				}
			} catch (Exception ee){/* ignore */}
			return result;
		}
	}

	/**
	 * toLowerCase also uses the default locale. A value that is not a string returns null.
	 */
	static class FunLower0 extends BuiltInFunction {
		FunLower0(){
			super("lower", 0, T.ELEMENT_WISE);
		}
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			Object e = getCurrentValue();
			try {
				if(e instanceof String){
					String trimmed = ((String) e).toLowerCase();
					result.add(trimmed);
				} else {
					return null;
				}
			} catch (Exception ee){/* ignore */}
			return result;
		}
	}

	/**
	 * Repeats the current string mult times. For example, "ab" with 3 gives "ababab". A count of
	 * zero or less gives the empty string, and a null count returns null.
	 */
	static class FunStringPad1 extends BuiltInFunction {
		FunStringPad1(){
			super("stringPad", 1, T.ELEMENT_WISE);
		}
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			Integer mult = getIntegerArg(1);
			if(mult == null)
				return null;
			Object e = getCurrentValue();
			try {
				addString(result, (String) e, mult);
			} catch (Exception ee){/* ignore */}
			return result;
		}

		static void addString(OntCollection result, String e, int mm){
			StringBuilder sb = new StringBuilder();
			sb.setLength(0);
			for(int i=0; i<mm; i++)
				sb.append(e);
			result.add(sb.toString());
		}
	}

	/**
	 * 'i' turns on case-insensitive matching and 'm' turns on multiline anchors. Any other
	 * character is ignored, so an empty flag string gives 0 and "im" gives both.
	 */
	private static int getFlags(String flg){
		int flags = 0;
		char[] farr = flg.toCharArray();
		for(char aFarr : farr){
			switch (aFarr) {
				case 'i':
					flags = flags | Pattern.CASE_INSENSITIVE;
					break;
				case 'm':
					flags = flags | Pattern.MULTILINE;
					break;
			}
		}
		return flags;
	}

	/**
	 * Tests the whole string with matches(), not find(). The raw value is read so that an existing
	 * container keeps its identity when the groups are attached to it. The pattern is compiled
	 * outside the try block, so an invalid regular expression propagates to the caller.
	 */
	static class FunMatch2 extends BuiltInFunction {
		FunMatch2(){
			super("match", 2, T.ELEMENT_WISE);
		}
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			String ptrn = getStringArg(1);
			if(ptrn == null)
				return null;
			String flg = getStringArg(2);
			if(flg == null)
				flg = "";
			int flags = StringFuncs.getFlags(flg);
			Pattern pattern = Pattern.compile(ptrn, flags);
			Object e = getRawValue();
			try {
				addString(lc, result, pattern, e);
			} catch (Exception ee){/* ignore */}
			return result;
		}

		/**
		 * A null value adds nothing. A value that is not a string throws, but inside the caller's
		 * try block, so the call ends with an empty collection.
		 */
		static void addString(LocalContext lc, OntCollection result, Pattern pattern, Object e){
			if(e != null){
				Object ee = ObjectContainer.getObject(e);
				if(ee instanceof String){
					Matcher m = pattern.matcher((String) ee);
					if(m.matches()){
						int gcount = m.groupCount();
						String[] gres = new String[gcount+1];
						// All ten variables are always written. Those above the group count are
						// set to null, so values from an earlier match do not remain. Groups past
						// 9 are kept only in the stored array.
						for(int i=0; i<=9; i++){
							if(i <= gcount){
								lc.getVars().putVarValue(lc.getHandler().matchVarNumber+i, m.group(i));
								gres[i] = m.group(i);
							} else {
								lc.getVars().putVarValue(lc.getHandler().matchVarNumber+i, null);
							}
						}
						// A plain value is wrapped in a new container. An existing container has
						// its data replaced in place, so a later group/1 on that object reads this
						// match.
						if(!(e instanceof ObjectContainer))
							e = new PropValContainer(e, 0);
						((ObjectContainer) e).setData(gres);
						result.add(e);
					}
				} else
					throw new RuntimeException("The context of matches/2 must be a string");
			}
		}
	}

	/**
	 * Returns a choice point that yields successive matches instead of a collection. Unlike match,
	 * a missing flags argument is an error here.
	 */
	static class FunMatchAll2 extends BuiltInFunction {
		FunMatchAll2(){
			super("matchAll", 2, T.ELEMENT_WISE);
		}
		public Object call(LocalContext lc) {
			String string = getCurrentString();
			String pattern = getStringArg(1);
			String flg = getStringArg(2);
			if(pattern == null)
				throw new RuntimeException("The pattern (1st argument) is not a string");
			if(flg == null)
				throw new RuntimeException("The flags (2nd argument) is not a string");
			ChoicePoint cp = new MatchAllRange(lc, pattern, string, flg);
			return cp;
		}
	}

	/**
	 * Wraps the user pattern as ".*?(p).*?". Group 1 is then the user's whole match, and the
	 * user's own groups are shifted up by one. The constructor searches for the first match in
	 * advance, so hasNext is known before the first next call. Each next publishes the match found
	 * earlier and searches for the following one. For example, "a" over "banana" finds the matches
	 * ending at 2, 4 and 6, and the search from 6 fails.
	 */
	private static class MatchAllRange implements ChoicePoint {
		final LocalContext lc;
		final Pattern pattern;
		int offset;
		final String string;
		final Matcher m;
		boolean hasnext;
		final String[] result = new String[10];
		String current;
		int pointer;
		boolean up;
		int counter;
		OntCollection collection = null;

		MatchAllRange(final LocalContext konto, String ptrn, final String str, final String flg){
			lc = konto;
			ptrn = ".*?("+ptrn+").*?";
			pattern = Pattern.compile(ptrn, StringFuncs.getFlags(flg));
			offset = 0;
			string = str;
			m = pattern.matcher(string);
			hasnext = m.find(offset);
			if(hasnext){
				// The next search starts where the user match ended (one further after an empty
				// match), not where the lazy trailing part ended. The trailing .*? is lazy, so the
				// two positions coincide.
				offset = m.end(1) == m.start(1) ? m.end(1) + 1 : m.end(1);
				setResult();
			}
		}

		/**
		 * Copies groups 1 to 9 of the wrapped pattern into result[0..8]. result[9] is never
		 * written and stays null, so the tenth match variable always receives null.
		 */
		private void setResult(){
			int gcount = m.groupCount();
			for(int i=1; i<=9; i++){
				if(i <= gcount){
					result[i-1] = m.group(i);
				} else {
					result[i-1] = null;
				}
			}
		}

		public boolean hasNext(){
			return hasnext;
		}
		public Object next(){
			if(hasnext){
				for(int i=0; i<=9; i++)
					lc.getVars().putVarValue(lc.getHandler().matchVarNumber+i, result[i]);
				current = result[0];
				// find(int) throws when the offset is past the end of the input. After an empty
				// match at the very end the offset can be length+1, which this test catches.
				hasnext = offset <= string.length() && m.find(offset);
				if(hasnext){
					offset = m.end(1) == m.start(1) ? m.end(1) + 1 : m.end(1);
					setResult();
				}
			}
			// After the matches are used up, next keeps returning the last match.
			return current;
		}

		public int getCounter(){
			return counter;
		}

		public int getPointer(){
			return pointer;
		}

		public Object getCurrent(){
			return current;
		}

		public void setPointer(final int pt){
			pointer = pt;
		}

		/**
		 * Computed on the first call and then cached. It uses a separate matcher, so the iteration
		 * state of m is not disturbed, and it collects group 1 of each match found by plain
		 * successive find calls.
		 */
		public OntCollection getCollection(){
			if(this.collection == null){
				this.collection = OntCC.newCol();
				Matcher m = pattern.matcher(string);
				while(m.find()){
					this.collection.addAllTyped(m.group(1));
				}
			}
			return this.collection;
		}
	}


	/**
	 * Reads group n from the array that match stored on the container. A missing array, an index
	 * out of range, or a value that is not a container throws with a generic message.
	 */
	static class FunGroup1 extends BuiltInFunction {
		FunGroup1(){
			super("group", 1, T.ELEMENT_WISE);
		}
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol();
			Object e = getRawValue();
			int n = getIntegerArg(1);
			if(e instanceof ObjectContainer){
				try {
					String[] gres = (String[]) ((ObjectContainer) e).getData();
					String res = gres[n];
					result.addAllTyped(res);
					return result;
				} catch (Exception err){
					throw new RuntimeException("Invalid context or argument in function group/1");
				}
			} else {
				throw new RuntimeException("Invalid context in function group/1");
			}
		}
	}

	/**
	 * Uses replaceAll, so the replacement follows Java replacement syntax: $1 refers to a group
	 * and a backslash escapes. A null pattern or a null replacement returns null, while flags are
	 * optional. For example, "a-b" with "-" and "+" gives "a+b".
	 */
	static class FunReplace3 extends BuiltInFunction {
		FunReplace3(){
			super("replace", 3, T.ELEMENT_WISE);
		}
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			String ptrn = getStringArg(1);
			if(ptrn == null)
				return null;
			String rpls = getStringArg(2);
			if(rpls == null)
				return null;
			String flg = getStringArg(3);
			if(flg == null)
				flg = "";
			int flags = StringFuncs.getFlags(flg);
			Pattern pattern = Pattern.compile(ptrn, flags);
			Object e = getCurrentValue();
			try {
				addString(result, pattern, rpls, (String) e);
			} catch (Exception ee){/* ignore */}
			return result;
		}

		static void addString(OntCollection result, Pattern pattern, String replacement, String e){
			if(e != null){
				Matcher m = pattern.matcher(e);
				String res = m.replaceAll(replacement);
				result.add(res);
			}
		}
	}

	/**
	 * Pattern.split drops trailing empty strings, so "a,b,," split on "," gives "a" and "b". A
	 * value that is not a string fails the cast and yields an empty collection.
	 */
	static class FunSplit2 extends BuiltInFunction {
		FunSplit2(){
			super("split", 2, T.ELEMENT_WISE);
		}
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			String ptrn = getStringArg(1);
			if(ptrn == null)
				return null;
			String flg = getStringArg(2);
			if(flg == null)
				flg = "";
			int flags = StringFuncs.getFlags(flg);
			Pattern pattern = Pattern.compile(ptrn, flags);
			Object e = getCurrentValue();
			try {
				addString(result, pattern, (String) e);
			} catch (Exception ee){/* ignore */}
			return result;
		}

		static void addString(OntCollection result, Pattern pattern, String e){
			String[] splitted = pattern.split(e);
			result.addAll(Arrays.asList(splitted));
		}
	}

	/**
	 * Reads the current string as hex, converts it to bytes and re-encodes the bytes as base64,
	 * through BinaryHelper.
	 */
	static class BinHexBase640 extends BuiltInFunction {
		BinHexBase640(){
			super("binHexBase64", 0, T.ELEMENT_WISE);
		}
		public Object call(LocalContext lc) {
			String hex = getCurrentString();
			return BinaryHelper.toBase64(BinaryHelper.fromHex(hex));
		}
	}

	/**
	 * The reverse conversion: reads base64 text and produces hex.
	 */
	static class FunBinBase64Hex0 extends BuiltInFunction {
		FunBinBase64Hex0(){
			super("binBase64Hex", 0, T.ELEMENT_WISE);
		}
		public Object call(LocalContext lc) {
			String bin = getCurrentString();
			return BinaryHelper.toHex(BinaryHelper.fromBase64(bin));
		}
	}

	/**
	 * Resolved arguments shared by the bin and txt functions: property id, object id, target
	 * index, file name, and how many string values the property currently holds.
	 */
	static class Values {
		int pid, oid, idx, length;
		String filename;

		Values(final int p, final int o, final int i, final String f, final int l){
			pid = p;
			oid = o;
			idx = i;
			filename = f;
			length = l;
		}
	}

	/**
	 * The object comes from the context, the property from argument 1, the index from argument 2
	 * and the file name from argument 3. A negative index counts from the end as length + idx + 1.
	 * With 3 values present, -1 gives 3 (one past the last) and -2 gives 2.
	 */
	@Deprecated
	static Values getDmapArgs(final BuiltInFunction bf, final LocalContext konto){
		int oid = bf.objectM();
		int propId = bf.entityM(1);
		int idx = bf.getIntegerArg(2);
		BoxWorker worker = konto.getWorker();
		worker.entity(propId);
		String[] oc = worker.strings(oid, propId);
		int length = oc.length;
		if(idx < 0)
			idx = length + idx + 1;
		String filename = bf.getStringArg(3);
		return new Values(propId, oid, idx, filename, length);
	}


	/**
	 * Replaces the value at idx when idx is inside the existing range, and otherwise only adds.
	 * The source may be a file or a URL through getProtocolStream. IO errors report the file name,
	 * and other runtime errors are rethrown with a prefix.
	 */
	static class FunBinSet3 extends BuiltInFunction {
		FunBinSet3(){
			super("binSet", 3, T.ELEMENT_WISE);
		}
		public Object call(LocalContext konto) {
			Values vs = getDmapArgs(this, konto);
			BoxWorker worker = konto.getWorker();
			try {
				InputStream is = Helper.getProtocolStream(vs.filename);
				if(vs.idx >=0 && vs.idx < vs.length)
					worker.write().removeValue(vs.oid, vs.pid, vs.idx);
				worker.write().addBinary(vs.oid, vs.pid, vs.idx, is);
			} catch (IOException e) {
				throw new RuntimeException("Failed to access file/url '" + vs.filename + "': " + e.getMessage());
			} catch (RuntimeException e) {
				throw new RuntimeException("TelneRio reports: " + e.getMessage());
			}
			return true;
		}
	}

	/**
	 * Adds the binary at the computed index without removing an existing value first.
	 */
	static class FunBinAdd3 extends BuiltInFunction {
		FunBinAdd3(){
			super("binAdd", 3, T.ELEMENT_WISE);
		}
		public Object call(LocalContext konto) {
			Values vs = getDmapArgs(this, konto);
			BoxWorker worker = konto.getWorker();
			try {
				InputStream is = Helper.getProtocolStream(vs.filename);
				worker.write().addBinary(vs.oid, vs.pid, vs.idx, is);
			} catch (IOException e) {
				throw new RuntimeException("Failed to access file/url '" + vs.filename + "': " + e.getMessage());
			} catch (RuntimeException e) {
				throw new RuntimeException("TelneRio reports: " + e.getMessage());
			}
			return true;
		}
	}

	/**
	 * FileOutputStream creates the file or truncates an existing one before the stored binary is
	 * written into it.
	 */
	static class FunBinExport3 extends BuiltInFunction {
		FunBinExport3(){
			super("binExport", 3, T.ELEMENT_WISE);
		}
		public Object call(LocalContext konto) {
			Values vs = getDmapArgs(this, konto);
			BoxWorker worker = konto.getWorker();
			try {
				OutputStream os = new FileOutputStream(vs.filename);
				worker.binaries(vs.oid, vs.pid, vs.idx, os);
			} catch (IOException e) {
				throw new RuntimeException("Failed to access file/url '" + vs.filename + "': " + e.getMessage());
			} catch (RuntimeException e) {
				throw new RuntimeException("TelneRio reports: " + e.getMessage());
			}
			return true;
		}
	}

	/**
	 * Reads the file as UTF-8 text, with the same replace-or-add rule as binSet. Runtime errors
	 * are not rewrapped here, unlike in the bin functions.
	 */
	static class FunTxtSet3 extends BuiltInFunction {
		FunTxtSet3(){
			super("txtSet", 3, T.ELEMENT_WISE);
		}
		public Object call(LocalContext konto) {
			Values vs = getDmapArgs(this, konto);
			BoxWorker worker = konto.getWorker();
			try {
				InputStream is = Helper.getProtocolStream(vs.filename);
				Reader reader = new InputStreamReader(is, "utf-8");
				if(vs.idx >=0 && vs.idx < vs.length)
					worker.write().removeValue(vs.oid, vs.pid, vs.idx);
				worker.write().addString(vs.oid, vs.pid, vs.idx, reader);
			} catch (IOException e) {
				throw new RuntimeException("Failed to access file/url '"+vs.filename+"': "+e.getMessage()+"in txt-set/3");
			}
			return true;
		}
	}

	/**
	 * Adds the UTF-8 text without removing a value.
	 */
	static class FunTxtAdd3 extends BuiltInFunction {
		FunTxtAdd3(){
			super("txtAdd", 3, T.ELEMENT_WISE);
		}
		public Object call(LocalContext konto) {
			Values vs = getDmapArgs(this, konto);
			BoxWorker worker = konto.getWorker();
			try {
				InputStream is = Helper.getProtocolStream(vs.filename);
				Reader reader = new InputStreamReader(is, "utf-8");
				worker.write().addString(vs.oid, vs.pid, vs.idx, reader);
			} catch (IOException e) {
				throw new RuntimeException("Failed to access file/url '" + vs.filename + "': " + e.getMessage());
			}
			return true;
		}
	}

	/**
	 * The charset name comes from argument 4. An unknown name raises UnsupportedEncodingException,
	 * which is an IOException and is reported with the file-access message.
	 */
	static class FunTxtSet4 extends BuiltInFunction {
		FunTxtSet4(){
			super("txtSet", 4, T.ELEMENT_WISE);
		}
		public Object call(LocalContext konto) {
			Values vs = getDmapArgs(this, konto);
			BoxWorker worker = konto.getWorker();
			String inc = getStringArg(4);
			try {
				InputStream is = Helper.getProtocolStream(vs.filename);
				Reader reader = new InputStreamReader(is, inc);
				if(vs.idx >=0 && vs.idx < vs.length)
					worker.write().removeValue(vs.oid, vs.pid, vs.idx);
				worker.write().addString(vs.oid, vs.pid, vs.idx, reader);
			} catch (IOException e) {
				throw new RuntimeException("Failed to access file/url '" + vs.filename + "': " + e.getMessage());
			}
			return true;
		}
	}

	/**
	 * Adds text decoded with the charset named in argument 4.
	 */
	static class FunTxtAdd4 extends BuiltInFunction {
		FunTxtAdd4(){
			super("txtAdd", 4, T.ELEMENT_WISE);
		}
		public Object call(LocalContext konto) {
			Values vs = getDmapArgs(this, konto);
			BoxWorker worker = konto.getWorker();
			String inc = getStringArg(4);
			try {
				InputStream is = Helper.getProtocolStream(vs.filename);
				Reader reader = new InputStreamReader(is, inc);
				worker.write().addString(vs.oid, vs.pid, vs.idx, reader);
			} catch (IOException e) {
				throw new RuntimeException("Failed to access file/url '" + vs.filename + "': " + e.getMessage());
			}
			return true;
		}
	}

	/**
	 * Writes the stored string at idx to the file as UTF-8.
	 */
	static class FunTxtExport3 extends BuiltInFunction {
		FunTxtExport3(){
			super("txtExport", 3, T.ELEMENT_WISE);
		}
		public Object call(LocalContext konto) {
			Values vs = getDmapArgs(this, konto);
			BoxWorker worker = konto.getWorker();
			try {
				OutputStream os = new FileOutputStream(vs.filename);
				Writer wr = new OutputStreamWriter(os, "utf-8");
				worker.string(vs.oid, vs.pid, vs.idx, wr);
			} catch (IOException e) {
				throw new RuntimeException("Failed to access file/url '" + vs.filename + "': " + e.getMessage());
			}
			return true;
		}
	}

	/**
	 * Writes the stored string using the charset named in argument 4.
	 */
	static class FunTxtExport4 extends BuiltInFunction {
		FunTxtExport4(){
			super("txtExport", 4, T.ELEMENT_WISE);
		}
		public Object call(LocalContext konto) {
			Values vs = getDmapArgs(this, konto);
			BoxWorker worker = konto.getWorker();
			String inc = getStringArg(4);
			try {
				OutputStream os = new FileOutputStream(vs.filename);
				Writer wr = new OutputStreamWriter(os, inc);
				worker.string(vs.oid, vs.pid, vs.idx, wr);
			} catch (IOException e) {
				throw new RuntimeException("File/url '" + vs.filename + "': " + e.getMessage());
			}
			return true;
		}
	}


	/**
	 * With a string argument, parses it as a parametrized string and evaluates it against the
	 * current value. With a closure argument, runs the closure's body, which must take no declared
	 * parameters. A null or false result gives an empty collection.
	 */
	static class FunEval1 extends BuiltInFunction {
		FunEval1(){
			super("eval", 1, T.ELEMENT_WISE);
		}
		public Object call(LocalContext lc) {
			Object quoted = getSingleArg(1);
			if(quoted instanceof String){
				CharStream in = CharStream.createCharStream();
				in.rewindStringNoEat((String) quoted);
				// The parser reads from the context's input stack, so the string stream is pushed
				// for the parse and popped in finally, even when parsing throws.
				lc.pushIn0(in);
				Token query;
				try {
					query = parseParamString(lc, in, null);
				} finally {
					lc.popIn1();
				}
				return lc.getInterp().eval(getCurrentValue(), query, getIndex(), getPrevious());
			} else if(quoted instanceof Token){
				Token closure = (Token) quoted;
				if(closure.getType() != TokenType.CLOSURE)
					throw new RuntimeException("No anonymous function found at the 1st argument");
				Token fun = closure.getSub(0);
				Object[] rargs1 = (Object[]) closure.getObj();
				// Slot 0 of the closure's captured argument array is overwritten in place with the
				// current value before the body runs.
				rargs1[0] = getCurrentValue();
				Interp interp;
				VarTable vars;
				Token body;

				if(fun.getType() == TokenType.ANONYM_FUN || fun.getType() == TokenType.SWITCH) {
					body = fun;
				} else if(fun.getType() == TokenType.DECLARE_INSTR) {
					int arity = fun.getSub(0).getSeq().size();
					if(arity > 0)
						throw new RuntimeException("Actual parameters of the anonymous function are not defined in eval/1. Use eval/2");
					body = fun.getSub(1);
				} else {
					throw new RuntimeException("The 1st argument is invalid in eval/1");
				}

				interp = lc.getInterp();
				vars = lc.getVars();
				//noinspection unchecked
				vars.pushEnv(rargs1, (HashMap<String, Integer>) fun.getObj());

				Object o;
				try {
					o = interp.applyOperators(getCurrentValue(), body.getSeq(), getContext(), getIndex(), getPrevious());
				} catch (ReturnException e){
					o = e.getResult();
				} catch (BreakException e){
					throw new BreakException(e.getResult());
				} catch (RuntimeException e){
					throw new RuntimeException(e.getMessage() + " in anonymous function");
				} finally {
					vars.popEnv();
				}

				OntCollection res = OntCC.newCol();
				if(!(o == null || o.equals(false))){
					res.addAllTyped(o);
				}
				return res;
			}
			throw new RuntimeException("The 1st value of the eval/1 (the expression before '!') must be a parametrized string or a quoted expression");
		}
	}

	public static String EVAL_FUN = "eval";

	/**
	 * Dispatches on the type of the first argument. A string is parsed with argument 2 naming an
	 * escape function. A function id or a closure is applied to the arguments given in argument 2.
	 */
	static class FunEval2 extends BuiltInFunction {
		FunEval2(){
			super("eval", 2, T.ELEMENT_WISE);
		}
		public Object call(LocalContext lc) {
			Object exp = getSingleArg(1);
			if(exp instanceof String){
				// strings eval
				String quoted = getStringArg(1);
				String esc = getStringArg(2);
				CharStream in = CharStream.createCharStream();
				in.rewindString(quoted);
				lc.pushIn0(in);
				Token query;
				try {
					query = StringFuncs.parseParamString(lc, in, esc);
				} finally {
					lc.popIn1();
				}
				return lc.getInterp().eval(getCurrentValue(), query, getIndex(), getPrevious());
			} else if(exp instanceof FunctionId){
				// functions eval
				VarTable vars = lc.getVars();
				int fid = ((FunctionId) exp).id();
				FunctionTable functions = lc.getHandler().getFunctions();
				FunctionDef fd = functions.getDefinition(fid);
				int ar = fd.getArity();
				// A plain value is accepted as a collection of arguments: false means none, and a
				// single value means one argument. A closure is instead unwrapped down to a set
				// expression, and each element is evaluated as one argument.
				Object args = getArg(2);
				Object[] rargs;
				if(!(args instanceof Token)){
					OntCollection oc = (args instanceof OntCollection ? (OntCollection) args : 
						(Interp.isFalse(args) ? OntCC.newCol() : OntCC.singleton(args)));
					int parity = oc.size();
					// Slot 0 holds the current value and slots 1 to ar hold the arguments, so the
					// frame has ar + 1 entries.
					rargs = new Object[parity + 1];
					if(ar != parity)
						throw new RuntimeException("The ar of the anonymous function does not correspond to the number of actual parameters !(..)");
					rargs[0] = getCurrentValue();
					for (int i=1; i<=parity; i++) {
						rargs[i] = oc.get(i-1);
					}
				} else if(args instanceof Token){
					Token arts = (Token) args;
					if(arts.getType() != TokenType.CLOSURE)
						throw new RuntimeException("The closure not found in the 2nd argument in eval/2");
					Object[] argsargs1 = (Object[]) arts.getObj();
					argsargs1[0] = getCurrentValue();
					//noinspection unchecked
					HashMap<String, Integer> varsinargs = (HashMap<String, Integer>) arts.getSub(0).getInfo();
					int llvars = arts.getSub(0).getNumber();
					// Descends through wrappers that have exactly one child until it reaches the
					// set expression. A wrapper with any other number of children throws.
					while(arts.getType() != TokenType.SET_EXP){
						if(arts.getSeq().size() != 1)
							throw new RuntimeException("Something wrong with the 2nd argument of eval/2");
						arts = arts.getSub(0);
					}
					int parity = arts.getSeq().size();
					if(ar != parity)
						throw new RuntimeException("The ar of the anonymous function does not correspond to the number of actual parameters !(..)");
					rargs = new Object[ar + 1];
					rargs[0] = getCurrentValue();
					// The argument closure's environment is pushed so that the argument
					// expressions can see the variables it captured.
					vars.pushEnv(argsargs1, varsinargs);
					for (int i = 1; i <= parity; i++) {
						rargs[i] = lc.getInterp().eval(getCurrentValue(), arts.getSub(i - 1), getIndex(), getPrevious());
					}
					vars.popEnv();
				} else {
					throw new RuntimeException("The 2nd argument of eval/2 must contain the arguments applied to the function entity " + exp);
				}
				// select chooses the definition to run from the resolved arguments. A built-in
				// receives the arguments, current value, index and previous value as fields before
				// call runs.
				Object def = fd.select(lc, rargs);
				Object ooo = getCurrentValue();
				OntCollection res = OntCC.newCol();
				if(def instanceof LibrettoFunction){
					LibrettoFunction func = (LibrettoFunction) def;
					((LibrettoFunction) def).setArguments(rargs);
					((LibrettoFunction) def).setCurrentValue(ooo);
					((LibrettoFunction) def).setIndex(getIndex());
					((LibrettoFunction) def).setPrevious(getPrevious());
					Object curresult;
					try {
						curresult = func.call(lc);
					} catch (LabelException e){
						throw new LabelException(e.getKey());
					} catch (BreakException e){
						throw new BreakException(e.getResult());
					} catch (Exception e){
						throw new RuntimeException(e.getMessage() + " in builtin function " + functions.getName(fid));
					}
					res.addAllTyped(curresult);
				} else {
					// For a user-defined function, when the local count plus yieldshift exceeds
					// the arity, a larger frame is allocated. For example, ar 2, 4 locals and not
					// collection-wise gives length 5, with the 3 arguments in slots 0 to 2. A
					// collection-wise function shifts everything up by one, leaving slot 0 empty.
					Interp interp = lc.getInterp();
					Token deffun = (Token) def;
					Sequence defSeq = deffun.getSeq();
					Token term = defSeq.get(defSeq.size() - 1);
					int nnvars = deffun.getNumber();
					int yieldshift = 0;
					Object[] rargs1;
					if(fd.isCollectionWise())
						yieldshift = 1;
					if (nnvars + yieldshift > ar) {
						rargs1 = new Object[nnvars + 1 + yieldshift];
						for (int i = yieldshift; i < rargs.length + yieldshift; i++){
							rargs1[i] = rargs[i-yieldshift];
						}
					} else {
						rargs1 = rargs;
					}
					//noinspection unchecked
					vars.pushEnv(rargs1, (HashMap<String, Integer>) deffun.getObj());
					// A collection-wise function collects its output in the interpreter's yield.
					// The yield is reset before the body runs and becomes the result afterward,
					// and a returned value is appended to it first.
					if(fd.isCollectionWise())
						interp.resetYield();
					try {
						ooo = lc.getInterp().applyOperators(ooo, defSeq.get(1).getSeq(), ooo, getIndex(), getPrevious());
					} catch (ReturnException e) {
						ooo = e.getResult();
						if(fd.isCollectionWise())
							interp.getYield().addAllTyped(ooo);
					} catch (ThroughException e){
						throw new ThroughException(e.getMessage());
					} catch (RuntimeException e){
						throw new ThroughException(e.getMessage() + " in user-defined function " + functions.getName(fid));
					}
					if(fd.isCollectionWise())
						ooo = interp.getYield();
					if(!(ooo == null || ooo.equals(false)))
						res.addAllTyped(ooo);
					vars.popEnv();
				}
				return res;
			} else if(exp instanceof Token){
				Token closure = (Token) exp;
				if(closure.getType() != TokenType.CLOSURE)
					throw new RuntimeException("No anonymous function found at the 1st argument");
				VarTable vars = lc.getVars();
				Token fun = closure.getSub(0);
				int ar = fun.getSub(0).getSeq().size();
				Object[] rargs1 = (Object[]) closure.getObj();

				Object args = getArg(2);
				if(args instanceof Token){
					Token arts = (Token) args;
					if(arts.getType() != TokenType.CLOSURE)
						throw new RuntimeException("The closure not found in the 2nd argument in eval/2");
					Object[] argsargs1 = (Object[]) arts.getObj();
					argsargs1[0] = getCurrentValue();
					//noinspection unchecked
					HashMap<String, Integer> varsinargs = (HashMap<String, Integer>) arts.getSub(0).getInfo();
					int llvars = arts.getSub(0).getNumber();
					while(arts.getType() != TokenType.SET_EXP){
						if(arts.getSeq().size() != 1)
							throw new RuntimeException("Something wrong with the 2nd argument of eval/2");
						arts = arts.getSub(0);
					}
					int parity = arts.getSeq().size();
					if(ar != parity)
						throw new RuntimeException("The ar of the anonymous function does not correspond to the number of actual parameters !(..)");
					// The argument closure's own environment is active only while its argument
					// expressions are evaluated.
					vars.pushEnv(argsargs1, varsinargs);
					rargs1[0] = getCurrentValue();
					for (int i = 1; i <= parity; i++) {
						rargs1[i] = lc.getInterp().eval(getCurrentValue(), arts.getSub(i - 1), getIndex(), getPrevious());
					}
					vars.popEnv();
				} else {
					OntCollection oc = (args instanceof OntCollection ? (OntCollection) args : 
						(Interp.isFalse(args) ? OntCC.newCol() : OntCC.singleton(args)));
					int parity = oc.size();
					if(ar != parity)
						throw new RuntimeException("The ar of the anonymous function does not correspond to the number of actual parameters !(..)");
					rargs1[0] = getCurrentValue();
					for (int i = 1; i <= parity; i++) {
						rargs1[i] = oc.get(i-1);
					}
				}
				
				Token body = fun.getSub(1);
				Interp interp = lc.getInterp();
				//noinspection unchecked
				vars.pushEnv(rargs1, (HashMap<String, Integer>) fun.getObj());

				Object o;
				try {
					o = interp.applyOperators(getCurrentValue(), body.getSeq(), getContext(), getIndex(), getPrevious());
				} catch (ReturnException e){
					o = e.getResult();
				} catch (BreakException e){
					throw new BreakException(e.getResult());
				}

				OntCollection res = OntCC.newCol();
				if(!(o == null || o.equals(false))){
					res.addAllTyped(o);
				}
				// The function frame is popped only after the result collection is built, and only
				// on the normal path.
				vars.popEnv();
				return res;
			}
			throw new RuntimeException("Invalid argument "+Helper.shortenString(exp));
		}
	}

	/**
	 * Splits the input into plain text segments and embedded {expression} terms. The only escapes
	 * allowed are \\, \{ and \}, and any other escape throws. For example, "Hi {name}!" gives the
	 * text "Hi ", a term for name, and the text "!". With an escape function esc, the term becomes
	 * esc(name). Empty input returns null.
	 */
	static Token parseParamString(final LocalContext lc, final CharStream in, final String escfun){
		StringBuilder sb = new StringBuilder();
		Parser p = lc.getParser();
		Token segment;
		Map<String, Integer> varnums = lc.getVars().getVarnums();
		
		Token stringchain = new Token(TokenType.STRING_SEGMENT, 0, in);
		Sequence seq = stringchain.getSeq();
		if(in.isEndOfStream()){
			in.nextChk();
			return null;
		}
		while(true){
			if(in.ch == '\\'){
				in.nextChk();
				if(in.ch == '\\' || in.ch == '{' || in.ch == '}'){
					sb.append(in.ch);
					in.next();
				} else {
					throw new RuntimeException("Undefined escaping sequence '\\" + in.ch + "' in the parametrized string");
				}
				continue;
			}
			// A brace closes the current text segment, which is added even when empty, and the
			// parser takes over to read one path term into the sequence. After that, the text the
			// stream reports as eaten is appended to the buffer.
			if(in.ch == '{'){
				segment = new Token(TokenType.BASIC_TYPE, 0, sb.toString(), null);
				seq.addToken(segment);
				sb.setLength(0);
				in.nextValidChk();
				p.next();
				Token tok = p.getPathTerm(seq);
				// The variable-number map is present only while function variables are in scope,
				// and then the term's variables are checked against it.
				if(varnums != null)
					lc.getParser().funVarsChk(tok, varnums);
				sb.append(in.getEaten());
				continue;
			}
			if(in.isEndOfStream()){
				segment = new Token(TokenType.BASIC_TYPE, 0, sb.toString(), null);
				seq.addToken(segment);
				// The escape function must exist with arity 1. Each term segment is replaced in
				// place by a call to that function that takes a copy of the term as its argument.
				if (escfun != null) {
					String[] qname = Helper.getQName(escfun);
					String prefix = qname[0];
					String name = qname[1];
					Token fun = new Token(TokenType.FUN_CALL, prefix, name, null);
					FunctionTable functions = p.getFunctions();
					int numb = functions.checkFunction(lc.getFullName(fun), 1);
					if (numb == -1)
						throw new RuntimeException("Escaping function " + (prefix == null ? name : prefix + ":" + name) + " not found in");
					fun.setValue(numb);
					for (Token s : seq) {
						if (s.getType() == TokenType.TERM_EXP) {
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

	/**
	 * Form-style encoding with URLEncoder: a space becomes '+' and other reserved bytes are
	 * percent-encoded in UTF-8. For example, "a b&c" gives "a+b%26c".
	 */
	static class EncodeURL0 extends BuiltInFunction {
		EncodeURL0(){
			super("encodeURL", 0, T.ELEMENT_WISE);
		}
		public Object call(LocalContext lc) {
			try {
				return URLEncoder.encode(getCurrentString(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support, so this catch is required
				// by the signature but should not be reached.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Static form that encodes its argument instead of the current value.
	 */
	static class EncodeURL1 extends BuiltInFunction {
		EncodeURL1(){
			super("encodeURL", 1, T.STATIC);
		}
		public Object call(LocalContext lc) {
			try {
				return URLEncoder.encode(getStringArg(1), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}

	}


	/**
	 * Reverses the form encoding, turning '+' back into a space and decoding percent escapes as
	 * UTF-8.
	 */
	static class DecodeURL0 extends BuiltInFunction {
		DecodeURL0(){
			super("decodeURL", 0, T.ELEMENT_WISE);
		}
		public Object call(LocalContext lc) {
			try {
				return URLDecoder.decode(stringM(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Static form that decodes its argument instead of the current value.
	 */
	static class DecodeURL1 extends BuiltInFunction {
		DecodeURL1(){
			super("decodeURL", 1, T.STATIC);
		}
		public Object call(LocalContext lc) {
			try {
				return URLDecoder.decode(stringM(1), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}

	}

}
