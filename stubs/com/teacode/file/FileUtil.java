/*
 * Stand-in for the outside library com.teacode (file): only the members this code calls.
 */
package com.teacode.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileUtil {
	private FileUtil() {}

	/** Deletes a file, or a directory with all it holds. */
	public static void deleteFile(File file) {
		final File[] children = file.listFiles();
		if (children != null)
			for (File child : children) deleteFile(child);
		file.delete();
	}

	public static String readFullText(File file, String encoding) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), encoding);
	}

	/** Copies from to to, replacing to. */
	public static void copyFile(File from, File to) throws IOException {
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
