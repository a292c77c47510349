package org.fenvara.examples.fb2;

import org.apache.tools.zip.ZipFile;

/**
 * Обработчик FB2.
 */
public interface FB2ZipProcessor {
    /**
     * Обработать FB2.
     * @param zip Zip файл.
     * @param name Имя в архиве.
     * @param fb2 FB2.
     * @throws Exception Ошибка обработки.
     */
    public void processZip(ZipFile zip, String name, FB2 fb2) throws Exception;
}
