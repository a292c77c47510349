package org.fenvara.examples.fb2;

import java.io.File;

/**
 * Обработчик FB2.
 */
public interface FB2Processor {
    /**
     * Обработать FB2.
     * @param file Файл.
     * @param name Имя в архиве/файле.
     * @param fb2 FB2.
     * @throws Exception Ошибка обработки.
     */
    public void process(File file, String name, FB2 fb2) throws Exception;
}
