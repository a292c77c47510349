/*
 * Walks a directory tree from baseDir and passes every FB2 book it finds to a FB2Processor, parsed
 * as FB2; a book is either a standalone .fb2 file or an .fb2 entry inside a .zip archive. scan
 * starts the recursion in scanDir, which dispatches files by extension to scanZip or scanFB2, and
 * both funnel into process. A failure inside one book is logged and the walk continues, and an
 * unreadable archive is logged and skipped. An I/O error opening a standalone .fb2 file, however,
 * ends the whole scan.
 */
package org.fenvara.examples.fb2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * Сканнер FB2, находит все zip-архивы и fb2-файлы в указанном каталоге и
 * подкаталогах, разворачивает их и запускает обработчик.
 */
class FB2Scanner {

    /** Логгер. */
    private static final Logger logger = Logger.getLogger(FB2Scanner.class.getName());

    /** Корневой каталог. */
    private final File baseDir;
    /** Выводить в stdout? */
    private final boolean verbose;

    /**
     * Конструктор.
     *
     * @param dir     Каталог.
     * @param verbose Выводить в stdout?
     */
    public FB2Scanner(final File dir, boolean verbose) {
        this.baseDir = dir;
        this.verbose = verbose;
    }

    /**
     * Сканировать каталог.
     *
     * @param handler Обработчик.
     * @throws IOException Ошибка ввода-вывода.
     */
    public void scan(final FB2Processor handler) throws IOException {
        scanDir(baseDir, handler);
    }


    private void scanDir(final File dir, final FB2Processor handler) throws IOException {
        if (verbose) {
            System.out.println(dir);
        }
        // listFiles gives null for a path that is not a readable directory; it is logged as a
        // warning and skipped.
        File[] files = dir.listFiles();
        if (files == null) {
            logger.log(Level.WARNING, dir.getAbsolutePath());
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                // Extensions are matched case-insensitively, so "BOOK.FB2" counts; other files are
                // ignored.
                String name = file.getName().toLowerCase();
                if (name.endsWith(".zip")) {
                    scanZip(file, handler);
                } else if (name.endsWith(".fb2")) {
                    scanFB2(file, handler);
                }
            } else if (file.isDirectory()) {
                scanDir(file, handler);
            }
        }
    }

    private void scanZip(final File file, final FB2Processor processor) {
        try {
            // Entry names are decoded with the Cp866 charset.
            ZipFile zFile = new ZipFile(file, "Cp866");
            try {
                for (Enumeration entries = zFile.getEntries(); entries.hasMoreElements();) {
                    ZipEntry entry = (ZipEntry)entries.nextElement();
                    String name = entry.getName();
                    if (name.toLowerCase().endsWith(".fb2")) {
                        InputStream in = zFile.getInputStream(entry);
                        try {
                            process(file, name, in, processor);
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

    private void scanFB2(final File file, final FB2Processor processor) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            process(file, file.getName(), in, processor);
        } finally {
            in.close();
        }
    }

    /**
     * For a zip entry, file is the archive and name the entry name; for a standalone file, both
     * name the same file. Any exception from parsing or from the processor is logged with the file
     * path and swallowed.
     */
    private void process(File file, String name, InputStream in, FB2Processor processor) {
        try {
            if (verbose) {
                System.out.println(file + " -> " + name);
            }
            FB2 fb2 = new FB2(in);
            processor.process(file, name, fb2);
        } catch (Exception e) {
            logger.log(Level.SEVERE, file.getAbsolutePath(), e);
        }
    }
}
