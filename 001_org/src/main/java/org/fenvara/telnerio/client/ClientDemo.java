/*
 * Builds and shows a Swing window for running queries through Client and logging the outcomes on a
 * Screen. Server, login, password and gzip controls sit at the top, the result log fills the
 * center, and the query area with its Run button sits at the bottom above a prefix-mapping pane.
 * Run, or the menu shortcut plus Enter, reads the fields on the event thread and disables input.
 * It then hands the network call to a SwingWorker, whose done method writes the outcome and
 * re-enables input. main only builds the frame and shows any startup failure in an error dialog.
 */
package org.fenvara.telnerio.client;

import com.teacode.swing.component.HorizontalPanel;
import com.teacode.swing.dialog.DialogSize;
import com.teacode.swing.exception.ErrorMessageDialog;
import com.teacode.swing.tool.SelectTextMouseListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

public class ClientDemo {

    public static JFrame createFrame() {
        JFrame frame = new JFrame("TelneRio Client v0.1a");
        // area is typed as Screen but cast to Component for the scroll pane, so any implementation
        // used here must also be a Swing component.
        final Screen area = new ColoredScreen();
        // Result log area
        frame.getContentPane().add(new JScrollPane((Component) area), BorderLayout.CENTER);
        // This default base is replaced by the Web Start code base when the JNLP BasicService
        // lookup succeeds. Outside Web Start the lookup throws, and the default stays.
        String lastHost = "http://localhost:8080/";
        try {
            //noinspection ConstantConditions
            BasicService bs = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
            lastHost = bs.getCodeBase().toExternalForm();
        } catch (Exception ignore) {
            // we are not in Java Web Start environment
        }
        // Guarantees one slash before the appended path, for example a code base ending in "/app"
        // becomes ".../app/server/m2p".
        if (!lastHost.endsWith("/")) lastHost = lastHost + '/';
        lastHost = lastHost + "server/m2p";
        final JTextField hostField = new JTextField(100);
        hostField.setText(lastHost);
        final JTextField loginField = new JTextField(14);
        final JPasswordField passwordField = new JPasswordField(14);
        final JTextArea queryField = new JTextArea(7, 80);
        final JCheckBox gzipField = new JCheckBox("GZip");
        final ColoredTextPane mappingField = new ColoredTextPane();
        mappingField.setEditable(false);
        gzipField.setToolTipText("Use on slow connections");
        queryField.setText("*:*/count(); *:*");
        queryField.setLineWrap(true);
        SelectTextMouseListener.install(queryField);
        final JButton runButton = new JButton("Run");
        HorizontalPanel panel = new HorizontalPanel();
        panel.setBorder(null);
        panel.add(new JScrollPane(queryField));
        panel.add(runButton);
        JPanel lowPanel = new JPanel(new BorderLayout());
        lowPanel.add(panel, BorderLayout.CENTER);
        // The mapping pane lists prefix and namespace pairs from the last successful result and is
        // rewritten after each such query.
        lowPanel.add(mappingField, BorderLayout.PAGE_END);
        frame.getContentPane().add(lowPanel, BorderLayout.PAGE_END);
        HorizontalPanel panel2 = new HorizontalPanel();
        panel2.setBorder(null);
        panel2.add(new JLabel("Server:"));
        panel2.add(hostField);
        panel2.add(new JLabel(" Login:"));
        panel2.add(loginField);
        panel2.add(new JLabel(" Passwd:"));
        panel2.add(passwordField);
        panel2.add(gzipField);
        frame.getContentPane().add(panel2, BorderLayout.PAGE_START);
        // One listener serves both the Run button and the keyboard shortcut, which passes a null
        // event; actionPerformed never reads its event.
        final ActionListener listener = new ActionListener() {

            private void setFieldsEnabled(boolean enabled) {
                queryField.setEnabled(enabled);
                runButton.setEnabled(enabled);
                hostField.setEnabled(enabled);
                loginField.setEnabled(enabled);
                passwordField.setEnabled(enabled);
                gzipField.setEnabled(enabled);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // All field values are captured into finals here on the event thread, so the
                // background thread never touches Swing components.
                final String host = hostField.getText();
                final String login = loginField.getText();
                final String password = new String(passwordField.getPassword());
                final String query = queryField.getText();
                final boolean gzip = gzipField.isSelected();
                // Input stays disabled until done runs, which prevents a second query from
                // starting while one is in flight.
                setFieldsEnabled(false);
                area.connect(query, host);
                SwingWorker worker = new SwingWorker<Void, Void>() {

                    // These are written in doInBackground and read in done, which SwingWorker runs
                    // on the event thread after the background work finishes.
                    private ClientResult result;
                    private String error;
                    private Long time;

                    @Override
                    protected Void doInBackground() throws Exception {
                        try {
                            // The elapsed time covers building the Client, connecting and parsing.
                            // On failure, both time and result stay null.
                            long t1 = System.currentTimeMillis();
                            Client client = new Client(new URL(host), login, password, gzip);
                            result = client.query(query);
                            time = System.currentTimeMillis() - t1;
                        } catch (ResponseException e) {
                            error = e.getResponseMessage() + " (" + e.getResponseCode() + ')';
                        } catch (Throwable e) {
                            error = e.getMessage() != null ? e.getMessage() : e.toString();
                        }
                        return null;
                    }

                    @Override
                    protected void done() {
                        // A transport failure sets only error. A reply whose own error field is
                        // set is shown as an error instead of data.
                        if (error != null)
                            area.error(error);
                        if (result != null) {
                            String resultError = result.getError();
                            if (resultError != null) {
                                area.error(resultError);
                            } else {
                                // time is non-null here because it is assigned right after result
                                // succeeds.
                                area.done(time, result);
                                Map<String, String> map = result.getMapping();
                                // sort keys
                                List<String> prefixes = new ArrayList<String>(map.keySet());
                                Collections.sort(prefixes);
                                mappingField.setText("");
                                // The first flag puts a newline between entries but not before the
                                // first one.
                                boolean first = true;
                                for (String prefix : prefixes) {
                                    if (first)
                                        first = false;
                                    else
                                       mappingField.addMessage("\n", Color.BLACK, Color.WHITE);
                                    mappingField.addMessage(prefix, Color.BLUE, Color.WHITE);
                                    mappingField.addMessage(": ", Color.GRAY, Color.WHITE);
                                    mappingField.addMessage(map.get(prefix), Color.BLACK, Color.WHITE);
                                }
                            }
                        }
                        // Input is re-enabled for every outcome, success or failure.
                        setFieldsEnabled(true);
                        queryField.requestFocusInWindow();
                    }
                };
                worker.execute();
            }
        };
        runButton.addActionListener(listener);
        queryField.addKeyListener(new KeyListener() {

            @Override
            public void keyTyped(KeyEvent e) { }

            @Override
            public void keyPressed(KeyEvent e) {
                // Equality with the shortcut mask requires that modifier alone, so for example
                // Shift plus shortcut plus Enter does not run. Plain Enter still types a newline.
                if (e.getKeyCode() == KeyEvent.VK_ENTER &&
                        e.getModifiers() == Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())
                    listener.actionPerformed(null);
            }

            @Override
            public void keyReleased(KeyEvent e) { }
        });
        JMenuBar bar = new JMenuBar();
        {
            JMenu file = new JMenu("File");
            JMenuItem quit = new JMenuItem("Exit");
            quit.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    System.exit(0);
                }
            });
            file.add(quit);
            JMenu screen = new JMenu("Screen");
            JMenuItem cls = new JMenuItem("Clear");
            cls.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Clearing resets the log to its Ready banner and prompt.
                    area.clear();
                }
            });
            screen.add(cls);
            bar.add(file);
            bar.add(screen);
            frame.setJMenuBar(bar);
        }

        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(DialogSize.calcViewSize());
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        // Focus is requested after setVisible so the request can take effect on a shown window.
        queryField.requestFocusInWindow();
        return frame;
    }

    public static void main(String[] args) throws IOException {
        try {
            createFrame();
        } catch (Throwable tr) {
            // Catching Throwable shows any failure while building the window in a dialog.
            new ErrorMessageDialog(null, "Epic Fail", tr).setVisible(true);
        }
    }
}
