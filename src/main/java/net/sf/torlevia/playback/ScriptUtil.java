package net.sf.torlevia.playback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.script.ScriptHelper;
import net.sf.torlevia.util.Utils;

/**
 * Lists the files under a scripts folder for the controller and the editors. Paths are relative
 * to the folder, with "/" separators, in sorted order.
 */
public class ScriptUtil {

	/** Sahi scripts, and with includeSuites also suites (.suite and .dd.csv). */
	public static String[] getScriptFiles(String dir, final boolean includeSuites) {
		return listFiles(dir, new FileKind() {
			public boolean matches(String path) {
				return ScriptHelper.isSahiScriptFile(path) || (includeSuites && (path.endsWith(".suite") || path.endsWith(".dd.csv")));
			}
		});
	}

	public static String[] getScenarioFiles(String dir) {
		return listFiles(dir, new FileKind() {
			public boolean matches(String path) {
				return ScriptHelper.isSahiScenarioFile(path);
			}
		});
	}

	/** Spreadsheets: .csv, .xls and .xlsx files. */
	public static String[] getSheetFiles(String dir) {
		return listFiles(dir, new FileKind() {
			public boolean matches(String path) {
				return path.endsWith(".csv") || path.endsWith(".xls") || path.endsWith(".xlsx");
			}
		});
	}

	/**
	 * The scripts of every script root, as full paths, with the one being played:
	 * {"selected":"...","scripts":[...]}.
	 */
	public static String getScriptsJs(String selectedScript, boolean includeSuites) {
		List<String> scripts = new ArrayList<String>();
		for (String root : Configuration.getScriptRoots(true)) {
			for (String file : getScriptFiles(root, includeSuites)) {
				scripts.add(Utils.concatPaths(root, file));
			}
		}
		return "{\"selected\":" + Utils.quoted(selectedScript) + ",\"scripts\":" + Utils.toJSON(scripts) + "}";
	}

	/** The script roots, with the recorder's folder: {"selected":"...","dirs":[...]}. */
	public static String getScriptRootsJs(String selectedDir) {
		return "{\"selected\":" + Utils.quoted(selectedDir) + ",\"dirs\":" + Utils.toJSON(Configuration.getScriptRoots(true)) + "}";
	}

	private interface FileKind {
		boolean matches(String path);
	}

	private static String[] listFiles(String dir, FileKind kind) {
		List<String> files = new ArrayList<String>();
		addFiles(new File(dir), "", kind, files);
		Collections.sort(files);
		return files.toArray(new String[files.size()]);
	}

	private static void addFiles(File dir, String prefix, FileKind kind, List<String> files) {
		File[] children = dir.listFiles();
		if (children == null) return;
		for (File child : children) {
			String relPath = prefix + child.getName();
			if (child.isDirectory()) {
				addFiles(child, relPath + "/", kind, files);
			} else if (kind.matches(relPath)) {
				files.add(relPath);
			}
		}
	}
}
