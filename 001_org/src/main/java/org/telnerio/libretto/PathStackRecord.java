/*
 * Walks one OntCollection during path processing. It wraps an iterator over the collection, keeps
 * the element last returned and a zero-based count of how many elements have been taken, and
 * carries an int pointer that callers can read and move.
 */
package org.telnerio.libretto;

import java.util.Iterator;

import org.telnerio.libretto.collection.OntCollection;

/**
 * The record contained in the stack of paths to be processed.
 * 
 */

public class PathStackRecord implements ChoicePoint {

    private int pointer;

    private final Iterator it;

    private int counter;

    private Object current;

    private OntCollection collection;

    public PathStackRecord(OntCollection col, int pt) {
        collection = col;
        it = col.iterator();
        pointer = pt;
        // A counter of -1 and a current value of Boolean.FALSE mean next has not yet returned an
        // element; the first successful next sets counter to 0.
        counter = -1;
        current = Boolean.FALSE;
    }

    public Object next() {
        if (it.hasNext()) {
            counter++;
            current = it.next();
            return current;
        }
        // Once the iterator is exhausted, next returns null and leaves counter and current at the
        // last element taken.
        return null;
    }

    public boolean hasNext() {
        return it.hasNext();
    }

    public int getCounter() {
        return counter;
    }

    public int getPointer() {
        return pointer;
    }

    public void setPointer(int pt) {
        pointer = pt;
    }

    public Object getCurrent() {
        return current;
    }

    @Override
    public OntCollection getCollection() {
        return collection;
    }

}
