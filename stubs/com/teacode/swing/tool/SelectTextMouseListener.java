/*
 * Stand-in for the outside library com.teacode (swing.tool): only the members this code calls.
 */
package com.teacode.swing.tool;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;

/** A right-click menu to select, copy and paste the text of a text component. */
public class SelectTextMouseListener extends MouseAdapter {
	private final JPopupMenu menu = new JPopupMenu();

	private SelectTextMouseListener(JTextComponent text) {
		final String[] actions = {DefaultEditorKit.selectAllAction, DefaultEditorKit.copyAction,
				DefaultEditorKit.cutAction, DefaultEditorKit.pasteAction};
		final String[] labels = {"Select all", "Copy", "Cut", "Paste"};
		for (int i = 0; i < actions.length; i++)
			menu.add(text.getActionMap().get(actions[i])).setText(labels[i]);
	}

	public static void install(JTextComponent text) {
		text.addMouseListener(new SelectTextMouseListener(text));
	}

	@Override public void mousePressed(MouseEvent e) {show(e);}
	@Override public void mouseReleased(MouseEvent e) {show(e);}

	private void show(MouseEvent e) {
		if (e.isPopupTrigger()) {
			e.getComponent().requestFocusInWindow();
			menu.show(e.getComponent(), e.getX(), e.getY());
		}
	}
}
