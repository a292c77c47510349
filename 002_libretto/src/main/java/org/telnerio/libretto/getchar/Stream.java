package org.telnerio.libretto.getchar;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;

class Stream
{
	/**
	 * Always true, because the constructor ignores its echo argument.
	 */
	private final boolean  echo;				// echo to console input chars
	private final StringBuilder collectbuffer = new StringBuilder();	// buffer, collecting input chars for diagnostics
	private StringBuilder extbuffer = null;
	char ch;
	Reader reader;
	public int lineNum, posNum;	// coordinates of the current position in the file
	public int  filePos;		// the current serial position in the file (not counting BOM)
	String filename;			// name of the current reading file

	/**
	 * Constructor. Echo mode is always switched on.
	 * @param input Input reader.
	 * @param eo Echo mode (ignored).
	 */
	public Stream(Reader input, boolean eo) {
		reader = input;
		lineNum = 1;
		posNum = 0;
		filePos = 0;
		echo=true;
	}

	/**
	 * Reset new reading input file.
	 * @param input New reader.
	 * @param file Name of the new reading file.
	 */
	public void setNewReader(Reader input, String file) {
		reader = input;
		lineNum = 1;
		posNum = 0;
		filePos = 0;
		filename = file;
	}

	/**
	 * Close the current reader.
	 */
	public void close() throws Exception {
		reader.close();
	}

	/**
	 * Get next char, skipping BOM chars.
	 * @return The new char.
	 */
	public char next() {
		try {
			char cha;
			// A BOM may appear anywhere in the input and is dropped without being counted, so
			// filePos, posNum and the buffers never see it.
			do {cha = (char) reader.read();} while (cha == 0xFEFF); // skip BOM
			filePos ++;
			// The line counter moves on '\n' only, and the column restarts at 0.
			if (cha == '\n') {lineNum ++; posNum = 0;}
			else posNum ++;
			collectbuffer.append(cha);	// write char into the collect buffer
			// The external buffer mirrors every char only while it is set.
			if (extbuffer != null) extbuffer.append(cha);
			this.ch = cha;
			return cha;
		}
		catch(IOException e) {
			// On a read error the counters, buffers and ch are left unchanged.
			return 0; 
		}
	}

	/**
	 * Clear collectbuffer before reading a next group of chars and append the current char (last read) to it. 
	 */
	void setCollectBuffer() {
		collectbuffer.setLength(0);
		// The char already read is kept because it is the first char of the group now being
		// collected.
		collectbuffer.append(ch);
	}

	/**
	 * Get the content of collectbuffer as a string.
	 * @return Output string.
	 */
	String getCollectBuffer() {return collectbuffer.toString(); }

	/**
	 * Go to a new line and add spaces according to the new level.
	 * @param out Print stream.
	 * @param level The new level of nesting.
	 */
	static void depth(PrintWriter out, int level) {
		out.println();
		// Two spaces for each level. A level of zero or less gives only the line break.
		for (int i=0; i < level; i++) out.print("  ");
	}

	public void setExtbuffer(StringBuilder sb) {
		extbuffer = sb;
	}
}
