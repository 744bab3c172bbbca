package net.sf.torlevia.manage;

import in.co.torlevia.distributed.DSync;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.util.FileUtils;
import net.sf.torlevia.util.Utils;
import net.sf.torlevia.util.ZipUtils;

/**
 * The jar libraries of userdata/extlib (and of extlib/support, the support patches): upload,
 * list, delete, and sync to nodes. A sync ships the jars to the node's temp/sync_jars folder,
 * after which the node copies them into its extlib folder and restarts.
 */
public class ManageLibraries {
	private static final Logger logger = Logger.getLogger(ManageLibraries.class.getName());
	private static final String SYNC_DEST_FOLDER = "temp/sync_jars";

	private static String getUploadTempFolder() {
		return Utils.concatPaths(Configuration.getTempDir(), "upload_jars");
	}

	private static String getSyncZipPath() {
		return Utils.concatPaths(Configuration.getTempDir(), "sync_jars.zip");
	}

	private static String getLibFolder(boolean isSupport) {
		return Configuration.getAbsoluteUserPath(isSupport ? "extlib/support" : "extlib");
	}

	/**
	 * Saves the request body as the jar named by the fileName parameter in the upload temp folder.
	 */
	public static String uploadJarFiles(HttpRequest request) {
		String fileName = new File(request.getParameter("fileName")).getName();
		String folder = getUploadTempFolder();
		Utils.createDirectory(folder);
		Utils.writeFile(request.data(), Utils.concatPaths(folder, fileName), true);
		return "Success: uploaded " + fileName;
	}

	/**
	 * Zips the jars of extlibPath (relative to userdata; blank means the uploaded jars) for
	 * syncJarFiles. The answer holds "Success" when there was a jar to zip.
	 */
	public static String prepareSyncJars(String extlibPath) {
		String folder = Utils.isBlankOrNull(extlibPath) ? getUploadTempFolder() : Configuration.getAbsoluteUserPath(extlibPath);
		List<String> jars = getJarNames(new File(folder));
		if (jars.isEmpty()) {
			return "Failure: no jar files in " + folder;
		}
		ArrayList<String> paths = new ArrayList<String>();
		for (String jar : jars) {
			paths.add(Utils.concatPaths(folder, jar));
		}
		try {
			Utils.createDirectory(Configuration.getTempDir());
			Utils.deleteFile(getSyncZipPath());
			// The jars are not script files: no per-file access check (isConfig).
			ZipUtils.doNotRestrictZipForZipFiePath(paths, new File(folder).getCanonicalPath(), getSyncZipPath(), true);
		} catch (IOException e) {
			logger.warning(Utils.getStackTraceString(e));
			return "Failure: " + e.getMessage();
		}
		return "Success: " + jars.size() + " jar files ready to sync";
	}

	/**
	 * Ships the zipped jars to node (host:port) and has it copy them into its extlib folder (its
	 * support folder with isSyncSupport) and restart. The answer tells the page which of its
	 * elements shows the result: successId or failureId, in place of loadingId.
	 */
	public static String syncJarFiles(String node, boolean isSyncSupport, String loadingId, String successId, String failureId, String extlibPath) {
		String resultId = successId;
		String message;
		try {
			if (!new File(getSyncZipPath()).exists()) {
				message = prepareSyncJars(extlibPath);
				if (!message.contains("Success")) throw new Exception(message);
			}
			new DSync().sync(node, SYNC_DEST_FOLDER, Utils.readFile(getSyncZipPath()));
			Utils.readURLThrowException("http://" + node + "/_s_/dyn/pro/Worker_copyAndRestartNode?isSupport=" + isSyncSupport);
			message = "Jar files synced to " + node + "; it restarts now.";
			logger.info(message);
		} catch (Exception e) {
			resultId = failureId;
			message = "Jar files sync to " + node + " failed: " + e.getMessage();
			logger.warning(Utils.getStackTraceString(e));
		}
		return "{\"node\":" + Utils.quote(node) + ",\"loadingId\":" + Utils.quote(loadingId) + ",\"resultId\":" + Utils.quote(resultId)
				+ ",\"message\":" + Utils.quote(message) + "}";
	}

	/**
	 * The jar names in extlib, or in extlib/support with isSupport, as a JSON array.
	 */
	public static String getFilesFromDir(boolean isSupport) {
		return Utils.toJSON(getJarNames(new File(getLibFolder(isSupport))));
	}

	private static List<String> getJarNames(File folder) {
		List<String> names = new ArrayList<String>();
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile() && file.getName().toLowerCase().endsWith(".jar")) names.add(file.getName());
			}
		}
		Collections.sort(names);
		return names;
	}

	/**
	 * Both lists are comma separated jar names, of extlib/support and of extlib.
	 */
	public static String deleteJarFiles(String supportFiles, String extFiles) {
		List<String> deleted = new ArrayList<String>();
		List<String> failed = new ArrayList<String>();
		deleteJarFiles(supportFiles, true, deleted, failed);
		deleteJarFiles(extFiles, false, deleted, failed);
		String result = "Deleted: " + String.join(", ", deleted);
		if (!failed.isEmpty()) result += "\nCould not delete: " + String.join(", ", failed);
		return result;
	}

	private static void deleteJarFiles(String files, boolean isSupport, List<String> deleted, List<String> failed) {
		if (Utils.isBlankOrNull(files)) return;
		for (String name : files.split(",")) {
			name = new File(name.trim()).getName();
			if (name.isEmpty()) continue;
			if (Utils.deleteFile(Utils.concatPaths(getLibFolder(isSupport), name))) {
				deleted.add(name);
			} else {
				failed.add(name);
			}
		}
	}

	/**
	 * On a node: copies the jars that a sync left in temp/sync_jars into extlib (extlib/support
	 * with isSupport), then restarts the server through userdata/bin/restart.sh (restart.bat).
	 */
	public static void copyAndRestartNode(boolean isSupport) {
		String syncFolder = Configuration.getAbsoluteUserPath(SYNC_DEST_FOLDER);
		String libFolder = getLibFolder(isSupport);
		Utils.createDirectory(libFolder);
		try {
			for (String jar : getJarNames(new File(syncFolder))) {
				FileUtils.copyFile(Utils.concatPaths(syncFolder, jar), Utils.concatPaths(libFolder, jar));
			}
			Utils.deleteDir(syncFolder);
			String binFolder = Configuration.getAbsoluteUserPath("bin");
			if (Utils.isWindows()) {
				Utils.executeCommand(new String[] { "cmd", "/c", "start", Utils.concatPaths(binFolder, "restart.bat") });
			} else {
				new ProcessBuilder(Utils.concatPaths(binFolder, "restart.sh")).start();
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	public static void removeUploadTempFolder() {
		Utils.deleteDir(getUploadTempFolder());
		Utils.deleteFile(getSyncZipPath());
	}
}
