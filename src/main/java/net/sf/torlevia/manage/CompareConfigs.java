package net.sf.torlevia.manage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

/**
 * Finds the user's settings files that differ from the shipped ones of the same name.
 */
public class CompareConfigs {

	/**
	 * The files under userdata/directory whose content differs from the file at the same place
	 * under the install folder's directory, as a JSON array of paths relative to directory
	 * (forward slashes). Files only one side has are not listed.
	 */
	public String getModifiedFiles(String directory) {
		List<String> modified = new ArrayList<String>();
		collectModifiedFiles(new File(Configuration.getAbsoluteUserPath(directory)), new File(Configuration.getAbsolutePath(directory)), "", modified);
		return Utils.toJSON(modified);
	}

	private void collectModifiedFiles(File userDir, File baseDir, String relPath, List<String> modified) {
		File[] files = userDir.listFiles();
		if (files == null) return;
		Arrays.sort(files);
		for (File userFile : files) {
			File baseFile = new File(baseDir, userFile.getName());
			String path = relPath + userFile.getName();
			if (userFile.isDirectory()) {
				collectModifiedFiles(userFile, baseFile, path + "/", modified);
			} else if (baseFile.isFile() && !Arrays.equals(Utils.readFile(userFile), Utils.readFile(baseFile))) {
				modified.add(path);
			}
		}
	}
}
