package org.telnerio.libretto.getchar;

import java.net.URI;

/**
 * Represents a namespace used in a parse session.<br>
 * 
 * Each postion of a Namespace object in the array contains
 * the namespace number (index). In its turn each namespace
 * has associated prefix and base URI. Also they have serial
 * numbers corresponding the ordering of creation.
 * <br>
 *
 */
public class Namespace {
    
    private final String uri; // Namespace URI
    private String prefix; // Namespace prefix
    private final int number; // Namespace number
    protected final NSContext context;
    
    public Namespace(String u, String p, int n, NSContext c) {
        uri = u;
        prefix = p;
        number = n;
        context = c;
    }
    
    public void setPrefix(String p) {
        prefix = p;
    }
    
    /**
     * Without a prefix, the URI in angle brackets stands in: URI u gives "<u>".
     */
    public String getPrefix() {
        if(prefix == null){
            return '<' + uri + '>';
        }
        return prefix;
    }
    
    public String getURI() {
        return uri;
    }
    
    public int getNumber() {
        return number;
    }
    
    public NSContext getContext() {
        return context;
    }
    
    public boolean isNullNS() {
        return uri.length() == 0 && (prefix == null || prefix.length() == 0);
    }
    
    /**
     * Requires a parsable absolute URI. Returns its raw fragment, or null when there is none;
     * "s:p#f" gives "f".
     */
    public static String checkURIname(String uri) {
        URI u;
        try {
            u = new URI(uri);
        } catch (Exception e) {
            throw new RuntimeException("Illegal URI representation");
        }
        if (!u.isAbsolute()) {
            throw new RuntimeException("URI must be absolute");
        }
        return u.getRawFragment();
    }
    
    /**
     * Returns the text before the last '#', so "a#b#c" gives "a#b". Gives null when there is no
     * '#' or it is at index 0.
     */
    public static String getMainPart(String uri) {
        int n = uri.lastIndexOf('#');
        if (n > 0) {
            return uri.substring(0, n);
        }
        return null;
    }
    
}
