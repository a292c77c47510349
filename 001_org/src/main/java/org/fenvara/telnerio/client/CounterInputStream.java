/*
 * Wraps a stream and counts bytes as they are actually returned; end of stream and zero-byte reads
 * add nothing.
 */
package org.fenvara.telnerio.client;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read through it, as they come from the wrapped stream.
 */
public class CounterInputStream extends FilterInputStream {

    private int loaded;

    public CounterInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0)
            loaded++;
        return b;
    }

    /**
     * FilterInputStream.read(byte[]) calls this method, so whole-array reads are counted here,
     * once.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0)
            loaded += n;
        return n;
    }

    public int getLoaded() {
        return loaded;
    }
}
