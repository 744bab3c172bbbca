/*
 * Copies listed files from a base directory into per-mode subfolders of a destination directory.
 * fetchProperties builds each mode's file list from the options. createZipFromModes then copies
 * every path, letting checkDocs remap documentation and sample paths and adding extra copies of
 * some report files. In patch mode it also writes GENERIC's patch_info.properties, zips the
 * destination and removes the mode folders, while main runs it twice without zipping for two
 * base/destination pairs.
 */
package net.sf.torlevia.installer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.torlevia.util.FileUtils;
import net.sf.torlevia.util.Utils;
import net.sf.torlevia.util.ZipUtils;

public class CreateUpdatesZip {
	/**
	 * Any exception while copying or zipping is printed and rethrown wrapped in a
	 * RuntimeException, which stops the run part way.
	 */
	protected void createZipFromModes(Map<String, String> modesMap, String destFolder, String baseDir, String zipFileName, boolean isPatch) {
		try {
			Utils.createDirectory(destFolder);
			List<String> modesList = new ArrayList<String>();
			System.out.println(modesMap.keySet().size());
			// copy files one by one from base path to patch path
		    for (Map.Entry<String, String> entry : modesMap.entrySet()) {
		    	String key = entry.getKey();
		    	String value = entry.getValue();
		    	String tempPath = Utils.concatPaths(destFolder, key);
		    	// A mode with a blank or missing file list gets no folder, but in patch mode the
		    	// property step below still runs for it.
		    	if(!Utils.isBlankOrNull(value)) {
		    		Utils.createDirectory(tempPath);
		    		modesList.add(tempPath);
		    		String[] fileSet = value.split(",");
					for (String file : fileSet) {
						file = file.trim();
						// checkDocs copies documentation and sample paths under a remapped name;
						// only when it returns false is the path copied unchanged.
						boolean isDocs = checkDocs(file, tempPath, baseDir);
						String src = Utils.concatPaths(baseDir, file);
						if(!isDocs) {
							if(!(new File(src)).exists()) {
								System.out.println(src + "   Not exists");
								continue;
							}
							String dest = Utils.concatPaths(tempPath, file);
							FileUtils.copyFile(src, dest);
							String file1 = null;
							String file2 = null;
							// Some bundled script and style files are also copied, with the same
							// content, to a ".dependency" name under config/reports/html.
							if(file.contains("htdocs/spr/ext/easyui/jquery.easyui.min.js")) file2 = file.replace("htdocs/spr/ext/easyui/jquery.easyui.min.js", "config/reports/html/easyui.min.js.dependency");
							else if(file.contains("htdocs/spr/ext/codemirror/lib/codemirror.js")) file2 = file.replace("htdocs/spr/ext/codemirror/lib/codemirror.js", "config/reports/html/codemirror.css.dependency");
							else if(file.contains("htdocs/spr/ext/codemirror/mode/javascript/javascript.js")) file2 = file.replace("htdocs/spr/ext/codemirror/mode/javascript/javascript.js", "config/reports/html/codemirror.javascript.dependency");
							else if(file.contains("htdocs/spr/codemirror_wrapper.js")) file2 = file.replace("htdocs/spr/codemirror_wrapper.js", "config/reports/html/codemirror.wrapper.js.dependency");
							else if(file.contains("htdocs/spr/ext/easyui/themes/gray/easyui.css")) file2 = file.replace("htdocs/spr/ext/easyui/themes/gray/easyui.css", "config/reports/html/easyui.css.dependency");
							else if(file.contains("htdocs/spr/classlist_wrapper.js")) file2 = file.replace("htdocs/spr/classlist_wrapper.js", "config/reports/html/classlist_wrapper.js.dependency");

							// Files under config/reports/html also get a copy under
							// config/reports/email. A dependency copy's html path takes
							// precedence; for example, "config/reports/html/a.dependency" yields
							// "config/reports/email/a.dependency".
							if(file.contains("config/reports/html")) file1 = file.replace("config/reports/html", "config/reports/email");
							if(file2 != null && file2.contains("config/reports/html")) file1 = file2.replace("config/reports/html", "config/reports/email");

							if(file2 != null) {
								file2 = Utils.concatPaths(tempPath, file2);
								FileUtils.copyFile(src, file2);
							}
							if(file1 != null) {
								file1 = Utils.concatPaths(tempPath, file1);
								FileUtils.copyFile(src, file1);
							}
						}
					}
		    	}
				if (isPatch) {
					createPatchProperty(destFolder, key, zipFileName);
				}
		    }

			// The mode folders are deleted only after the zip is written; modesList holds just the
			// folders created, so the zip stays.
			if (isPatch) {
				new ZipUtils().zip(destFolder, Utils.concatPaths(destFolder, zipFileName));
				for (String s : modesList) {
					Utils.deleteDir(s);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	/**
	 * Returns true when the path matched a documentation or sample prefix, even if the remapped
	 * source was missing; for example, "docs/src/pages/intro.html" is copied from and to
	 * "htdocs/docs/intro.html". Returns false for other paths or on an exception, and the caller
	 * then copies the path unchanged.
	 */
	private static boolean checkDocs(String file, String tempPath, String baseDir) {
		try {
			boolean flag = false;
			if(file.contains("drivers/java/driver/e2etest")) {
				flag = true;
				file = file.replace("drivers/java/driver/e2etest", "sample_java_project/src");
			}
			if(file.contains("docs/src/assets")) {
				flag = true;
				file = file.replace("docs/src/assets", "htdocs/docs/assets");
			} else if(file.contains("docs/src/pages")) {
				flag = true;
				file = file.replace("docs/src/pages", "htdocs/docs");
			}

			if(!flag) return false;

			String src = Utils.concatPaths(baseDir, file);
			if(!(new File(src)).exists()) {
				System.out.println(src + "Not exists");
				return true;
			}
			String dest = Utils.concatPaths(tempPath, file);
			FileUtils.copyFile(src, dest);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
	}
	/**
	 * Splits modes on commas and looks up each name in the same option map, so a mode without its
	 * own option maps to null. Returns null if anything throws, for example when modes is null.
	 */
	protected HashMap<String, String> fetchProperties(String modes, HashMap<String, String> map) {
		HashMap<String, String> filesMap = new HashMap<String, String>();
		try {
			String[] modesList = modes.split(",");
			for (String key  : modesList) {
				String value = map.get(key);
				filesMap.put(key, value);
			}
			return filesMap;
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Only the GENERIC mode, in any letter case, gets mode/config/patch_info.properties. Its
	 * patch_name is the zip name with ".zip" removed; for example, "fix1.zip" gives "fix1".
	 */
	private static void createPatchProperty(String folder, String mode, String patchName) {
		try {
			if (mode.equalsIgnoreCase("GENERIC")) {
				String path = Utils.concatPaths(folder, mode);
				Utils.createDirectory(path);
				path = Utils.concatPaths(path, "config");
				Utils.createDirectory(path);
				path = Utils.concatPaths(path, "patch_info.properties");
				Utils.createNewFile(path);
				patchName = patchName.replace(".zip", "");
				Utils.writePropertyKeyValue(path, "patch_name", patchName, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void main(String[] args) {
	    HashMap<String, String> map = Utils.parseCLInput(args);
	    CreateUpdatesZip upateCreator = new CreateUpdatesZip();
	    String modes = map.get("modes");
	    String raltaFenDir = Utils.getAbsolutePath(map.get("raltaFenFolder"));
		String raltaFenDestDir = Utils.getAbsolutePath(map.get("raltaFenDestFolder"));
		String raltaFenRunnerDir = Utils.getAbsolutePath(map.get("raltaFenRunnerFolder"));
		String raltaFenRunnerDestDir = Utils.getAbsolutePath(map.get("raltaFenRunnerDestFolder"));
		HashMap<String, String> modesMap = upateCreator.fetchProperties(modes,map);
		System.out.println(modes);
		System.out.println("modes.........." + modes);
		System.out.println("raltaFenDir.........." + raltaFenDir);
		System.out.println("raltaFenDestDir.........." + raltaFenDestDir);
		for (Map.Entry<String, String> entry : modesMap.entrySet()) {
			System.out.println("key.........." + entry.getKey());
			System.out.println("value.........." + entry.getValue());
		}
		// With isPatch false there is no zip, no property file and no cleanup; both base
		// directories receive the same file lists.
		upateCreator.createZipFromModes(modesMap, raltaFenDestDir, raltaFenDir, null, false);
		upateCreator.createZipFromModes(modesMap, raltaFenRunnerDestDir, raltaFenRunnerDir, null, false);
	}
}
