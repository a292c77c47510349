package org.fenvara.examples.impl;

import org.fenvara.examples.Example;
import org.fenvara.model.Connection;

public class IMSExample implements Example {
    private final String fileName;

    public IMSExample(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Adds nothing to the connection. fileName is used only by toString.
     */
    @Override
    public void generate(Connection con) {
    }

    @Override
    public String toString() {
        return "IMS-онтология (" + fileName + ')';
    }
}
