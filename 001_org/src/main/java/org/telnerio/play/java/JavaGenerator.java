/*
 * Writes Java source for generated Play controllers. The constructor sets up a controllers
 * directory under the Play tmp dir, empties it, and prepends the directory's parent to Play's java
 * path. generateJava then writes one class per name into that directory, each extending
 * LibrettoController, with a body that generateMethod and generateMethodQuery can build.
 */
package org.telnerio.play.java;

import com.teacode.code.java.JavaString;
import com.teacode.file.FileUtil;

import java.io.File;

import play.Play;
import play.libs.IO;
import play.vfs.VirtualFile;

public class JavaGenerator {
    /**
     * Requires a writable Play tmp dir. Generated sources go under tmp/libretto/java, which is
     * put first in Play's java path so they compile with the application (and a folder
     * app/controllers/<Name> of scripts does not hide the class controllers.<Name>).
     */
    public JavaGenerator() {
        File tmpDir = Play.tmpDir;
        if(tmpDir == null) 
            throw new IllegalStateException("A temporary directory is not detected.");
        if (Play.readOnlyTmp)
            throw new IllegalStateException("A temporary directory is read-only.");

        File javaPath = new File(new File(tmpDir, "libretto"), "java");
        javaPath.mkdirs();
        controllersDir = new File(javaPath, "controllers");
        // Emptying the directory before registering the path drops classes left by an earlier run,
        // so stale controllers are not compiled.
        cleanUp();
        Play.javaPath.add(0, VirtualFile.open(javaPath));
    }
    
    /**
     * Each package yields its own import line; for example, ("a.B", "c.*") gives two lines, and no
     * arguments give an empty string.
     */
    public static String generateImport(String... packages) {
        StringBuilder sb = new StringBuilder();
        for (String p : packages) 
            sb.append("import ").append(p).append(";\n");
        return sb.toString();
    }
    
    /**
     * Overwrites any existing file for that name. The name serves as both file name and class
     * name, so it must be a valid Java identifier.
     */
    public void generateJava(String name, String body) {
        File f = new File(controllersDir, name + ".java");
        StringBuilder sb = new StringBuilder("package controllers;\n\n");
        sb.append(generateImport("java.io.File", "org.telnerio.play.*", "play.mvc.*", "play.mvc.results.*"));
        sb.append("\npublic class ").append(name).append(" extends LibrettoController {\n");
        sb.append(body);
        sb.append("}\n");
        IO.writeContent(sb, f);
    }
    
    /**
     * The body is inserted verbatim, so it must carry its own indentation and trailing newline;
     * the generated method is public, static and takes no arguments.
     */
    public static String generateMethod(String name, String body) {
        StringBuilder sb = new StringBuilder();
        sb.append("\tpublic static void ").append(name).append("() {\n");
        sb.append(body);
        sb.append("\t}\n");
        return sb.toString();
    }

    public static String generateMethodQuery(String name, File queryFile) {
        // The absolute path passes through JavaString.javaString, so it becomes a valid string
        // literal in the generated doQuery call.
        return generateMethod(name, String.format("\t\tdoQuery(new File(%s));\n", JavaString.javaString(queryFile.getAbsolutePath())));
    }

    /**
     * Deletes the whole controllers directory and recreates it empty, removing every class
     * generated before.
     */
    public void cleanUp() {
        FileUtil.deleteFile(controllersDir);
        controllersDir.mkdirs();
    }
    
    private File controllersDir;
    private final static String CONTROLLERS = "controllers";
}
