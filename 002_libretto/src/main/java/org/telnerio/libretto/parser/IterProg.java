package org.telnerio.libretto.parser;

import java.util.List;
import java.util.Map;

/**
 * An automaton body: the instructions of each state.
 */
public class IterProg {

	public Map<String, List<Instruction>> code;
}
