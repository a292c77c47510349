/*
 * Stand-in for the outside library com.teacode (swing.component): only the members this code calls.
 */
package com.teacode.swing.component;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/** A panel that lays its components out in one row. */
public class HorizontalPanel extends JPanel {
	public HorizontalPanel() {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
	}
}
