/*
 * Stand-in for the outside library com.teacode (swing.dialog): only the members this code calls.
 */
package com.teacode.swing.dialog;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

public final class DialogSize {
	private DialogSize() {}

	/** Three quarters of the usable screen area. */
	public static Dimension calcViewSize() {
		final Rectangle r = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		return new Dimension(r.width * 3 / 4, r.height * 3 / 4);
	}
}
