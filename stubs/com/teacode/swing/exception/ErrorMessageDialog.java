/*
 * Stand-in for the outside library com.teacode (swing.exception): only the members this code calls.
 */
package com.teacode.swing.exception;

import java.awt.BorderLayout;
import java.awt.Window;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** A modal dialog showing an error's stack trace. */
public class ErrorMessageDialog extends JDialog {
	public ErrorMessageDialog(Window owner, String title, Throwable error) {
		super(owner, title, ModalityType.APPLICATION_MODAL);
		final StringWriter trace = new StringWriter();
		error.printStackTrace(new PrintWriter(trace));
		final JTextArea text = new JTextArea(trace.toString(), 20, 80);
		text.setEditable(false);
		final JButton close = new JButton("Close");
		close.addActionListener(e -> dispose());
		getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
		getContentPane().add(close, BorderLayout.PAGE_END);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(owner);
	}
}
