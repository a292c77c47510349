/*
 * JTextPane that grows only by appending runs of text, each with its own foreground and background
 * color.
 */
package org.fenvara.telnerio.client;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class ColoredTextPane extends JTextPane {

    public void addMessage(String message, Color color, Color backColor) {
        MutableAttributeSet attr = new SimpleAttributeSet();
        StyledDocument doc = getStyledDocument();
        StyleConstants.setForeground(attr, color);
        StyleConstants.setBackground(attr, backColor);
        // Inserting at the current length always appends, so the offset is valid and
        // BadLocationException is rethrown unchecked rather than expected.
        int offset = doc.getLength();
        try {
            doc.insertString(offset, message, attr);
        } catch (BadLocationException e) {
            throw new RuntimeException(e);
        }
        // Moving the caret to the end makes an enclosing scroll pane follow the newest text.
        setCaretPosition(doc.getLength());
    }
}
