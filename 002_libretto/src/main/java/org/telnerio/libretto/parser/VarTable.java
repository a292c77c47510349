package org.telnerio.libretto.parser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Variables of a local context. Global variables have numbers from 1 and are known by name (0
 * is no variable: Parser.isSpecVar counts 0 through specialVarsNumber as system numbers).
 * Local variables have negative numbers: -n is slot n of the frame of the running function
 * (slot 0 holds its context value). Outside any function, locals live in a base frame.
 */
public class VarTable {

	private final Map<String, Integer> names = new HashMap<String, Integer>();

	private final List<Object> values = new ArrayList<Object>(Arrays.asList((Object) null));

	private final Deque<Object[]> frames = new ArrayDeque<Object[]>();

	private final Deque<Map<String, Integer>> frameNames = new ArrayDeque<Map<String, Integer>>();

	private Object[] base = new Object[8];

	/** The number of a global variable, or -1 if there is none of that name. */
	public int checkVar(String name) {
		Integer n = names.get(name);
		return n == null ? -1 : n;
	}

	/** The number of a global variable, which is made if there is none of that name. */
	public int putVar(String name) {
		Integer n = names.get(name);
		return n == null ? putNewVar(name) : n;
	}

	/** Makes a new global variable; a name in use is given to the new one. */
	public int putNewVar(String name) {
		int n = values.size();
		values.add(null);
		names.put(name, n);
		return n;
	}

	/** The value, or null if the variable has none. */
	public Object getVarValue(int n) {
		if (n >= 0) {
			return n < values.size() ? values.get(n) : null;
		}
		Object[] frame = frame(-n);
		return -n < frame.length ? frame[-n] : null;
	}

	public void putVarValue(int n, Object value) {
		if (n >= 0) {
			values.set(n, value);
		} else {
			frame(-n)[-n] = value;
		}
	}

	public void putVarValue(Token var, Object value) {
		putVarValue(var.getValue(), value);
	}

	private Object[] frame(int slot) {
		if (!frames.isEmpty()) {
			return frames.peek();
		}
		if (slot >= base.length) {
			base = Arrays.copyOf(base, slot + 8);
		}
		return base;
	}

	/** Enters a function: its frame and the numbers of its local names. */
	public void pushEnv(Object[] frame, HashMap<String, Integer> localNames) {
		frames.push(frame);
		frameNames.push(localNames == null ? new HashMap<String, Integer>() : localNames);
	}

	public void popEnv() {
		frames.pop();
		frameNames.pop();
	}

	/** The local names of the running function, or null outside functions. */
	public Map<String, Integer> getVarnums() {
		return frameNames.peek();
	}

	/**
	 * Clears the locals used outside functions before a query. Global variables (and so the bound
	 * ? parameters) keep their values, and so do the frames of running functions, because a
	 * built-in may run a query inside one.
	 */
	public void reset() {
		if (frames.isEmpty()) {
			Arrays.fill(base, null);
		}
	}
}
