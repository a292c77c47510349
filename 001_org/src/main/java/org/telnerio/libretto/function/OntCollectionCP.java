/*
 * Choice point that walks an OntCollection forward one element per next(). The counter starts at
 * -1, so the first call returns element 0, and rewind() resets it to restart. The pointer is only
 * stored and returned here.
 */
package org.telnerio.libretto.function;

import org.telnerio.libretto.ChoicePoint;
import org.telnerio.libretto.collection.OntCollection;

public class OntCollectionCP implements ChoicePoint {
	int pointer;
    Object current;
	int counter;
	int size_1;
	OntCollection collection;
	
	public OntCollectionCP(OntCollection col) {
		collection = col;
		// Size is captured once: an empty collection gives -1, so hasNext is false at once.
		size_1 = col.size() - 1;
		counter = -1;
	}
	
	public void rewind() {
		counter = -1;
	}
	
	public Object next() {
		if (!hasNext()) {
			throw new RuntimeException("System: Next value does not exist in OntCollection iterator");
		}
		counter++;
		current = collection.get(counter);
		return current;
	}
	
	public boolean hasNext() {
		return (counter < size_1);
	}
	
	public int getCounter() {
		return counter;
	}
	
	public int getPointer() {
		return pointer;
	}
	
	public Object getCurrent() {
		return current;
	}
	
	public void setPointer(int pt) {
		pointer = pt;
	}
	
	public OntCollection getCollection() {
		return collection;
	}
}
