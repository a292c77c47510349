package org.fenvara.examples;

import org.fenvara.model.Connection;

/**
 * Пример.
 */
public interface Example {
    /**
     * Сгенерировать пример.
     *
     * @param con Соединение.
     */
    public void generate(Connection con);
}
