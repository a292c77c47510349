/*
 * Keeps the namespaces of one parse session: nsTable gives each URI a dense number that is also
 * its index in namespaces, while pu and up map prefixes and URIs to each other. The constructor
 * registers the null namespace (empty URI and prefix) first, so with a new NameTable it gets
 * number 0. createNS(u) registers a URI without a prefix, declareNS rejects a reused prefix or URI
 * before registering, and lookups run from prefix to URI to number to Namespace.
 */
package org.telnerio.libretto.getchar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Represents the collection of namespace-related variables.
 * <br>
 *
 */
public class NSContext {
    
    protected final ArrayList<Namespace> namespaces;
    /**
     * Numbers namespace URIs; kept apart from names, which holds other names and serves only
     * getNameByNum.
     */
    protected final NameTable nsTable;
    public final NameTable names;
    protected final Map<String, String> pu; // Maps prefix to URI.
    protected final Map<String, String> up; // Maps URI to prefix.
    /**
     * Registered first in the constructor, before any other createNS call.
     */
    private final Namespace nullNS;
    
    
    protected NSContext(NameTable ns) {
        // Collection of variables
        namespaces = new ArrayList<Namespace>();
        
        // Table
        nsTable = new NameTable();
        
        // Lookup maps
        pu = new HashMap<String, String>(); // Maps prefix to URI.
        up = new HashMap<String, String>(); // Maps URI to prefix.
        nullNS = createNS("", "");
        Namespace defaultNS = nullNS;
        
        // Point to names
        names = ns;
    }
    
    /**
     * namespaces.add(number, ns) works because putName hands out numbers in sequence, equal to the
     * current list size. For a URI already present, its Namespace takes the new prefix and both
     * maps get the new pair.
     */
    protected Namespace createNS(String u, String p) {
        int number = nsTable.checkName(u);
        Namespace ns;
        if(number == -1) {
            number = nsTable.putName(u);
            ns = new Namespace(u, p, number, this);
            namespaces.add(number, ns);
        } else {
            // Shall not occur
            ns = getNSbyNum(number);
            ns.setPrefix(p);
        }
        pu.put(p, u);
        up.put(u, p);
        return ns;
    }
    
    /**
     * Leaves pu and up untouched, so getPrefixByURI returns null for this URI and
     * Namespace.getPrefix shows the URI in angle brackets.
     */
    public Namespace createNS(String u) {
        int number = nsTable.checkName(u);
        if (number == -1) {
            number = nsTable.putName(u);
            Namespace ns = new Namespace(u, null, number, this);
            namespaces.add(number, ns);
            return ns;
        }
        return getNSbyNum(number);
    }
    
    /**
     * The prefix is checked before the URI, so reusing prefix "ex" throws even when the URI is
     * new.
     */
    public Namespace declareNS(String u, String p) {
        int i = nsTable.checkName(u);
        if (pu.containsKey(p)) {
            throw new RuntimeException("Double declaration of NS prefix "
                    + p);
        }
        if (i != -1) {
            throw new RuntimeException(
                    "Double declaration of namespace " + u);
        }
        return createNS(u, p);
    }
    
    /**
     * Resolves in two steps, prefix to URI through pu and then URI to Namespace through nsTable;
     * either lookup failing yields null.
     */
    public Namespace getNSbyPrefix(String prefix) {
        if (prefix == null) {
            return null;
        }
        if(!pu.containsKey(prefix)) {
            return null;
        }
        // Returns the namespace with the prefix.
        String u = pu.get(prefix);
        if (u == null) {
            return null;
        }
        return getNSbyURI(u);
    }
    
    protected Namespace getNSbyNum(int n) {
        // Returns the namespace with the given number.
        if (n < 0 || n >= namespaces.size()) {
            return null;
        }
        return namespaces.get(n);
    }
    
    public Namespace getNSbyURI(String u) {
        // Returns the namespace with the given URI.
        int n = nsTable.checkName(u);
        if (n == -1) {
            return null;
        }
        return namespaces.get(n);
    }
    
    public String getPrefixByURI(String uri) throws IllegalArgumentException {
        if (uri == null) {
            return null;
        }
        if (!up.containsKey(uri)) {
            return null;
        }
        return up.get(uri);
    }
    
    String getURIByPrefix(String prefix) throws IllegalArgumentException {
        if (prefix == null) {
            return null;
        }
        if (!pu.containsKey(prefix)) {
            return null;
        }
        return pu.get(prefix);
    }
    
    /**
     * Returns at most one prefix, since up keeps one per URI; an unknown URI yields null rather
     * than an empty iterator.
     */
    public Iterator getPrefixes(String uri) throws IllegalArgumentException {
        if (uri == null) {
            throw new IllegalArgumentException();
        }
        String prefix = getPrefixByURI(uri);
        if (prefix == null) {
            return null;
        }
        ArrayList aa = new ArrayList();
        aa.add(prefix);
        return aa.iterator();
    }
    
    public Namespace getNullNS() {
        return nullNS;
    }
    
    public String getNameByNum(int n){
        return names.getName(n);
    }
    
    @SuppressWarnings({ "BooleanMethodIsAlwaysInverted" })
    public boolean isNullNSNumber(int n) {
        return n == nullNS.getNumber();
    }
}
