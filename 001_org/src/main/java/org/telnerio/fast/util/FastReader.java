/*
 * Buffers a Reader in 10000-char blocks so that read() calls the wrapped reader only when a block
 * is used up; bulk reads throw UnsupportedOperationException.
 */
package org.telnerio.fast.util;

import java.io.IOException;
import java.io.Reader;

public class FastReader extends Reader {
	private final Reader reader;
	private final char[] buffer = new char[10000];
	private int pos = 0;
	private int read = 0;
	public FastReader(Reader reader) {
		this.reader = reader;
	}
	@Override
	public final int read() throws IOException {
		// At end of input pos and read both become -1, so a later call tries the wrapped reader
		// again.
		if (pos == read) {
			read = reader.read(buffer);
			if (read == -1) {
				return pos = read;
			}
			pos = 0;
		}
		return buffer[pos++];
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		throw new UnsupportedOperationException();
	}
	@Override
	public void close() throws IOException {
		reader.close();
	}
}
