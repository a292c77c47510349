/*
 * Holds state, condition, new values, new state and a flag as public fields.
 */
package org.telnerio.libretto.parser;

public class Instruction {

	public String state;
	
	public Object condition;
	
	public Sequence newvalues;
	
	public String newstate;
	
	public boolean thesame;
}
