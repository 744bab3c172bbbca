package in.co.torlevia.distributed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

/**
 * Element info recorded for healing lives in a properties file per script, under an autoheal
 * folder inside the scripts folder, so it travels with the scripts to the nodes and back.
 */
public class Autoheal {
	private static final Logger logger = Logger.getLogger(Autoheal.class.getName());

	/**
	 * A relative scripts folder gives a relative autoheal folder.
	 */
	public static String getAutohealDirPath(String scriptsDirPath) {
		return Utils.concatPaths(scriptsDirPath, "autoheal");
	}

	/**
	 * Script "a/b.sah" gives "&lt;scriptsDirPath&gt;/autoheal/a/b.sah.properties".
	 */
	public static String getAutohealFilePath(String scriptsDirPath, String relFilePath) {
		return Utils.concatPaths(getAutohealDirPath(scriptsDirPath), relFilePath + ".properties");
	}

	/**
	 * Stores elInfo under the accessor, keeping the other entries of the file.
	 */
	public static synchronized void saveElInfo(String filePath, String elAccessor, String elInfo) {
		Properties props = new Properties();
		File file = new File(filePath);
		try {
			if (file.exists()) {
				FileInputStream in = new FileInputStream(file);
				try {
					props.load(in);
				} finally {
					in.close();
				}
			}
			props.setProperty(elAccessor, elInfo);
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				props.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}
}
