/*
 * Orders interpreter objects by a list of path tokens. Each object is unwrapped and each path is
 * evaluated against it through the interpreter, and the first path whose values differ decides the
 * order. Evaluated values are kept per object and token in a map that lives as long as the
 * comparator, so repeated comparisons during one sort reuse them. A path that evaluates to false
 * yields a shared empty marker that sorts after any real value.
 */
package org.telnerio.libretto.collection;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.telnerio.libretto.Interp;
import org.telnerio.libretto.M;
import org.telnerio.libretto.ObjectContainer;
import org.telnerio.libretto.parser.Sequence;
import org.telnerio.libretto.parser.Token;

public class PathComparator implements Comparator {
    private final Sequence pathList;
    private final Interp interp;

    public PathComparator(Interp interp, Sequence pathList) {
        this.pathList = pathList;
        this.interp = interp;
    }


    /**
     * Key for the extraction cache. Two keys match only when both the object and the path token
     * are equal, so an object sorted by several paths gets one entry per path.
     */
    private static class ObjectToken {
        private final Object object;
        private final Token token;

        private ObjectToken(Object object, Token token) {
            this.object = object;
            this.token = token;
        }

        @Override
        public int hashCode() {
            return object.hashCode() + token.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ObjectToken)) return false;
            ObjectToken ot = (ObjectToken) obj;
            return object.equals(ot.object) && token.equals(ot.token);
        }
    }


    private final Map<ObjectToken, Comparable> cache = new HashMap<ObjectToken, Comparable>();

    /**
     * Evaluates the path on the object, passing the object again as the context argument. A false
     * result maps to the empty marker, and a collection result is reduced to its first element.
     * Any other value that is not Comparable, null included, raises ClassCastException naming its
     * class.
     */
    private Comparable extract(Object t, Token path) {
        // calculate data path
        Object o = interp.calcPredicate(t, path, M.P_COMPUTE, t, null, null);

        if (Interp.isFalse(o)) { // nothing
            return emptyCollection;
        }

        // check result type
        if (o instanceof OntCollection) {
            o = ((OntCollection) o).get(0);
        }

        if (o instanceof Comparable) {
            return (Comparable) o;
        }

        throw new ClassCastException(
                "Sorter items must be resolved into comparable " +
                        "data values (e.g. strings). Actual value class: " +
                        cl(o)
        );
    }

    private Comparable extractCache(Object t, Token path) {
        ObjectToken ot = new ObjectToken(t, path);
        Comparable ret = cache.get(ot);
        // extract never returns null, so a null lookup always means a miss and each object and
        // path pair is evaluated once.
        if (ret != null) {
            return ret;
        }
        ret = extract(t, path);
        cache.put(ot, ret);
        return ret;
    }

    // goes bottom
    private static EmptyCollection emptyCollection = new EmptyCollection();
    /**
     * compare detects this marker before calling compareTo, so compareTo is not reached from
     * there.
     */
    private static class EmptyCollection implements Comparable {
        public int compareTo(Object o) {
            throw new UnsupportedOperationException("Comparing empty collections is unsupported");
        }
    }

    public int compare( Object t1, Object t2 ) {

        t1 = ObjectContainer.getObject(t1);
        t2 = ObjectContainer.getObject(t2);

        for (int i = 0; i < pathList.size(); i++) {
            Token path = pathList.getFast(i);
            Comparable comp1 = extractCache(t1, path);
            Comparable comp2 = extractCache(t2, path);

            // Empty values sort last. If only t1 is empty the result is 1, if only t2 is empty it
            // is -1, and if both are empty compareTo is skipped and the next path decides. For
            // example, t1 without a value and t2 with "a" gives 1, so t1 goes after t2.
            if (comp1 instanceof EmptyCollection) {
                if (!(comp2 instanceof EmptyCollection)) return 1;
            }
            else
            if (comp2 instanceof EmptyCollection) {
                return -1;
            }
            else {
                int ret = comp1.compareTo(comp2);
                // A non-zero result settles the order, and zero passes on to the next path in the
                // list.
                if ( ret != 0 ) return ret;
            }
        }

        // Ties keep their input order: the sort is stable.
        return 0;
    }


    private static String cl( Object o ) {
        if ( o == null ) return "null";
        return o.getClass().getName();
    }
}
