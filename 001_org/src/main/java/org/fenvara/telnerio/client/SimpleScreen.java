/*
 * Plain-text Screen on a PreviewArea that logs the same events as ColoredScreen without colors.
 * Results show only the client time, with no raw time or byte count. connect writes the ">" prompt
 * itself instead of leaving one after each result.
 */
package org.fenvara.telnerio.client;

import com.teacode.swing.component.PreviewArea;

import java.util.Collection;

public class SimpleScreen extends PreviewArea implements Screen {

    private static final int LIMIT = 40;

    public SimpleScreen() {
        super("");
        setLineWrap(true);
        clear();
    }

    @Override
    public void clear() {
        setText("Ready\n");
    }

    private void addMessage(String message) {
        // Each append replaces the whole text with the old text plus the new, so the cost grows
        // with the log's length.
        setText(getText() + message);
    }

    @Override
    public void connect(String query, String host) {
        addMessage('>' + query + '\n' + host + "...");
    }

    @Override
    public void done(long time, ClientResult result) {
        // The whole result block is built first and then appended with a single setText.
        StringBuilder sb = new StringBuilder(100);
        sb.append(" (").append(time).append(" ms)\n");
        int resultCount = 1;
        for (Collection<String> line : result.getResult()) {
            sb.append('#').append(resultCount).append(" (").append(line.size()).append("): ");
            int count = 0;
            for (String s : line) {
                sb.append(s);
                sb.append(' ');
                // This uses the same cutoff as ColoredScreen: a 41-value row prints 40 values then
                // "...and 1 more...".
                if (++count >= LIMIT && count < line.size()) {
                    sb.append("...and ").append(line.size() - LIMIT).append(" more...");
                    break;
                }
            }
            sb.append('\n');
            ++resultCount;
        }
        sb.append('\n');
        addMessage(sb.toString());
    }

    @Override
    public void error(String error) {
        StringBuilder sb = new StringBuilder(50);
        sb.append("\nError: ").append(error).append("\n\n");
        addMessage(sb.toString());
    }
}
