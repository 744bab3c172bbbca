/*
 * Writes and reads zip archives on disk. Archives are built either from a directory walk
 * (listFiles) or from a caller list filtered by existence and an ignore regex; each file is then
 * streamed into one ZipOutputStream under a name made relative to a base folder. The instance zip
 * methods run Utils access checks on the target and each file, while the static
 * doNotRestrictZipForZipFiePath variants skip the target check and, with isConfig, the per-file
 * check too. Most methods log IOExceptions as warnings and carry on with the next file instead of
 * throwing. unzip extracts entries below a base folder, optionally through Properties, list
 * returns entry names, and zipArtifacts stores files under names chosen by the caller.
 */
package net.sf.torlevia.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.sf.torlevia.config.Configuration;

public class ZipUtils{
	private static final Logger logger = Logger.getLogger(ZipUtils.class.getName());

	/**
	 * Chunk size for unzip's copy loop; the zip methods use their own 1024-byte arrays.
	 */
	static final int BUFFER = 2048;
	/**
	 * Passes isConfig false, so each listed file is still access-checked.
	 */
	public static void doNotRestrictZipForZipFiePath(final ArrayList<String> filePaths, final String relativeBasePath, final String zipFilePath) {
		doNotRestrictZipForZipFiePath(filePaths, relativeBasePath, zipFilePath, false);
	}
	
	public static void doNotRestrictZipForZipFiePath(final ArrayList<String> filePaths, final String relativeBasePath, final String zipFilePath, boolean isConfig) {
		zipWithValidation(filePaths, relativeBasePath, zipFilePath, isConfig);
	}
	
	/**
	 * The target check runs outside any try, so whatever it throws reaches the caller and no
	 * archive is created.
	 */
	public void zip(final ArrayList<String> filePaths, final String relativeBasePath, final String zipFilePath) {
		Utils.validateFileAccessForDirectoriesThrowException(new File(zipFilePath));
		zipWithValidation(filePaths, relativeBasePath, zipFilePath);
	}

	private static void zipWithValidation(final ArrayList<String> filePaths, final String relativeBasePath, final String zipFilePath) {
		zipWithValidation(filePaths, relativeBasePath, zipFilePath, false);
	}
	
	private static void zipWithValidation(final ArrayList<String> filePaths, String relativeBasePath, final String zipFilePath, boolean isConfig) {
		// Normalising the base lets it be compared as a prefix with the forward-slash canonical
		// paths built below.
		relativeBasePath = Utils.makePathOSIndependent(relativeBasePath);
		byte data[] = new byte[1024];
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(zipFilePath));
			for (String filePath : filePaths) {
				try{
					if (Utils.isURL(filePath)) continue;
					// With isConfig true the per-file access check is skipped.
					if (!isConfig) {Utils.validateFileAccessForDirectoriesThrowException(new File(filePath));}
					// The canonical form resolves ".." and links, and slashes are made forward so
					// the prefix strip below works; files that do not exist are skipped.
					filePath = new File(filePath).getCanonicalPath().replace("\\", "/");
					if (!new File(filePath).exists()) {
						continue;
					}
					try (FileInputStream in = new FileInputStream(filePath)) {
					String replaced = filePath;
					// Windows paths are compared case-insensitively. Example: base "C:/Work/proj"
					// and file "c:/work/proj/src/a.txt" give "/src/a.txt", then "src/a.txt" after
					// the leading slash is dropped. Files outside the base keep their full path as
					// the entry name.
					if (Utils.isWindows()) {
						replaced = filePath.toLowerCase().startsWith(relativeBasePath.toLowerCase()) 
								? filePath.substring(relativeBasePath.length()) : filePath;
					} else {
						replaced = filePath.startsWith(relativeBasePath) ? filePath.substring(relativeBasePath.length()) : filePath;
					}
					replaced = replaced.replace("//", "/");
					if (replaced.startsWith("/")) replaced = replaced.substring(1);
					out.putNextEntry(new ZipEntry(replaced)); 
			        int len; 
			        while ((len = in.read(data)) > 0) 
			        { 
			          out.write(data, 0, len); 
			        } 
			        out.closeEntry(); 
			        in.close(); 
					}
				}catch(FileAccessException e) {
					logger.warning(Utils.getStackTraceString(e));
				}catch(IOException e) {
					logger.warning(Utils.getStackTraceString(e));
				}
		        
			}
		} catch (IOException e) {
			logger.warning(Utils.getStackTraceString(e));
		}finally {
			try {
				if(out != null)out.close();
			} catch (IOException e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}
	}
	
	/**
	 * Entry names come from the map keys, stripped against the folder in the same way as
	 * zipWithValidation, and content comes from the values. ConcurrentHashMap iteration order is
	 * unspecified, so entry order is too.
	 */
	public static void zipFromFileData(final String originFolder, final String zipFilePath, final ConcurrentHashMap<String, byte[]> transformationData) {
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(zipFilePath));
			File basePath = new File(originFolder);
			String relativeBasePath = Utils.makePathOSIndependent(Utils.getAbsolutePath(basePath));
			for (Map.Entry<String,byte[]> entry : transformationData.entrySet()) {
				try{					
					String filePath = entry.getKey();
					String replaced = filePath;
					if(Utils.isWindows()) {
						replaced = filePath.toLowerCase().startsWith(relativeBasePath.toLowerCase()) 
							? filePath.substring(relativeBasePath.length()) : filePath;
					}else {
						replaced = filePath.startsWith(relativeBasePath) ? filePath.substring(relativeBasePath.length()) : filePath;
					}
					replaced = replaced.replace("//", "/");
					if (replaced.startsWith("/")) replaced = replaced.substring(1);
					out.putNextEntry(new ZipEntry(replaced));
					byte[] data = entry.getValue();
					// data prefixed with "(String)" holds a file path whose content is zipped instead
					byte[] prefix = "(String)".getBytes(StandardCharsets.UTF_8);
					// copyOfRange pads arrays shorter than the prefix with zeros, so they never
					// match and are written as they are.
					String dataStr = new String(Arrays.copyOfRange(data, 0, prefix.length), StandardCharsets.UTF_8);
					if (dataStr.equals("(String)")) {
						dataStr = new String(Arrays.copyOfRange(data, prefix.length, data.length), StandardCharsets.UTF_8);
						data = Utils.readFile(dataStr);
					}
					out.write(data, 0, data.length);
					out.closeEntry();
				}catch(FileAccessException e) {
					logger.warning(Utils.getStackTraceString(e));
				}catch(IOException e) {
					logger.warning(Utils.getStackTraceString(e));
				}
			}
			
		} catch (IOException e) {
			logger.warning(Utils.getStackTraceString(e));
		} finally
		{
			try {
				if(out != null)out.close();
			} catch (IOException e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}
	}
	
	/**
	 * A null ignore pattern keeps every file found under the folder.
	 */
	public void zip(final String originFolder, final String zipFilePath) {
		zip(originFolder, null, zipFilePath);
	}
	
	/**
	 * The folder's absolute path is the base, so entry names are relative to it.
	 */
	public static void doNotRestrictZipForZipFiePath(final String originFolder, final String ignorePattern, final String zipFilePath) {
		ArrayList<String> paths = new ArrayList<String>();
		File basePath = new File(originFolder);
		listFiles(basePath, ignorePattern , paths);
		doNotRestrictZipForZipFiePath(paths, Utils.makePathOSIndependent(Utils.getAbsolutePath(basePath)), zipFilePath);
	}
	
	public void zip(final String originFolder, final String ignorePattern, final String zipFilePath) {
		ArrayList<String> paths = new ArrayList<String>();
		File basePath = new File(originFolder);
		listFiles(basePath, ignorePattern , paths);
		zip(paths, Utils.makePathOSIndependent(Utils.getAbsolutePath(basePath)), zipFilePath);
	}
	
	public static void doNotRestrictZipForZipFiePath(final String originFolder, final String ignorePattern, final String zipFilePath, final ArrayList<String> zipPaths) {
		doNotRestrictZipForZipFiePath(originFolder, ignorePattern, zipFilePath, zipPaths, false);
	}
	
	/**
	 * Filters the caller's list in place. The i-- keeps the index on the element that slides into
	 * the removed slot. Matching uses String.matches, so the regex must cover the whole path, e.g.
	 * ".*\\.log" drops "a/b.log".
	 */
	public static void doNotRestrictZipForZipFiePath(final String originFolder, final String ignorePattern, final String zipFilePath, final ArrayList<String> zipPaths, boolean isConfig ) {
		File basePath = new File(originFolder);
		for (int i = 0; i < zipPaths.size(); i++) {
			if (!new File(zipPaths.get(i)).exists()
					|| (ignorePattern != null && zipPaths.get(i).matches(ignorePattern))) {
				zipPaths.remove(zipPaths.get(i));
				i--;
			}
		}
		doNotRestrictZipForZipFiePath(zipPaths, Utils.makePathOSIndependent(Utils.getAbsolutePath(basePath)), zipFilePath, isConfig);
	}
	
	/**
	 * Same in-place filtering as the static variant, but the archive is then written through the
	 * validating zip.
	 */
	public void zip(final String originFolder, final String ignorePattern, final String zipFilePath, final ArrayList<String> zipPaths) {
		File basePath = new File(originFolder);
		for (int i = 0; i < zipPaths.size(); i++) {
			if (!new File(zipPaths.get(i)).exists()
					|| (ignorePattern != null && zipPaths.get(i).matches(ignorePattern))) {
				zipPaths.remove(zipPaths.get(i));
				i--;
			}
		}
		zip(zipPaths, Utils.makePathOSIndependent(Utils.getAbsolutePath(basePath)), zipFilePath);
	}
	
	/**
	 * The ignore regex is also tested on directories, so a matching folder prunes its whole
	 * subtree. Only regular files are added, so empty folders leave no trace; an unlistable folder
	 * returns null and is skipped.
	 */
	static void listFiles(final File start, final String ignorePattern, final ArrayList<String> paths) {
		if (!start.exists()) {
			return;
		}
		String absolutePath = Utils.makePathOSIndependent(Utils.getAbsolutePath(start));
		if (ignorePattern != null && absolutePath.matches(ignorePattern)) {
			return;
		}
		if (!start.isDirectory()) {
			paths.add(absolutePath);
			return;
		}

		File[] files = start.listFiles();
		if (files == null) return;
		int len = files.length;
		for (int i = 0; i < len; i++) {
			listFiles(files[i], ignorePattern, paths);
		}
	}

	public void unzip(final String zipFilePath, final String basePath, Boolean isPropertiesFiles) {
		ZipFile zipfile = null;
		try {
			BufferedOutputStream dest = null;
			BufferedInputStream is = null;
			zipfile = new ZipFile(zipFilePath);
			String canonicalBasePath = new File(basePath).getCanonicalPath();

			for (Enumeration<? extends ZipEntry> e = zipfile.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				if (entry.isDirectory()) {
					continue;
				}
				// The check below compares canonical forms with a trailing separator. For base
				// "/out", entry "../x" resolves to "/x" and is skipped, and a sibling "/outer"
				// does not pass as a prefix.
				String filePath = basePath + "/"+ entry.getName();
				// skip entries that would be written outside the target folder
				if (!new File(filePath).getCanonicalPath().startsWith(canonicalBasePath + File.separator)) {
					continue;
				}
				filePath = new File(filePath).getAbsolutePath().replace("\\", "/");
				
				Utils.createNewFile(filePath);

				is = new BufferedInputStream(zipfile.getInputStream(entry));
				FileOutputStream fos = new FileOutputStream(filePath);
				// isPropertiesFiles is unboxed, so null throws here and the error is caught below.
				// In this branch the zip's properties are loaded first, then those read from
				// filePath, which override equal keys, and the result is stored to fos.
				if (isPropertiesFiles) {
					Properties props = new Properties();
					props.load(is);
				    try (FileInputStream existing = new FileInputStream(filePath)) {
				    	props.load(existing);
				    }
				    props.store(fos, null);
				    fos.close();
					
				}else {
					int count;
				    byte data[] = new byte[BUFFER];
				    dest = new BufferedOutputStream(fos, BUFFER);
				    while ((count = is.read(data, 0, BUFFER)) != -1) {
				    	dest.write(data, 0, count);
				    }
				    dest.flush();
				    dest.close();
				}
				
				is.close();
			}
		}catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}finally {
			if (zipfile != null) {
				try {
					zipfile.close();
				} catch (IOException e) {
					logger.warning(Utils.getStackTraceString(e));
				}
			}
		}
	}

	/**
	 * Extracts as raw bytes, without the Properties handling.
	 */
	public void unzip(final String zipFilePath, final String basePath) {
		unzip(zipFilePath, basePath, false);
	}
	
	/**
	 * Only file entries are listed. On failure the names gathered so far are returned, so the
	 * result is never null.
	 */
	public ArrayList<String> list(final String zipFilePath) {
		ArrayList<String> paths = new ArrayList<String>();
		try (ZipFile zipfile = new ZipFile(zipFilePath)) {
			for (Enumeration<? extends ZipEntry> e = zipfile.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				if (entry.isDirectory()) {
					continue;
				}
				String filePath = entry.getName();
				paths.add(filePath);
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return paths;
	}
	
	/**
	 * filePaths and fileNames are parallel: file i is stored as fileNames.get(i) with no path
	 * stripping. A file that cannot be opened is logged and gets no entry. A shorter fileNames
	 * list throws IndexOutOfBoundsException, which is not caught here.
	 */
	public void zipArtifacts(ArrayList<String> filePaths, ArrayList<String> fileNames, final String zipFilePath) {
		byte data[] = new byte[1024];
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(zipFilePath));
				for (int i=0;i<filePaths.size();i++) {
					try{
						String filePath = filePaths.get(i);
						try (FileInputStream in = new FileInputStream(filePath)) {
						String replaced=fileNames.get(i);
						out.putNextEntry(new ZipEntry(replaced)); 
				        int len; 
				        while ((len = in.read(data)) > 0) 
				        { 
				          out.write(data, 0, len); 
				        } 
				        out.closeEntry(); 
				        in.close(); 
						}
					}catch(IOException e) {
						logger.warning(Utils.getStackTraceString(e));
					}
			        
				}
		} catch (IOException e) {
			logger.warning(Utils.getStackTraceString(e));
		}finally {
			try {
				if(out != null)out.close();
			} catch (IOException e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}
	}
	
	/**
	 * Each key becomes a folder in the archive, and each name is read from
	 * Configuration.getImagesDir(); e.g. key "run1" and name "shot.png" give entry
	 * "run1/shot.png".
	 */
	public void zipArtifacts(Map<String, ArrayList<String>> artifactsMap, String zipFilePath) {
		byte buffer[] = new byte[1024];
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(zipFilePath));
			for (Map.Entry<String, ArrayList<String>> entry : artifactsMap.entrySet()) {
				ArrayList<String> nameList = entry.getValue();
				for (String name : nameList) {
					try (FileInputStream in = new FileInputStream(Utils.concatPaths(Configuration.getImagesDir(), name))) {
					out.putNextEntry(new ZipEntry(entry.getKey() + "/" + name));
					int len;
					while ((len = in.read(buffer)) > 0) {
						out.write(buffer, 0, len);
					}
					in.close();
					} catch (IOException e) {
						logger.warning(Utils.getStackTraceString(e));
					}
				}
			}
			out.closeEntry();
		} catch (IOException e) {
			logger.warning(Utils.getStackTraceString(e));
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}
	}

	
}
