/*
 * Pairs a box with one query context, created once alongside it.
 */
package org.telnerio.play.data;

import org.telnerio.box.Box;
import org.telnerio.box.query.QContext;

public class BoxContext {
	public final Box box;
	public final QContext ctx;
	
	public BoxContext(Box box) { this.box = box; ctx = new QContext(); }
}
