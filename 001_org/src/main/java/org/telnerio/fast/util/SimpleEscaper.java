/*
 * Writes and reads records of one line each: a name followed by space-separated fields, each
 * escaped so it can hold any character. writeLine emits a line and parseLine reads one back a
 * character at a time. Both rely on the tables filled in the static block, where each escaped
 * character becomes '^' plus two lowercase hex digits.
 */
package org.telnerio.fast.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class SimpleEscaper {
	private static final char SEPARATOR = 32; // space
	private static final char NULL = 63; // ?
	private static final char EMPTY = 31; // ^_
	private static final Map<Character, String> toEscape = new HashMap<>();
	private static final Map<Integer, Character> fromEscape = new HashMap<>();
	private static final Logger logger = Logger.getLogger(SimpleEscaper.class.getName());
	
	static {
		// here we escape control symbols (<= 32)
		// first 32 (e.g. 'CR', 'LF')
		// plus separator (32)
		// plus '?' to be able to distinguish 'null' string (embedded/single char '?' arg) and real 'null' value (single '?')
		// and finally "^" itself
		for (short c = 0; c <= 32; c++) {
			add((char) c, code(c));
		}
		add(SEPARATOR, code((short)SEPARATOR));
		add(NULL, code((short)NULL));
		add('^', code((short)94));
	}
	
	private static void add(char ch, String t) {
		toEscape.put(ch, '^' + t);
		// The decoding key packs the two hex characters into one int, so '\n', written "^0a", is
		// looked up as ('0' << 16) + 'a'.
		fromEscape.put((t.charAt(0) << 16) + t.charAt(1), ch);
	}
	
	private static String code(short c) {
		String s = Integer.toHexString(c&0xFF);
		if (s.length() == 1) {
			s = '0' + s;
		}
		return s;
	}
	
	/**
	 * The name is written unescaped, so it must hold no space, line break, '?', '^' or char 31, or
	 * parseLine will split or misread it. Content '?' and char 31 are always escaped, so a raw '?'
	 * field marks null and a raw char 31 marks an empty string.
	 */
	public static void writeLine(Writer writer, String name, String[] data) throws IOException {
		writer.write(name);
		for (String s: data) {
			writer.write(SEPARATOR);
			if (s == null) {
				writer.write(NULL);
			} else if (s.isEmpty()) {
				writer.write(EMPTY);
			} else {	
				for (char ch: s.toCharArray()) {
					String sym = toEscape.get(ch);
					if (sym != null) {
						writer.write(sym);
					} else {
						writer.write(ch);
					}
				}
			}
		}
		writer.write('\n');
	}
	
	public static final class ParsedLine {
		public final String name;
		public final String[] data;
		public ParsedLine(String name, String[] data) {
			this.name = name;
			this.data = data;
		}
	}
	
	/**
	 * Tokens go into a five-slot array, so a line holds at most the name plus four fields. Returns
	 * null at end of input, and a last line with no line break is logged and dropped. For example,
	 * name "set" with data {null, "", "a b"} is written as "set", space, "?", space, char 31,
	 * space, "a^20b" and '\n', and parses back to the same name and data.
	 */
	public static ParsedLine parseLine(Reader reader) throws IOException {
		String[] acc = new String[5];
		StringBuilder sb = new StringBuilder(200);
		int accPos = 0;
		while (true) {
			int i = reader.read();
			if (i == -1) {
				if (sb.length() != 0)
					acc[accPos++] = sb.toString();
				if (accPos != 0) {
					StringBuilder sb1 = new StringBuilder();
					for(int s = 0; s < accPos; s++) {
						sb1.append(acc[s]).append(" | ");
					}
					logger.warning("Skipped last line: " + sb1);
				}
				return null;
			}
			char ch = (char)i;
			
			switch (ch) {
				case NULL:
					acc[accPos++] = null;
					sb.setLength(0);
					break;
				case EMPTY:
					acc[accPos++] = "";
					sb.setLength(0);
					break;
				case SEPARATOR:
					// multiple separators treated as single
					if (sb.length() != 0) {
						acc[accPos++] = sb.toString();
						sb.setLength(0);
					}
					break;
				// '\r' also ends a line, so a CRLF ending yields the record and then an empty line
				// that is skipped.
				case '\n':
				case '\r':
					// skip empty lines
					if (accPos != 0 || sb.length() != 0) { // not empty
						if (sb.length() != 0)
							acc[accPos++] = sb.toString();
						if (accPos == 0) {
							return null;
						}
						
						int dataLen = accPos - 1;
						String[] data = new String[dataLen];
						System.arraycopy(acc, 1, data, 0, dataLen);
						return new ParsedLine(acc[0], data);
					}
					break;
				case '^':
					char ch1 = (char)reader.read();
					char ch2 = (char)reader.read();
					sb.append(fromEscape.get((ch1 << 16) + ch2));
					break;
				default:
					sb.append(ch);
			}
		}
	}
	
}
