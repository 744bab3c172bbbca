/*
 * Downloads a zip of a remote folder from the source host's Synchronizer_pullFile endpoint, saves
 * it to a timestamped temp file, unpacks it into the destination folder and deletes the temp zip.
 */
package in.co.torlevia.distributed;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;

import net.sf.torlevia.util.Utils;
import net.sf.torlevia.util.ZipUtils;

public class DPull {
	public void pullFile(String sourceHost, String sourcePort, String originFolder, String destFolder, String ignorePattern) {
		try {
			String url = "http://" + sourceHost + ":" + sourcePort
					+ "/_s_/dyn/pro/Synchronizer_pullFile?originFolder=" + Utils.encode(originFolder) + "&ignorePattern=" + Utils.encode(ignorePattern);
			byte[] bytes = Utils.readURL(url);
			// Create the destination before unzipping into it; an existing folder is left as is.
			new File(destFolder).mkdirs();
			String zipFilePath = Utils.concatPaths(System.getProperty("java.io.tmpdir"), Utils.getFormattedDateForFile(new Date()) + "_pullFile.zip");
			File file = new File(zipFilePath);
			try {
				FileOutputStream out = new FileOutputStream(file);
				try {
					out.write(bytes);
					out.flush();
				} finally {
					out.close();
				}
				new ZipUtils().unzip(zipFilePath, destFolder);
			} finally {
				// Runs whether writing or unzipping succeeded, so the temp zip is removed once the
				// download has arrived.
				Utils.deleteFile(zipFilePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		HashMap<String, String> map = Utils.parseCLInput(args);
		// Arguments absent from the parsed map reach pullFile as null.
		new DPull().pullFile(map.get("sourceHost"), map.get("sourcePort"), map.get("originFolder"), map.get("destFolder"), map.get("ignorePattern"));
	}
}
