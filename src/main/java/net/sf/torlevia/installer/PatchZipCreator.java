/*
 * Builds a patch zip from the prepared updates/patch_base/patch tree. main takes a patch name, an
 * optional compatible version and an optional zip name. It warns about core script files, writes
 * both values into GENERIC/config/patch_info.properties and only then zips the patch folder, so
 * the properties file ends up inside the archive.
 */
package net.sf.torlevia.installer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.sf.torlevia.util.Utils;
import net.sf.torlevia.util.ZipUtils;

public class PatchZipCreator {

	private static final String PATCH_NAME = "patch_name";
	private static final String COMPATIBLE_SAHI_VERSION = "compatible_sahi_version";
	/**
	 * The warning fires when one of these names sits directly under htdocs/spr of the GENERIC
	 * patch; names are compared exactly.
	 */
	private static final String MINIFY_FILE_NAMES = "listen.js,concat.js,actions.js,async.js,touch.js,sfl.js,language_pack.js,applet2.js,sahiconfig.js";

	public static void main(String args[]) {
		String patchName = args[0];

		// Rejects the placeholder text that stands in place of a real patch name.
		if ("providePatchNameHere".equals(patchName)) {
			System.out.println("Please provide a valid patch name as the first argument.");
			return;
		}
		System.out.println("Patch Name: " + patchName);
		
		String patchCompatibleVersion = args.length > 1 ? args[1] : null;

		// A missing or blank version, the placeholder text, or "any" in any letter case all become
		// "Any".
		if (Utils.isBlankOrNull(patchCompatibleVersion) || "providePatchCompatibleVersionHere".equals(patchCompatibleVersion)
				|| "any".equalsIgnoreCase(patchCompatibleVersion)) {
			patchCompatibleVersion = "Any";
		} 
		System.out.println("Patch compatible version: " + patchCompatibleVersion);
		
		String patchZipFileName = null;
		
		if(args.length > 2) {
			patchZipFileName = args[2];
		} else {
			// Without a third argument, the zip name is the patch name followed by the current
			// date, written as two-digit day, three-letter month and four-digit year.
			SimpleDateFormat formate = new SimpleDateFormat("ddMMMyyyy");
			Date date = new Date();
			String strDate = formate.format(date);
			
			patchZipFileName = patchName + strDate;
		}
		
		PatchZipCreator creator = new PatchZipCreator();
		creator.checkForMinifiedFiles();
		creator.createProperty(patchName, patchCompatibleVersion);
		creator.createZip(patchZipFileName);
		
	}
	
	private void createProperty(String patchName, String patchCompatibleVersion) {
		String patchPath = Utils.getAbsolutePath("updates/patch_base/patch");
		String patchInfoPropPath = Utils.concatPaths(patchPath, "GENERIC", "config/patch_info.properties");
		
		Utils.writePropertyKeyValue(patchInfoPropPath, PATCH_NAME, patchName, false);
		Utils.writePropertyKeyValue(patchInfoPropPath, COMPATIBLE_SAHI_VERSION, patchCompatibleVersion, false);
		
	}
	
	private void createZip(String zipName) {
		String patchPath = Utils.getAbsolutePath("updates/patch_base");
		// ".zip" is added here, so the name passed in has no extension.
		String patchLocation = Utils.concatPaths(patchPath, zipName + ".zip");
		new ZipUtils().zip(Utils.concatPaths(patchPath, "patch"), patchLocation);
		System.out.println("Patch zip created at " + patchLocation);
	}
	
	/**
	 * Only warns: matching files are listed, but the patch is still built. Only direct children of
	 * the folder are checked, and the trailing comma of the collected list is cut off when
	 * printing.
	 */
	private void checkForMinifiedFiles() {
		File minifiedFilePath = new File(Utils.getAbsolutePath("updates/patch_base/patch/GENERIC/htdocs/spr/"));
		List<String> minifyFileNames = Arrays.asList(MINIFY_FILE_NAMES.split(","));
		StringBuilder changedFileNames = null;
		if(minifiedFilePath.exists()) {
			File[] minifiedPathFiles = minifiedFilePath.listFiles();
			for(File minifiedPathFile : minifiedPathFiles) {
				if(minifyFileNames.contains(minifiedPathFile.getName())) {
					if(changedFileNames == null) {
						changedFileNames = new StringBuilder();
					} 
					changedFileNames.append(minifiedPathFile.getName() + ",");
				}
			}
		}
		
		if(changedFileNames != null) {
			System.out.println("Its not advisable to create patch with below mentioned files. Try to add the changes in the 'user_extensions.js' file. If you really want to ship the complete file make sure you have minified it before copying to the patch base directory");
			System.out.println("Files: " + changedFileNames.substring(0, changedFileNames.length()-1));
		}
	}
	

}
