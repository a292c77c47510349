/*
 * Stand-in for the outside library com.teacode (swing.component): only the members this code calls.
 */
package com.teacode.swing.component;

import javax.swing.JTextArea;

/** A read-only text area. */
public class PreviewArea extends JTextArea {
	public PreviewArea(String text) {
		super(text);
		setEditable(false);
	}
}
