/*
 * Shows a fixed set of example generators in a Swing selection dialog, runs the chosen one against
 * the given connection and then confirms with a message naming it.
 */
package org.fenvara.examples;

import javax.swing.JOptionPane;

import org.fenvara.client.gui.module.AllImporter;
import org.fenvara.client.gui.module.ModuleContext;
import org.fenvara.examples.impl.IMSExample;
import org.fenvara.examples.impl.StudentsExample;
import org.fenvara.model.Connection;

/**
 * Импорт примеров.
 */
public class ExamplesImporter implements AllImporter {

    /**
     * Listed in the dialog in this order, each shown by its toString, which also names it in the
     * confirmation.
     */
    private final Example[] examples = new Example[] {new StudentsExample(), new IMSExample("imsmanifest.xml"), new IMSExample("imsmdexample_schema.xml")};

    public String getAllImporterTitle() {
        return "Примеры онтологий";
    }

    public void importAll(Connection con, ModuleContext moduleContext) throws Exception {
        Example example = (Example) JOptionPane.showInputDialog(moduleContext.getUIHelper().getParent(),
                "Выберите пример", "Примеры", JOptionPane.QUESTION_MESSAGE, null, examples, null);
        // Null means the dialog was cancelled; then nothing runs.
        if (example != null) {
            example.generate(con);
            JOptionPane.showMessageDialog(moduleContext.getUIHelper().getParent(), "Пример \"" +
                    example.toString() + "\" создан");
        }
    }
}
