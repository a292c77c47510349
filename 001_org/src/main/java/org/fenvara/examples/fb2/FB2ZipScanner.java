/*
 * Walks a directory tree from baseDir and opens every .zip archive it finds. Each .fb2 entry is
 * parsed as FB2 and passed to a FB2ZipProcessor together with the open archive and the entry name.
 * scan recurses through scanDir into scanZip, which calls process per entry. The archive is closed
 * only after all its entries are handled, so the processor may read entries from it during the
 * callback but not afterwards. Standalone .fb2 files are ignored.
 */
package org.fenvara.examples.fb2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * Сканнер FB2, находит все zip-архивы в указанном каталоге и
 * подкаталогах, разворачивает содержащиеся в них fb2-файлы и запускает обработчик.
 */
class FB2ZipScanner {

    /**
     * Логгер.
     */
    private static final Logger logger = Logger.getLogger(FB2ZipScanner.class.getName());

    /**
     * Корневой каталог.
     */
    private final File baseDir;
    /**
     * Выводить в stdout?
     */
    private final boolean verbose;

    /**
     * Конструктор.
     *
     * @param dir     Каталог.
     * @param verbose Выводить в stdout?
     */
    public FB2ZipScanner(final File dir, boolean verbose) {
        this.baseDir = dir;
        this.verbose = verbose;
    }

    /**
     * Сканировать каталог.
     *
     * @param handler Обработчик.
     * @throws IOException Ошибка ввода-вывода.
     */
    public void scan(final FB2ZipProcessor handler) throws IOException {
        scanDir(baseDir, handler);
    }


    private void scanDir(final File dir, final FB2ZipProcessor handler) throws IOException {
        if (verbose) {
            System.out.println(dir);
        }
        // A null listing, for a path that is not a readable directory, is logged as a warning and
        // skipped.
        File[] files = dir.listFiles();
        if (files == null) {
            logger.log(Level.WARNING, dir.getAbsolutePath());
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().toLowerCase().endsWith(".zip")) {
                scanZip(file, handler);
            } else if (file.isDirectory()) {
                scanDir(file, handler);
            }
        }
    }

    /**
     * An archive that cannot be opened or read is logged with its path and skipped, so the walk
     * goes on.
     */
    private void scanZip(final File file, final FB2ZipProcessor processor) {
        try {
            ZipFile zFile = new ZipFile(file, "Cp866");
            try {
                for (Enumeration entries = zFile.getEntries(); entries.hasMoreElements();) {
                    ZipEntry entry = (ZipEntry)entries.nextElement();
                    String name = entry.getName();
                    if (name.toLowerCase().endsWith(".fb2")) {
                        InputStream in = zFile.getInputStream(entry);
                        try {
                            process(file, zFile, name, in, processor);
                        } finally {
                            in.close();
                        }
                    }
                }
            } finally {
                zFile.close();
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, file.getAbsolutePath(), e);
        }
    }

    /**
     * Exceptions from parsing or from the processor are logged under the archive's toString and
     * swallowed, so one bad entry does not stop the remaining ones.
     */
    private void process(File file, ZipFile zip, String name, InputStream in, FB2ZipProcessor processor) {
        try {
            if (verbose) {
                System.out.println(file + " -> " + name);
            }
            FB2 fb2 = new FB2(in);
            processor.processZip(zip, name, fb2);
        } catch (Exception e) {
            logger.log(Level.SEVERE, zip.toString(), e);
        }
    }
}
