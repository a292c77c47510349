/*
 * Screen that appends each event as colored text to a ColoredTextPane, forming a console-like log.
 * clear, done and error each end with a ">" prompt, so the next connect line follows a prompt.
 */
package org.fenvara.telnerio.client;

import java.awt.Color;
import java.util.Collection;

public class ColoredScreen extends ColoredTextPane implements Screen {

    /**
     * This is the most values printed per result row before the rest is summarised.
     */
    private static final int LIMIT = 40;

    private static final Color READY_COLOR = new Color(0, 0.5f, 0);
    private static final Color BACK_COLOR = Color.WHITE;
    private static final Color INFO_COLOR = Color.gray;
    private static final Color ERROR_COLOR = Color.RED;
    private static final Color RESULT_COLOR = Color.BLUE;
    private static final Color BASE_COLOR = Color.BLACK;

    public ColoredScreen() {
        setEditable(false);
        clear();
    }

    @Override
    public void clear() {
        setText("");
        addMessage("Ready\n", READY_COLOR, BACK_COLOR);
        addMessage(">", Color.GRAY, BACK_COLOR);
    }

    @Override
    public void connect(String query, String host) {
        addMessage(query + '\n' + host + "...", INFO_COLOR, BACK_COLOR);
    }

    @Override
    public void done(long time, ClientResult result) {
        String t = time + " ms";
        Long rawTime = result.getRawTime();
        // When the server reports its own time, both are shown as server/client, for example
        // "12/85 ms".
        if (rawTime != null) t = rawTime + "/" + t;
        addMessage(" (" + t + ", " + result.getReadBytes() + " bytes" + (result.isGZip() ? ", gzip" : "") + ")\n", INFO_COLOR,  BACK_COLOR);
        int resultCount = 1;
        // Rows are numbered from 1, and each shows its value count before its values.
        for (Collection<String> line : result.getResult()) {
            addMessage("#" + resultCount + " (" + line.size() + "): ", BASE_COLOR, BACK_COLOR);
            int count = 0;
            for (String s : line) {
                addMessage(s + ' ', RESULT_COLOR, BACK_COLOR);
                // Printing stops at the 40th value only if more remain. A 45-value row prints 40
                // values then "...and 5 more...", while an exactly 40-value row prints all of them
                // without the note.
                if (++count >= LIMIT && count < line.size()) {
                    addMessage("...and " + (line.size() - LIMIT) + " more...", BASE_COLOR, BACK_COLOR);
                    break;
                }
            }
            addMessage("\n", RESULT_COLOR, BACK_COLOR);
            ++resultCount;
        }
        addMessage("\n>", INFO_COLOR, BACK_COLOR);
    }

    @Override
    public void error(String error) {
        StringBuilder sb = new StringBuilder(50);
        sb.append("\nError: ").append(error).append("\n\n");
        addMessage(sb.toString(), ERROR_COLOR, BACK_COLOR);
        addMessage(">", INFO_COLOR, BACK_COLOR);
    }
}
