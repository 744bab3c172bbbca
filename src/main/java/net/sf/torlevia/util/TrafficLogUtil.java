/*
 * Builds a static copy of a website from a folder of captured traffic. Each subfolder holds one
 * request and its response. The path in the request line picks the output file, and the captured
 * response body is copied there. A second helper deletes subfolders that only record a CONNECT
 * request.
 */
package net.sf.torlevia.util;

import java.io.File;
import java.io.IOException;

public class TrafficLogUtil {
	public static void main(String[] args) {
		String folderPath = "C:\\Users\\user\\Desktop\\2014_11_18";
		String outputFolder = "E:\\dev\\support\\web\\2014_11_18";
		createWebApp(folderPath, outputFolder);
	}

	private static void createWebApp(String folderPath, String outputFolder) {
		Utils.createDirectory(outputFolder);
		File folder = new File(folderPath);
		if (!folder.exists()) {
			System.out.println(folder + " does not exist!");
			return;
		}
		// Only subfolders are examined; a plain file leaves both finds null and is skipped.
		File[] list = folder.listFiles();
		for (int i = 0; i < list.length; i++) {
			File reqResFolder = list[i];
			File reqHeaderFile = null;
			File reqBodyFile = null;
			if (reqResFolder.isDirectory()) {
				File[] reqResFiles = reqResFolder.listFiles();
				for (int j = 0; j < reqResFiles.length; j++) {
					File file = reqResFiles[j];
					String fileName = file.getName();
					if (fileName.equals("request.header_unmodified.txt")) {
						reqHeaderFile = file;
					}
					// Any file whose name begins with this prefix counts as the body; when several
					// match, the last one listed wins.
					if (fileName.startsWith("response.body_unmodified")) {
						reqBodyFile = file;
					}
				}
			}
			if (reqHeaderFile != null && reqBodyFile != null) {
				String relPath = getRelativePath(reqHeaderFile);
				if (relPath != null) {
					File outFile = new File(outputFolder, relPath);
					// A last segment with no dot is treated as a folder, and the body is written
					// as its index.html.
					if (outFile.getName().indexOf(".") == -1) {
						outFile = new File(outFile, "index.html");
					}
					try {
						FileUtils.copyFile(reqBodyFile, outFile);
					} catch (IOException e) {
						System.out.println("Src: " + reqBodyFile);
						System.out.println("Dest: " + outFile);
						e.printStackTrace();
					}
				}
			}
		}
	}

	private static String getRelativePath(File reqHeaderFile) {
		String contents = Utils.readFileAsString(reqHeaderFile);
		int ix = contents.indexOf(" ");
		if (ix != -1) {
			int ix2 = contents.indexOf(" ", ix + 1);
			if (ix2 != -1) {
				String relativePath = contents.substring(ix, ix2).trim();
				if (relativePath.startsWith("/")) {
					relativePath = relativePath.substring(1);
				}
				int qIx = relativePath.indexOf("?");
				if (qIx != -1) {
					relativePath = relativePath.substring(0, qIx);
				}
				relativePath = relativePath.replace("://", "___");
				return relativePath;
			}
		}
		return null;
	}

	private static void deleteConnectRequests(String folderPath) {
		File folder = new File(folderPath);
		if (!folder.exists()) {
			System.out.println(folder + " does not exist!");
			return;
		}
		File[] list = folder.listFiles();
		for (int i = 0; i < list.length; i++) {
			File reqResFolder = list[i];
			if (reqResFolder.isDirectory()) {
				File[] reqResFiles = reqResFolder.listFiles();
				System.out.println("Checking: " + reqResFolder.getAbsolutePath());
				// A folder is deleted only when its single file is the request header and that
				// header starts with CONNECT.
				if (reqResFiles.length == 1 && reqResFiles[0].getName().equals("request.header_unmodified.txt")) {
					if (Utils.readFileAsString(reqResFiles[0].getAbsolutePath()).startsWith("CONNECT")) {
						System.out.println("Deleting: " + reqResFolder.getAbsolutePath());
						Utils.deleteDir(reqResFolder.getAbsolutePath());
					}
				}
			}
		}
	}
}
