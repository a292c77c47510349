/*
 * Copies FB2 books found in zip archives under the directory args[0] into an author-sorted tree
 * under args[1]. FB2ZipScanner hands each parsed book and its still-open archive to the processor
 * in main. That processor derives folder and file names from the authors and title, logs each copy
 * and streams the raw entry bytes out with extract.
 */
package org.fenvara.examples.fb2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class FB2Extractor {
    private static String RUS = "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ";
    private static String LAT = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static String SPEC = "0123456789-!,. ";
    private static String ALL = RUS + LAT + SPEC;
    private static String LETTERS = RUS + LAT;

    /**
     * Keeps each character whose uppercase form is in ALL and puts '_' in place of any other,
     * keeping the original case; "Tolstoy: War" becomes "Tolstoy_ War" and null becomes "_".
     */
    private static String escape(String text) {
        if (text == null) return "_";
        text = text.replace('\u0401', '\u0435');
        text = text.replace('\u0451', '\u0435');
        StringBuilder sb = new StringBuilder(text.length());
        for (int t = 0; t < text.length(); t++) {
            char ch = text.charAt(t);
            if (ALL.indexOf(Character.toUpperCase(ch)) != -1) {
                sb.append(ch);
            } else {
                sb.append('_');
            }
        }
        return sb.toString();
    }

    /**
     * Returns the first letter in uppercase, or '_' if there is none: " leo" gives 'L', "123"
     * gives '_'.
     */
    private static char first(String text) {
        text = text.replace('\u0401', '\u0435');
        text = text.replace('\u0451', '\u0435');
        StringBuilder sb = new StringBuilder(text.length());
        for (int t = 0; t < text.length(); t++) {
            char ch = Character.toUpperCase(text.charAt(t));
            if (LETTERS.indexOf(ch) != -1) {
                return ch;
            }
        }
        return '_';
    }

    /**
     * Joins the trimmed non-blank parts with single spaces: {"Tolstoy", null, " Leo "} gives
     * "Tolstoy Leo".
     */
    private static String all(String[] strings) {
        StringBuilder sb = new StringBuilder();
        for (String s : strings) {
            if (s != null) {
                s = s.trim();
                if (!s.isEmpty()) {
                    sb.append(' ');
                    sb.append(s);
                }
            }
        }
        return sb.toString().trim();
    }

    /**
     * Returns the first trimmed non-blank part, or "" if there is none.
     */
    private static String one(String[] strings) {
        StringBuilder sb = new StringBuilder();
        for (String s : strings) {
            if (s != null) {
                s = s.trim();
                if (!s.isEmpty()) {
                    return s;
                }
            }
        }
        return "";
    }


    public static void main(String[] args) throws IOException {
        final File baseDir = new File(args[0]);
        final File outDir = new File(args[1]);
        System.out.println(baseDir + " -> " + outDir);
        FB2ZipScanner scanner = new FB2ZipScanner(baseDir, true);
        scanner.scan(new FB2ZipProcessor() {
            @Override
            public void processZip(ZipFile zip, String name, FB2 fb2) throws Exception {
                // Short author list for the file name, one part per author joined by ", ".
                StringBuilder sb = new StringBuilder();
                boolean first = true;
                for (String[] names : fb2.getAuthors()) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append(", ");
                    }
                    sb.append(one(names));
                }
                // The entry is copied once per author into outDir/<first letter>/<escaped full
                // name>; a book with no authors is not copied.
                for (String[] names : fb2.getAuthors()) {
                    String author = all(names);
                    File dir = new File(new File(outDir, String.valueOf(first(author))), escape(author));
                    dir.mkdirs();
                    // A missing title becomes the text "null" in the name.
                    File f = new File(dir, escape(sb + " - " + fb2.getTitle() + ".fb2"));
                    String t = name + " -> " + f.toString();
                    System.out.println(t);
                    addLog(t);
                    extract(zip, name, f);
                }
            }
        });
    }

    /**
     * Reopens out.log in the working directory in append mode for every line, so entries
     * accumulate across runs.
     */
    private static void addLog(String text) throws IOException {
        Writer writer = new FileWriter("out.log", true);
        try {
            writer.write(text + '\n');
        } finally {
            writer.close();
        }
    }

    private static byte[] buf = new byte[100000];

    /**
     * Looks the entry up again by name and streams it into outFile, overwriting any file already
     * there.
     */
    private static void extract(ZipFile zip, String entryName, File outFile) throws IOException {
        ZipEntry zipEntry = zip.getEntry(entryName);
        InputStream in = zip.getInputStream(zipEntry);
        try {
            OutputStream out = new FileOutputStream(outFile);
            try {
                while (true) {
                    int read = in.read(buf);
                    if (read == -1) {
                        break;
                    }
                    out.write(buf, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
