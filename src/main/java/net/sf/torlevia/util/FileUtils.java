package net.sf.torlevia.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * File copies. A file copy makes the destination's parent folders and replaces an existing file.
 * A folder copy puts the source folder's contents into the destination folder, making it if
 * needed; a missing source folder throws a NullPointerException (listFiles returns null).
 */
public class FileUtils {

	public static void copyFile(String source, String dest) throws IOException {
		copyFile(new File(source), new File(dest));
	}

	public static void copyFile(File source, File dest) throws IOException {
		dest.getAbsoluteFile().getParentFile().mkdirs();
		Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void copyDir(String source, String dest) throws IOException, InterruptedException {
		copyDir(new File(source), new File(dest));
	}

	public static void copyDir(File source, File dest) throws IOException {
		copyDir(source, dest, false);
	}

	/**
	 * Like copyDir, but the copied files and folders get lower-case names.
	 */
	public static void copyDirLowerCase(File source, File dest) throws IOException {
		copyDir(source, dest, true);
	}

	private static void copyDir(File source, File dest, boolean lowerCase) throws IOException {
		dest.mkdirs();
		for (File file : source.listFiles()) {
			File target = new File(dest, lowerCase ? file.getName().toLowerCase() : file.getName());
			if (file.isDirectory()) {
				copyDir(file, target, lowerCase);
			} else {
				copyFile(file, target);
			}
		}
	}

	/**
	 * Removes "." and ".." segments; separators come out in the platform's form.
	 */
	public static String normalizePath(String path) {
		return Paths.get(path).normalize().toString();
	}

	/**
	 * Returns false when the move fails, for instance across drives.
	 */
	public static boolean renameFile(String source, String dest) {
		return new File(source).renameTo(new File(dest));
	}
}
