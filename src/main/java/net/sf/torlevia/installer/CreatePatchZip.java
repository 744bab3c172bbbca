/*
 * Command-line entry that builds a patch zip from parsed command-line options. It maps each
 * comma-separated mode to its file list and then calls the inherited createZipFromModes with
 * isPatch true. That call copies the files per mode, writes a patch name property for GENERIC,
 * zips the destination folder under zipFileName and then deletes the per-mode folders.
 */
package net.sf.torlevia.installer;

import java.util.HashMap;
import java.util.Map;

import net.sf.torlevia.util.Utils;

public class CreatePatchZip extends CreateUpdatesZip {
    public static void main(String[] args) {
	    HashMap<String, String> map = Utils.parseCLInput(args);
	    CreatePatchZip createPatchZip = new CreatePatchZip();
	    String modes = map.get("modes");
	    String zipFileName = map.get("zipFileName");
	    String raltaFenDir = Utils.getAbsolutePath(map.get("raltaFenFolder"));
		String raltaFenDestDir = Utils.getAbsolutePath(map.get("raltaFenDestFolder"));
		// Each mode name doubles as the option key that holds that mode's comma-separated file
		// list.
		HashMap<String, String> modesMap = createPatchZip.fetchProperties(modes, map);
		System.out.println(modes);
		System.out.println(zipFileName);
	    System.out.println("modes.........." + modes);
	    System.out.println("zipFileName.........." + zipFileName);
	    System.out.println("raltaFenDir.........." + raltaFenDir);
	    System.out.println("raltaFenDestDir.........." + raltaFenDestDir);
	    for (Map.Entry<String, String> entry : modesMap.entrySet()) {
	        System.out.println("key.........." + entry.getKey());
	        System.out.println("value.........." + entry.getValue());
	    }
	    createPatchZip.createZipFromModes(modesMap, raltaFenDestDir, raltaFenDir, zipFileName, true);
	}
}
