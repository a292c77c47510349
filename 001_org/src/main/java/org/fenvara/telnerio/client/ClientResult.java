/*
 * Holds one query reply. It keeps the values read from the server map: the echoed query, error
 * text, result rows, prefix-to-namespace mapping and server raw time. It adds client-side facts:
 * bytes read and whether the reply was gzip-decoded. Any server-side value is null when the reply
 * map lacks that key.
 */
package org.fenvara.telnerio.client;

import java.util.Collection;
import java.util.Map;

public class ClientResult {

    private final String query;
    private final String error;
    private final Collection<Collection<String>> result;
    private final Map<String, String> mapping;
    /**
     * rawtime is a boxed Long so its absence is null. ColoredScreen prints it only when present.
     */
    private final Long rawtime;
    /**
     * readBytes is counted before decompression, so it is the transfer size.
     */
    private final int readBytes;
    private final boolean gzip;

    public ClientResult(String query, String error, Collection<Collection<String>> result, Map<String, String> mapping, Long rawtime, int readBytes, boolean gzip) {
        this.query = query;
        this.error = error;
        this.result = result;
        this.mapping = mapping;
        this.rawtime = rawtime;
        this.readBytes = readBytes;
        this.gzip = gzip;
    }

    public String getQuery() {
        return query;
    }

    public Long getRawTime() {
        return rawtime;
    }

    public String getError() {
        return error;
    }

    public Collection<Collection<String>> getResult() {
        return result;
    }

    public Map<String, String> getMapping() {
        return mapping;
    }

    public int getReadBytes() {
        return readBytes;
    }

    public boolean isGZip() {
        return gzip;
    }
}
