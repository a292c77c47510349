package org.telnerio.libretto;

/**
 * Who called Interp.calcPath. Only OUTSIDE results carry the field values.
 */
public enum CalledFrom {
	OUTSIDE, PRED, PATH
}
