package net.sf.torlevia.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.sf.torlevia.config.Configuration;

/**
 * Static helpers shared by the whole project: files and paths, strings, URLs, processes, ids,
 * dates, reflection and properties files.
 *
 * Paths: a base path that names an existing file stands for the folder holding it, so a path
 * relative to a script or suite file is joined to (or taken from) that file's folder.
 */
public class Utils {
	private static final Logger logger = Logger.getLogger(Utils.class.getName());

	/** Contents kept by readCachedFile, keyed by path; emptied when settings files change. */
	private static final Map<String, byte[]> fileCache = new ConcurrentHashMap<String, byte[]>();

	/** Suite ids start with "sahi_" and script ids with "sc_"; SuiteLoaderBase tells them apart so. */
	private static final String SUITE_ID_PREFIX = "sahi_";
	private static final String SCRIPT_ID_PREFIX = "sc_";
	private static final String CHILD_SESSION_MARKER = "__child_";

	private static final String FILE_DATE_FORMAT = "yyyy_MM_dd__HH_mm_ss_SSS";
	private static final String FILE_DATE_SUFFIX_REGEX = "__\\d{4}_\\d{2}_\\d{2}__\\d{2}_\\d{2}_\\d{2}_\\d{3}$";

	/** The characters a file name cannot hold, and the token each is stored as on disk. */
	private static final String[][] FILE_NAME_TOKENS = { { "/", "_TFC_FS_" }, { "\\", "__TFC_BS__" },
			{ ":", "__TFC_COL__" }, { "*", "__TFC__AST__" }, { "?", "__TFC_QM__" }, { "\"", "__TFC_DQ__" },
			{ "<", "__TFC__LT__" }, { ">", "__TFC__GT__" }, { "|", "__TFC__BAR__" } };

	private static long lastUniqueMillis;

	// ---- files and paths ----

	public static void clearFileCache() {
		fileCache.clear();
	}

	public static void createDirectory(String path) {
		new File(path).mkdirs();
	}

	/** Makes the missing parent folders, then the file if it does not exist yet. */
	public static void createNewFile(File file) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) parent.mkdirs();
		if (!file.exists()) file.createNewFile();
	}

	public static void createNewFile(String path) throws IOException {
		createNewFile(new File(path));
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	/** Deletes the folder with everything in it; linked folders are unlinked, not emptied. */
	public static boolean deleteDir(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory() && !Files.isSymbolicLink(child.toPath())) deleteDir(child);
				else child.delete();
			}
		}
		return dir.delete();
	}

	public static boolean deleteDir(String path) {
		return deleteDir(new File(path));
	}

	/** The file's text (UTF-8), or "" when the file is missing. */
	public static String getfileDataIfExists(File file) {
		if (!file.exists()) return "";
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			logger.warning(getStackTraceString(e));
			return "";
		}
	}

	/**
	 * Joins path2 to path1 with the separator path1 already uses (slash or backslash, else the system's).
	 * An absolute path2 (or a URL) is returned as it is; a URL path1 is joined with "/"; a path1
	 * naming an existing file (here, or under userdata when relative, as suites copied for a
	 * distributed run are) is replaced by its folder.
	 */
	public static String concatPaths(String path1, String path2) {
		if (path1.isEmpty() || isAbsolutePath(path2) || isURL(path2)) return path2;
		if (isURL(path1)) return path1.replaceAll("/+$", "") + "/" + path2;
		File base = new File(path1);
		if (base.isFile()) {
			path1 = base.getAbsoluteFile().getParent();
		} else if (!base.isAbsolute() && new File(Configuration.getAbsoluteUserPath(path1)).isFile()) {
			if (base.getParent() == null) return path2;
			path1 = base.getParent();
		}
		String separator = path1.contains("/") ? "/" : path1.contains("\\") ? "\\" : File.separator;
		return path1 + (path1.endsWith("/") || path1.endsWith("\\") ? "" : separator) + path2;
	}

	public static String concatPaths(String path1, String path2, String path3) {
		return concatPaths(concatPaths(path1, path2), path3);
	}

	/**
	 * With relative true, the same as concatPaths(path1, path2). With false the result is
	 * resolved: against a URL path1 as a URL, otherwise to the form getAbsolutePath gives.
	 */
	public static String concatPaths(String path1, String path2, boolean relative) {
		if (relative) return concatPaths(path1, path2);
		if (isURL(path1)) {
			try {
				return new URL(new URL(path1), path2).toString();
			} catch (MalformedURLException e) {
				logger.warning(getStackTraceString(e));
			}
		}
		return getAbsolutePath(concatPaths(path1, path2));
	}

	private static boolean isAbsolutePath(String path) {
		return path.startsWith("/") || path.startsWith("\\") || path.matches("^[A-Za-z]:[\\\\/].*");
	}

	/** The canonical path ("..", "." and links resolved), or the absolute one if that fails. */
	public static String getAbsolutePath(File file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			return file.getAbsolutePath();
		}
	}

	/** With osIndependent true, backslashes become "/". */
	public static String getAbsolutePath(File file, boolean osIndependent) {
		String path = getAbsolutePath(file);
		return osIndependent ? path.replace('\\', '/') : path;
	}

	public static String getAbsolutePath(String path) {
		return getAbsolutePath(new File(path));
	}

	/** path relative to base, with "/" separators ("../" where path lies outside base). */
	public static String getRelativePath(String path, String base) {
		File baseFile = new File(base);
		if (baseFile.isFile()) baseFile = baseFile.getAbsoluteFile().getParentFile();
		Path basePath = baseFile.toPath().toAbsolutePath().normalize();
		Path target = Paths.get(path).toAbsolutePath().normalize();
		return basePath.relativize(target).toString().replace('\\', '/');
	}

	/** True when child is parent itself or lies inside it. */
	public static boolean isChildPath(String child, String parent) {
		Path parentPath = Paths.get(parent).toAbsolutePath().normalize();
		return Paths.get(child).toAbsolutePath().normalize().startsWith(parentPath);
	}

	/** Turns the tokens that stand for characters a file name cannot hold back into them. */
	public static String deSanitizeFileName(String fileName) {
		for (String[] token : FILE_NAME_TOKENS) {
			fileName = fileName.replace(token[1], token[0]);
		}
		return fileName;
	}

	public static String getFlowchartsCustomFnsDirName() {
		return "customfunctions";
	}

	// ---- properties files ----

	public static String getPropertyValue(String key, String filePath) throws IOException {
		return loadProperties(filePath).getProperty(key);
	}

	/**
	 * One "key=value" line for each key of filePath1, sorted; the value comes from filePath2
	 * where that file sets the key, else from filePath1.
	 */
	public static String getPropertiesToDisplay(String filePath1, String filePath2) throws IOException {
		Properties shown = loadProperties(filePath1);
		Properties overrides = loadProperties(filePath2);
		StringBuilder sb = new StringBuilder();
		for (String key : new TreeSet<String>(shown.stringPropertyNames())) {
			sb.append(key).append("=").append(overrides.getProperty(key, shown.getProperty(key))).append("\n");
		}
		return sb.toString();
	}

	/** In properties text, masks the value of key. */
	public static String hideProperty(String key, String properties) {
		if (properties == null) return null;
		return properties.replaceAll("(?m)^(\\s*" + Pattern.quote(key) + "\\s*[=:]).*$", "$1*****");
	}

	/**
	 * Replaces $name and ${name} with the system property of that name; with useEnv an unset
	 * property falls back to the environment variable. Unknown names stay as they are.
	 */
	public static String expandSystemProperties(String s, boolean useEnv) {
		Matcher matcher = Pattern.compile("\\$\\{([\\w.]+)\\}|\\$([A-Za-z_][\\w.]*)").matcher(s);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
			String value = System.getProperty(name);
			if (value == null && useEnv) value = System.getenv(name);
			matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? matcher.group() : value));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	// ---- strings ----

	public static boolean isBlankOrNull(String s) {
		return isBlankOrNull(s, false);
	}

	/** With trim, a string of only whitespace counts as blank too. */
	public static boolean isBlankOrNull(String s, boolean trim) {
		return s == null || (trim ? s.trim() : s).isEmpty();
	}

	/**
	 * Whether s matches re. An re written as /pattern/ is a regular expression found anywhere in
	 * s; any other re must equal s. A null s or re never matches.
	 */
	public static boolean areSame(String s, String re, boolean ignoreCase) {
		if (s == null || re == null) return false;
		if (re.length() > 1 && re.startsWith("/") && re.endsWith("/")) {
			int flags = ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
			return Pattern.compile(re.substring(1, re.length() - 1), flags).matcher(s).find();
		}
		return ignoreCase ? s.equalsIgnoreCase(re) : s.equals(re);
	}

	public static String escapeDoubleQuotesAndBackSlashes(String s) {
		if (s == null) return null;
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/** Escapes &amp; &lt; &gt; &quot; and &apos;, the reverse of revertEscapeForXML. */
	public static String escapeForXML(String s) {
		if (s == null) return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	public static String escapeHTML(String s) {
		if (s == null) return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	/** &lt;name&gt;value&lt;/name&gt; with the value escaped; a null value gives an empty tag. */
	public static String createSimpleXMLTag(String name, String value) {
		return "<" + name + ">" + (value == null ? "" : escapeForXML(value)) + "</" + name + ">";
	}

	public static String filterNulCharacter(String s) {
		if (s == null) return null;
		return s.replace("\u0000", "");
	}

	/** Splits at commas outside quote characters, dropping the quotes and trimming each token. */
	public static String[] getCommaSeparatedTokens(String s, char quote) {
		List<String> tokens = new ArrayList<String>();
		StringBuilder token = new StringBuilder();
		boolean quoted = false;
		for (char c : s.toCharArray()) {
			if (c == quote) quoted = !quoted;
			else if (c == ',' && !quoted) {
				tokens.add(token.toString().trim());
				token.setLength(0);
			} else token.append(c);
		}
		tokens.add(token.toString().trim());
		return tokens.toArray(new String[0]);
	}

	public static List<Integer> getIntListFromStrArray(String[] values) {
		List<Integer> list = new ArrayList<Integer>();
		for (String value : values) {
			list.add(Integer.parseInt(value.trim()));
		}
		return list;
	}

	public static String getString(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public static byte[] getBytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** Reads length bytes at most, or the whole stream when length is negative. */
	public static byte[] getBytes(InputStream in, int length) throws IOException {
		return length < 0 ? in.readAllBytes() : in.readNBytes(length);
	}

	public static String getSeparatorLine() {
		return "-".repeat(80);
	}

	/** The pattern a data-drive cell of a scenario file must match: a data file, with an optional "#sheet". */
	public static String getScenarioDataDriveValidPattern() {
		return "^.+\\.(csv|xls|xlsx)(#.+)?$";
	}

	public static String getStackTraceString(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** With forHTML, the trace is HTML-escaped and its line breaks become &lt;br/&gt;. */
	public static String getStackTraceString(Throwable e, boolean forHTML) {
		String trace = getStackTraceString(e);
		return forHTML ? escapeHTML(trace).replace("\n", "<br/>") : trace;
	}

	// ---- URLs ----

	/** A null value encodes as empty, as query strings carry unset values. */
	public static String encode(String s) {
		return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	public static String decode(String s) {
		return decode(s, true);
	}

	/** With plusIsSpace false, a "+" stays a "+" (as decodeURIComponent leaves it). */
	public static String decode(String s, boolean plusIsSpace) {
		return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	// ---- processes ----

	/** Splits a command line at whitespace; text inside double or single quotes stays one token, without the quotes. */
	public static String[] getCommandTokens(String command) {
		List<String> tokens = new ArrayList<String>();
		StringBuilder token = new StringBuilder();
		char quote = 0;
		boolean inToken = false;
		for (char c : command.toCharArray()) {
			if (quote != 0) {
				if (c == quote) quote = 0;
				else token.append(c);
			} else if (c == '"' || c == '\'') {
				quote = c;
				inToken = true;
			} else if (Character.isWhitespace(c)) {
				if (inToken) tokens.add(token.toString());
				token.setLength(0);
				inToken = false;
			} else {
				token.append(c);
				inToken = true;
			}
		}
		if (inToken) tokens.add(token.toString());
		return tokens.toArray(new String[0]);
	}

	/** Runs the command, waits for it and returns its output (stdout and stderr together). */
	public static String executeCommand(String[] command) throws IOException, InterruptedException {
		return runProcess(command, true, 0);
	}

	public static String executeCommand(String command) throws IOException, InterruptedException {
		return executeCommand(getCommandTokens(command));
	}

	public static String executeCommand(String command, boolean wait, int timeoutMillis) throws IOException, InterruptedException {
		return executeCommand(command, wait, (long) timeoutMillis);
	}

	/**
	 * With wait false the command is only started and "" is returned. With wait true its output
	 * is returned; a process still running after timeoutMillis (0: no limit) is killed.
	 */
	public static String executeCommand(String command, boolean wait, long timeoutMillis) throws IOException, InterruptedException {
		return runProcess(getCommandTokens(command), wait, timeoutMillis);
	}

	/** Runs the command in the folder dir, waits for it and returns its output. */
	public static String executeCommand(String[] command, String dir) throws IOException, InterruptedException {
		return runProcess(command, new File(dir), true, 0);
	}

	/** Starts the command and hands back its process, for callers that read its output themselves. */
	public static Process executeAndGetProcess(String[] command) throws IOException {
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	/** Runs the command and waits for it, keeping its output, error text and exit value apart. */
	public static ProcessResult executeCommandAndGetOutput(String[] command) throws IOException, InterruptedException {
		Process process = new ProcessBuilder(command).start();
		ByteArrayOutputStream error = new ByteArrayOutputStream();
		Thread reader = new Thread(() -> {
			try (InputStream in = process.getErrorStream()) {
				in.transferTo(error);
			} catch (IOException e) {
				logger.warning(getStackTraceString(e));
			}
		});
		reader.start();
		byte[] data = process.getInputStream().readAllBytes();
		int exitValue = process.waitFor();
		reader.join();
		return new ProcessResult(data, new String(error.toByteArray()), exitValue);
	}

	private static String runProcess(String[] command, boolean wait, long timeoutMillis) throws IOException, InterruptedException {
		return runProcess(command, null, wait, timeoutMillis);
	}

	private static String runProcess(String[] command, File dir, boolean wait, long timeoutMillis) throws IOException, InterruptedException {
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
		if (!wait) {
			builder.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			return "";
		}
		final Process process = builder.start();
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		Thread reader = new Thread(() -> {
			try (InputStream in = process.getInputStream()) {
				in.transferTo(output);
			} catch (IOException e) {
				logger.warning(getStackTraceString(e));
			}
		});
		reader.start();
		if (timeoutMillis > 0) {
			if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) process.destroyForcibly();
		} else {
			process.waitFor();
		}
		reader.join();
		return new String(output.toByteArray());
	}

	// ---- ids, dates and sessions ----

	public static String generateId() {
		return SUITE_ID_PREFIX + UUID.randomUUID().toString().replace("-", "");
	}

	public static String generateScriptId() {
		return SCRIPT_ID_PREFIX + UUID.randomUUID().toString().replace("-", "");
	}

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	/** The current time in milliseconds, but always greater than any value returned before. */
	public static synchronized long currentTimeMillisUnique() {
		lastUniqueMillis = Math.max(System.currentTimeMillis(), lastUniqueMillis + 1);
		return lastUniqueMillis;
	}

	/** For example 2024_03_01__14_05_09_123. */
	public static String getFormattedDateForFile(Date date) {
		return new SimpleDateFormat(FILE_DATE_FORMAT).format(date);
	}

	/** name__browser__date: unique, because the date comes from currentTimeMillisUnique. */
	public static String createLogFileName(String name, String browser) {
		String safeName = String.valueOf(name).replaceAll("[\\\\/:*?\"<>|]", "_");
		return safeName + "__" + browser + "__" + getFormattedDateForFile(new Date(currentTimeMillisUnique()));
	}

	/** The name part of an id from createLogFileName; any other id is returned as it is. */
	public static String getScriptNameFromLogFileName(String logFileName) {
		String nameAndBrowser = logFileName.replaceFirst(FILE_DATE_SUFFIX_REGEX, "");
		if (nameAndBrowser.equals(logFileName)) return logFileName;
		int ix = nameAndBrowser.lastIndexOf("__");
		return ix == -1 ? nameAndBrowser : nameAndBrowser.substring(0, ix);
	}

	/** A new child session id of sessionId; stripChildSessionId gives sessionId back. */
	public static String addChildSessionId(String sessionId) {
		return sessionId + CHILD_SESSION_MARKER + UUID.randomUUID().toString().replace("-", "");
	}

	/** The parent part of a child session id; any other id is returned as it is. */
	public static String stripChildSessionId(String sessionId) {
		int ix = sessionId.indexOf(CHILD_SESSION_MARKER);
		return ix == -1 ? sessionId : sessionId.substring(0, ix);
	}

	// ---- reflection ----

	public static Object invokeMethod(Class<?> clazz, String name) throws Exception {
		return invokeMethod(clazz, name, new Class<?>[0], new Object[0]);
	}

	/** Calls a public method; for an instance method, on a new instance made with the no-argument constructor. */
	public static Object invokeMethod(Class<?> clazz, String name, Class<?>[] types, Object[] args) throws Exception {
		Method method = clazz.getMethod(name, types);
		Object target = Modifier.isStatic(method.getModifiers()) ? null : clazz.getDeclaredConstructor().newInstance();
		return method.invoke(target, args);
	}

	public static Object invokeMethodOnInstance(Class<?> clazz, String name, Object instance, Class<?>[] types, Object[] args) throws Exception {
		return clazz.getMethod(name, types).invoke(instance, args);
	}

	public static Object invokeStaticMethod(Class<?> clazz, String name, Class<?>[] types, Object[] args) throws Exception {
		return clazz.getMethod(name, types).invoke(null, args);
	}

	// ---- passwords ----

	/** AES of text with a key made from salt; Base64 of the random IV followed by the cipher text. null on failure. */
	public static String encrypt(String text, String salt) {
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, keyFromSalt(salt), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] all = Arrays.copyOf(iv, iv.length + encrypted.length);
			System.arraycopy(encrypted, 0, all, iv.length, encrypted.length);
			return Base64.getEncoder().encodeToString(all);
		} catch (GeneralSecurityException e) {
			logger.warning(getStackTraceString(e));
			return null;
		}
	}

	/** Reverses encrypt with the same salt; null on failure. */
	public static String decrypt(String encrypted, String salt) {
		try {
			byte[] all = Base64.getDecoder().decode(encrypted);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, keyFromSalt(salt), new IvParameterSpec(all, 0, 16));
			return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			logger.warning(getStackTraceString(e));
			return null;
		}
	}

	private static SecretKeySpec keyFromSalt(String salt) throws GeneralSecurityException {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(salt.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}


	/** Human-readable date and time used in reports and for parsing times given in that form. */
	public static final SimpleDateFormat COMMON_DATE_FORMAT = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");

	/** Folders that file requests may use (empty: any) and may not use; see validateFileAccess. */
	private static List<String> accessibleDirs = new ArrayList<String>();
	private static List<String> notAccessibleDirs = new ArrayList<String>();
	/** Settings for readURL; 0 means no timeout. */
	private static int urlConnectionConnectTimeout = 0;
	private static int urlConnectionReadTimeout = 0;
	private static boolean urlConnectionFollowRedirectsInternal = true;

	// --- operating system ---

	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().contains("windows");
	}

	public static boolean isMac() {
		return System.getProperty("os.name").toLowerCase().contains("mac");
	}

	public static boolean isLinux() {
		return System.getProperty("os.name").toLowerCase().contains("linux");
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			logger.warning(getStackTraceString(e));
		}
	}

	/** Opens the folder in the file manager of the desktop. */
	public static void openDirInSystemExplorer(String dir) {
		String cmd = isWindows() ? "explorer" : (isMac() ? "open" : "xdg-open");
		try {
			new ProcessBuilder(cmd, dir).start();
		} catch (IOException e) {
			logger.warning(getStackTraceString(e));
		}
	}

	/**
	 * Command-line arguments of the tools are "-name value" pairs, e.g. "-host localhost -port 9999"
	 * gives {host=localhost, port=9999}. An option that is not given is absent (get returns null).
	 */
	public static HashMap<String, String> parseCLInput(String[] args) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			String name = args[i].startsWith("-") ? args[i].substring(1) : args[i];
			map.put(name, args[i + 1]);
		}
		return map;
	}

	// --- hosts and URLs ---

	public static boolean isLocalhost(String host) {
		try {
			return "localhost".equalsIgnoreCase(host) || host.equalsIgnoreCase(InetAddress.getLocalHost().getHostName());
		} catch (UnknownHostException e) {
			return false;
		}
	}

	/** True for a loopback address or an address of one of this machine's network interfaces. */
	public static boolean isLocalhostIPAddress(String host) {
		try {
			InetAddress address = InetAddress.getByName(host);
			return address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean isURL(String s) {
		return s != null && (s.startsWith("http://") || s.startsWith("https://"));
	}

	/** A script served by the flowcharts cloud carries its key in the x-tfc-key parameter. */
	public static boolean isTFCScriptURL(String url) {
		return isURL(url) && url.contains("x-tfc-key");
	}

	/** "a=1&b=x%20y" gives {a=1, b=x y}; names and values are URL-decoded. */
	public static Map<String, String> parseQueryString(String queryString) {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : queryString.split("&")) {
			int eq = pair.indexOf('=');
			if (eq != -1) {
				map.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			}
		}
		return map;
	}

	public static byte[] readURL(String url) {
		return readURL(url, true);
	}

	/** Null when the URL cannot be read; logWarning false keeps expected failures (probes) quiet. */
	public static byte[] readURL(String url, boolean logWarning) {
		try {
			return readURLThrowException(url);
		} catch (Exception e) {
			if (logWarning) {
				logger.warning(getStackTraceString(e));
			}
			return null;
		}
	}

	public static String readURLAsString(String url) {
		return readURLAsString(url, true);
	}

	public static String readURLAsString(String url, boolean logWarning) {
		byte[] bytes = readURL(url, logWarning);
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	public static byte[] readURLThrowException(String url) throws IOException {
		return readURLThrowException(url, "GET", null, false);
	}

	/** With throwForbidden, a 403 reply (this machine is refused) throws ForbiddenException. */
	public static byte[] readURLThrowException(String url, boolean throwForbidden) throws IOException {
		return readURLThrowException(url, "GET", null, throwForbidden);
	}

	/** Sends body (may be null) with the given method, e.g. "POST". */
	public static byte[] readURLThrowException(String url, String method, String body) throws IOException {
		return readURLThrowException(url, method, body, false);
	}

	private static byte[] readURLThrowException(String url, String method, String body, boolean throwForbidden) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(urlConnectionConnectTimeout);
		connection.setReadTimeout(urlConnectionReadTimeout);
		connection.setInstanceFollowRedirects(urlConnectionFollowRedirectsInternal);
		connection.setRequestMethod(method);
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes());
			}
		}
		if (throwForbidden && connection.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
			throw new ForbiddenException("Access to " + url + " is forbidden");
		}
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}

	// --- files ---

	public static String makePathOSIndependent(String path) {
		return path.replace('\\', '/');
	}

	/** True when child is base or lies anywhere below it. */
	public static boolean isSubDirectory(File base, File child) throws IOException {
		File dir = base.getCanonicalFile();
		for (File f = child.getCanonicalFile(); f != null; f = f.getParentFile()) {
			if (f.equals(dir)) {
				return true;
			}
		}
		return false;
	}

	/** Null (and a warning) when the file cannot be read. */
	public static byte[] readFile(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			logger.warning(getStackTraceString(e));
			return null;
		}
	}

	public static byte[] readFile(String fileName) {
		return readFile(new File(fileName));
	}

	public static String readFileAsString(File file) {
		byte[] bytes = readFile(file);
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	public static String readFileAsString(String fileName) {
		return fileName == null ? null : readFileAsString(new File(fileName));
	}

	/** Reads a file once and serves it from memory afterwards (files that do not change while running). */
	public static byte[] readCachedFile(String fileName) {
		byte[] bytes = fileCache.get(fileName);
		if (bytes == null) {
			bytes = readFile(fileName);
			if (bytes != null) {
				fileCache.put(fileName, bytes);
			}
		}
		return bytes;
	}

	public static String readCachedFileAsString(String fileName) {
		byte[] bytes = readCachedFile(fileName);
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	/** overwrite false appends to the file. Missing parent folders are created. */
	public static void writeFile(byte[] data, File file, boolean overwrite) {
		try {
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			try (OutputStream out = new FileOutputStream(file, !overwrite)) {
				out.write(data);
			}
		} catch (IOException e) {
			logger.warning(getStackTraceString(e));
		}
	}

	public static void writeFile(byte[] data, String fileName, boolean overwrite) {
		writeFile(data, new File(fileName), overwrite);
	}

	public static void writeFile(String content, String fileName, boolean overwrite) {
		writeFile(content.getBytes(StandardCharsets.UTF_8), new File(fileName), overwrite);
	}

	/**
	 * Throws IOException unless the file may be used: it must not lie in a not-accessible folder,
	 * and, when accessible folders are set, it must lie in one of them.
	 */
	public static void validateFileAccess(File file) throws IOException {
		for (String dir : notAccessibleDirs) {
			if (isSubDirectory(new File(dir), file)) {
				throw new IOException("Access to " + file.getPath() + " is not allowed");
			}
		}
		if (accessibleDirs.isEmpty()) {
			return;
		}
		for (String dir : accessibleDirs) {
			if (isSubDirectory(new File(dir), file)) {
				return;
			}
		}
		throw new IOException("Access to " + file.getPath() + " is not allowed");
	}

	public static void validateFileAccess(String fileName) throws IOException {
		validateFileAccess(new File(fileName));
	}

	/** validateFileAccess, throwing the unchecked FileAccessException instead. */
	public static void validateFileAccessForDirectoriesThrowException(File file) {
		try {
			validateFileAccess(file);
		} catch (IOException e) {
			throw new FileAccessException(e.getMessage());
		}
	}

	/** Throws FileAccessException unless the file lies in one of dirs. */
	public static void validateFileAccessForDirectoriesThrowException(File file, String[] dirs) {
		try {
			for (String dir : dirs) {
				if (isSubDirectory(new File(dir), file)) {
					return;
				}
			}
		} catch (IOException e) {
			throw new FileAccessException(e.getMessage());
		}
		throw new FileAccessException("Access to " + file.getPath() + " is not allowed");
	}

	public static byte[] restrictedReadFile(String[] dirs, String fileName) {
		validateFileAccessForDirectoriesThrowException(new File(fileName), dirs);
		return readFile(fileName);
	}

	public static String restrictedReadFileAsString(String[] dirs, File file) {
		validateFileAccessForDirectoriesThrowException(file, dirs);
		return readFileAsString(file);
	}

	public static String restrictedReadFileAsString(String[] dirs, String fileName) {
		return restrictedReadFileAsString(dirs, new File(fileName));
	}

	public static void restrictedWriteFile(String[] dirs, String content, String fileName, boolean overwrite) {
		validateFileAccessForDirectoriesThrowException(new File(fileName), dirs);
		writeFile(content, fileName, overwrite);
	}

	/** Characters not allowed in file names become tokens; TFCProjectUtils.deSanitizeFileName reverses it. */
	public static String sanitizeFileName(String fileName) {
		return fileName.replace("\\", "__TFC_BS__").replace("/", "_TFC_FS_").replace(":", "__TFC_COL__")
				.replace("*", "__TFC__AST__").replace("?", "__TFC_QM__").replace("\"", "__TFC_DQ__")
				.replace("<", "__TFC__LT__").replace(">", "__TFC__GT__").replace("|", "__TFC__BAR__");
	}

	// --- properties files ---

	public static Properties loadProperties(String fileName) throws IOException {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(fileName)) {
			props.load(in);
		}
		return props;
	}

	public static void writePropertyKeyValue(String filePath, String key, String value, boolean escapeBackSlashes) {
		writePropertyKeyValue(filePath, key, value, escapeBackSlashes, "", true);
	}

	/**
	 * Sets key=value in a properties-like file (properties, shell or batch), keeping its other lines
	 * and comments. An existing key is replaced only with overwrite; a new key is appended, after a
	 * "# comment" line when comment is not empty. escapeBackSlashes doubles the backslashes of
	 * value, as a properties file needs for Windows paths.
	 */
	public static void writePropertyKeyValue(String filePath, String key, String value, boolean escapeBackSlashes, String comment,
			boolean overwrite) {
		String content = new File(filePath).exists() ? readFileAsString(filePath) : "";
		String newLine = content.contains("\r\n") ? "\r\n" : "\n";
		List<String> lines = new ArrayList<String>(Arrays.asList(content.split("\r?\n", -1)));
		String keyValue = key + "=" + (escapeBackSlashes ? value.replace("\\", "\\\\") : value);
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			if (line.indexOf('=') != -1 && line.substring(0, line.indexOf('=')).trim().equals(key)) {
				if (overwrite) {
					lines.set(i, keyValue);
					writeFile(String.join(newLine, lines), filePath, true);
				}
				return;
			}
		}
		// Insert before the empty piece that follows a final line break.
		int at = lines.get(lines.size() - 1).isEmpty() ? lines.size() - 1 : lines.size();
		if (!comment.isEmpty()) {
			lines.add(at++, "# " + comment);
		}
		lines.add(at, keyValue);
		writeFile(String.join(newLine, lines), filePath, true);
	}

	/** Removes the key's line, and the "# comment" line just above it when comment is given. */
	public static void removeProperty(String filePath, String key, String comment) {
		String content = readFileAsString(filePath);
		if (content == null) {
			return;
		}
		String newLine = content.contains("\r\n") ? "\r\n" : "\n";
		List<String> lines = new ArrayList<String>(Arrays.asList(content.split("\r?\n", -1)));
		for (int i = lines.size() - 1; i >= 0; i--) {
			String line = lines.get(i);
			if (line.indexOf('=') != -1 && line.substring(0, line.indexOf('=')).trim().equals(key)) {
				lines.remove(i);
				String above = i > 0 ? lines.get(i - 1).trim() : "";
				if (!comment.isEmpty() && above.startsWith("#") && above.substring(1).trim().equals(comment.trim())) {
					lines.remove(--i);
				}
			}
		}
		writeFile(String.join(newLine, lines), filePath, true);
	}

	/** Replaces each $name in template with the value of property name. */
	public static String substitute(String template, Properties props) {
		List<String> names = new ArrayList<String>(props.stringPropertyNames());
		// Longer names first, so that $ab is not taken for $a followed by "b".
		names.sort((a, b) -> b.length() - a.length());
		for (String name : names) {
			template = template.replace("$" + name, props.getProperty(name));
		}
		return template;
	}

	/**
	 * The mail addresses for a machine from the sync email trigger file, whose lines read
	 * "machineName=address1,address2"; "" when the machine is not listed.
	 */
	public static String getMailTo(String emailFileStr, String machineName) {
		if (emailFileStr == null) {
			return "";
		}
		for (String line : emailFileStr.split("\r?\n")) {
			int eq = line.indexOf('=');
			if (eq != -1 && line.substring(0, eq).trim().equalsIgnoreCase(machineName)) {
				return line.substring(eq + 1).trim();
			}
		}
		return "";
	}

	// --- strings ---

	/** Escapes s for use inside a double-quoted JSON or JavaScript string; null gives "". */
	public static String makeString(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else if (c == '\t') {
				sb.append("\\t");
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** s as a JSON string literal: "a\"b" for a"b. */
	public static String quoted(String s) {
		return "\"" + makeString(s) + "\"";
	}

	/** Like quoted, but null gives the JSON null. */
	public static String quote(String s) {
		return s == null ? "null" : quoted(s);
	}

	/** Drops one pair of enclosing double or single quotes, if present. */
	public static String stripQuotes(String s) {
		if (s.length() >= 2 && ((s.startsWith("\"") && s.endsWith("\"")) || (s.startsWith("'") && s.endsWith("'")))) {
			return s.substring(1, s.length() - 1);
		}
		return s;
	}

	public static String removeLineBreaks(String s) {
		return s.replace("\r", "").replace("\n", "");
	}

	/** Undoes escapeForXML. */
	public static String revertEscapeForXML(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	/**
	 * A line longer than maxLength is cut to maxLength characters, keeping the part from start to end:
	 * from the beginning of the line when end fits, else from start.
	 */
	public static String substringWithContent(String line, int maxLength, int start, int end) {
		if (line.length() <= maxLength) {
			return line;
		}
		int from = end <= maxLength ? 0 : Math.max(0, Math.min(start, line.length() - maxLength));
		return line.substring(from, from + maxLength);
	}

	// --- JSON ---

	/** The map as a JSON object; stringToMap reads it back. */
	public static String mapToString(Map map) {
		return toJSONValue(map, null);
	}

	/** Reads a flat JSON object into a map of strings; null when s holds no object. */
	public static Map<String, String> stringToMap(String s) {
		if (s == null || s.indexOf('{') == -1) {
			return null;
		}
		List<String> tokens = new ArrayList<String>();
		StringBuilder sb = null;
		boolean inString = false;
		for (int i = s.indexOf('{') + 1; i < s.length(); i++) {
			char c = s.charAt(i);
			if (inString) {
				if (c == '\\') {
					char n = s.charAt(++i);
					if (n == 'u') {
						sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
						i += 4;
					} else {
						sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n == 't' ? '\t' : n == 'b' ? '\b' : n == 'f' ? '\f' : n);
					}
				} else if (c == '"') {
					tokens.add(sb.toString());
					sb = null;
					inString = false;
				} else {
					sb.append(c);
				}
			} else if (c == '"') {
				sb = new StringBuilder();
				inString = true;
			} else if (c == ',' || c == ':' || c == '}' || Character.isWhitespace(c)) {
				if (sb != null) {
					// a bare value: number, true, false or null
					tokens.add("null".equals(sb.toString()) ? null : sb.toString());
					sb = null;
				}
				if (c == '}') {
					break;
				}
			} else {
				if (sb == null) {
					sb = new StringBuilder();
				}
				sb.append(c);
			}
		}
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i + 1 < tokens.size(); i += 2) {
			map.put(tokens.get(i), tokens.get(i + 1));
		}
		return map;
	}

	public static String toJSON(Object[] array) {
		return toJSONValue(array, null);
	}

	public static String toJSON(int[] array) {
		return Arrays.toString(array).replace(" ", "");
	}

	public static String toJSON(Collection list) {
		return toJSONValue(list, null);
	}

	public static String toJSON(Map map) {
		return toJSONValue(map, null);
	}

	/** With pretty, one entry a line, indented by tabs. */
	public static String toJSON(Map map, boolean pretty) {
		return toJSONValue(map, pretty ? "" : null);
	}

	public static String xtoJSON(List<String> list) {
		return toJSONValue(list, null);
	}

	public static String toJSON2D(ArrayList<ArrayList<String>> rows) {
		return toJSONValue(rows, null);
	}

	/**
	 * Strings (and other objects) are quoted, numbers and booleans are bare; maps, collections and
	 * arrays nest. indent null writes compactly, else entries go on lines indented by indent + tab.
	 */
	private static String toJSONValue(Object value, String indent) {
		if (value == null) {
			return "null";
		}
		if (value instanceof Number || value instanceof Boolean) {
			return value.toString();
		}
		if (value instanceof Object[]) {
			value = Arrays.asList((Object[]) value);
		}
		boolean isMap = value instanceof Map;
		if (!isMap && !(value instanceof Collection)) {
			return quoted(value.toString());
		}
		String inner = indent == null ? null : indent + "\t";
		Collection items = isMap ? ((Map) value).entrySet() : (Collection) value;
		StringBuilder sb = new StringBuilder();
		for (Object item : items) {
			sb.append(sb.length() == 0 ? "" : ",").append(indent == null ? "" : "\n" + inner);
			if (isMap) {
				Map.Entry entry = (Map.Entry) item;
				sb.append(quoted("" + entry.getKey())).append(indent == null ? ":" : ": ");
				sb.append(toJSONValue(entry.getValue(), inner));
			} else {
				sb.append(toJSONValue(item, inner));
			}
		}
		String end = (indent == null || items.isEmpty()) ? "" : "\n" + indent;
		return (isMap ? "{" : "[") + sb + end + (isMap ? "}" : "]");
	}


	public static void setUrlConnectionConnectTimeout(int millis) {
		urlConnectionConnectTimeout = millis;
	}

	public static void setUrlConnectionReadTimeout(int millis) {
		urlConnectionReadTimeout = millis;
	}

	public static void setUrlConnectionFollowRedirectsInternal(boolean follow) {
		urlConnectionFollowRedirectsInternal = follow;
	}

	/**
	 * Loads the two folder lists that validateFileAccess checks. Each file lists one folder a line
	 * (blank lines and "#" lines are skipped); a relative folder is taken under the userdata folder.
	 * A missing file gives an empty list.
	 */
	public static void setAccesssibleAndNotAccesssibleFilesPath(String accessibleDirsFile, String notAccessibleDirsFile) {
		List<List<String>> lists = new ArrayList<List<String>>();
		for (String listFile : new String[] { accessibleDirsFile, notAccessibleDirsFile }) {
			List<String> dirs = new ArrayList<String>();
			String content = new File(listFile).exists() ? readFileAsString(listFile) : "";
			for (String line : content.split("\r?\n")) {
				if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
					dirs.add(Configuration.getAbsoluteUserPath(line.trim()));
				}
			}
			lists.add(dirs);
		}
		accessibleDirs = lists.get(0);
		notAccessibleDirs = lists.get(1);
	}

	/** The text cut to at most maxLength characters. */
	public static String limitString(String s, int maxLength) {
		return s == null || s.length() <= maxLength ? s : s.substring(0, maxLength);
	}

	/** The text up to (not including) the first occurrence of end, or all of it. */
	public static String substrUpto(String s, String end) {
		if (s == null) return null;
		int ix = s.indexOf(end);
		return ix == -1 ? s : s.substring(0, ix);
	}

	/**
	 * Whether the tags satisfy the filter: tag names joined with &&, ||, ! and parentheses, as in
	 * "(smoke||regression)&&!slow". A name counts as true when it is one of the tags.
	 */
	public static boolean areMatchingTags(String tagsFilter, String[] tags) {
		List<String> tagList = Arrays.asList(tags);
		Matcher m = Pattern.compile("[^\\s&|!()]+").matcher(tagsFilter);
		StringBuffer expression = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(expression, tagList.contains(m.group()) ? "true" : "false");
		}
		m.appendTail(expression);
		org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
		try {
			return Boolean.TRUE.equals(cx.evaluateString(cx.initStandardObjects(), expression.toString(), "tags", 1, null));
		} finally {
			org.mozilla.javascript.Context.exit();
		}
	}

	private static String publicIp;

	/** Reads this machine's public address from the url (blank: no lookup) and keeps it. */
	public static void setPublicIp(String url) {
		if (isBlankOrNull(url)) return;
		String ip = readURLAsString(url, false);
		if (ip != null) publicIp = ip.trim();
	}
}
