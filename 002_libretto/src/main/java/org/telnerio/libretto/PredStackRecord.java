package org.telnerio.libretto;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import org.telnerio.libretto.collection.OntCollection;

/**
 * A backtracking frame of Interp.calcPredicate: the operand stack as it was before an operand
 * with several values, the term position of that operand, and its remaining values. Each
 * constructor pushes the new frame onto the frame stack.
 */
public class PredStackRecord {

	private final int pointer;

	private final Deque<Object> saved;

	private final Iterator<Object> alternatives;

	private final ChoicePoint cp;

	/**
	 * Saves the operand stack and pushes the first alternative onto it.
	 */
	public PredStackRecord(OntCollection alts, int pointer, Deque<Object> ipStack, Deque<PredStackRecord> stack) {
		this.pointer = pointer;
		saved = new ArrayDeque<Object>(ipStack);
		alternatives = alts.iterator();
		cp = null;
		ipStack.push(alternatives.next());
		stack.push(this);
	}

	/**
	 * The caller has already pushed the first value of cp, so it is left out of the saved stack.
	 */
	public PredStackRecord(ChoicePoint cp, int pointer, Deque<Object> ipStack, Deque<PredStackRecord> stack) {
		this.pointer = pointer;
		saved = new ArrayDeque<Object>(ipStack);
		saved.pop();
		alternatives = null;
		this.cp = cp;
		stack.push(this);
	}

	public int getPointer() {
		return pointer;
	}

	/** The saved operand stack; callers copy it before use. */
	public Deque<Object> getStack() {
		return saved;
	}

	public boolean hasNext() {
		return cp == null ? alternatives.hasNext() : cp.hasNext();
	}

	public Object next() {
		return cp == null ? alternatives.next() : cp.next();
	}
}
