package net.sf.torlevia.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.BrowserTypesLoader;
import net.sf.torlevia.util.ProxySwitcher;
import net.sf.torlevia.util.Utils;

/**
 * Starts one browser process: the browser type's executable with its options and the URL to
 * open. In the path and options, $sahiDir, $userDir and system properties are expanded as for
 * the browser types file, and also:
 * <ul>
 * <li>$port: this server's port, for the browser's proxy setting;</li>
 * <li>$threadNo: the instance number the launch was given;</li>
 * <li>$profileDir: a new empty folder under the temp folder for this launch only (a fresh
 * browser profile), deleted when the browser is killed.</li>
 * </ul>
 * A browser that uses the system proxy has it switched to this server while it runs, when asked.
 * With manageProcess the server stops the browser it started; without, the browser is left to end
 * by itself.
 */
public class BrowserLauncher {
	private static final Logger logger = Logger.getLogger(BrowserLauncher.class.getName());
	private static final String DEVTOOLS_LINE = "DevTools listening on ";
	private final String path;
	private final String processName;
	private final String options;
	private final boolean useSystemProxy;
	private final boolean manageProcess;
	private final String name;
	private int threadNo;
	private Process process;
	private File profileDir;
	private String lastOpenedUrl;
	private String devToolsEndpoint;
	private boolean proxySwitched = false;
	private boolean capacityReleased = false;
	private boolean shouldCapacityRelease = true;

	public BrowserLauncher(String path, String processName, String options, boolean useSystemProxy, boolean manageProcess, String name) {
		this.path = path;
		this.processName = processName;
		this.options = options == null ? "" : options;
		this.useSystemProxy = useSystemProxy;
		this.manageProcess = manageProcess;
		this.name = name;
	}

	/**
	 * The first page of a browser launched for a script: it takes the browser into the session and
	 * goes on to startUrl.
	 */
	public static String getPlayerAutoURL(String sessionId, String startUrl, boolean isSingleSession) {
		return Configuration.getCommonDomainWithProtocol() + "/_s_/dyn/Player_auto?startUrl="
				+ Utils.encode(startUrl == null ? "" : startUrl) + "&sahisid=" + sessionId + "&isSingleSession=" + isSingleSession;
	}

	/**
	 * Opens the URL in a new browser, switching the system proxy when the browser needs it.
	 */
	public void openURL(String url) throws Exception {
		openURL(url, true);
	}

	public void openURL(String url, boolean switchProxy) throws Exception {
		if (useSystemProxy && switchProxy) {
			ProxySwitcher.setSahiAsSystemProxy();
			proxySwitched = true;
		}
		String expandedOptions = expand(options);
		if (expandedOptions.contains("$profileDir")) {
			Utils.createDirectory(Configuration.getTempDir());
			profileDir = Files.createTempDirectory(new File(Configuration.getTempDir()).toPath(), name + "_").toFile();
			expandedOptions = expandedOptions.replace("$profileDir", profileDir.getAbsolutePath());
		}
		List<String> command = new ArrayList<String>();
		command.add(expand(path));
		command.addAll(Arrays.asList(Utils.getCommandTokens(expandedOptions)));
		command.add(url);
		logger.info("Launching " + name + ": " + command);
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		readOutput(process);
	}

	private String expand(String s) {
		s = s.replace("$threadNo", "" + threadNo).replace("$port", "" + Configuration.getPort());
		return BrowserTypesLoader.expandPath(s);
	}

	/**
	 * The browser's output goes to this server's log. A browser started with a remote debugging
	 * port writes the DevTools endpoint there.
	 */
	private void readOutput(final Process browserProcess) {
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(browserProcess.getInputStream()))) {
					String line;
					while ((line = in.readLine()) != null) {
						logger.fine(name + ": " + line);
						if (line.startsWith(DEVTOOLS_LINE)) {
							synchronized (BrowserLauncher.this) {
								devToolsEndpoint = line.substring(DEVTOOLS_LINE.length()).trim();
								BrowserLauncher.this.notifyAll();
							}
						}
					}
				} catch (IOException e) {
					logger.warning(Utils.getStackTraceString(e));
				}
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	public void setLastOpenedUrl(String lastOpenedUrl) {
		this.lastOpenedUrl = lastOpenedUrl;
	}

	/**
	 * The browser's DevTools websocket URL, when its options open a remote debugging port; waits
	 * for the browser to announce it for up to the configured time. Null otherwise.
	 */
	public synchronized String getDevToolsEndpoint() {
		if (!options.contains("--remote-debugging-port")) return null;
		long end = System.currentTimeMillis() + Configuration.getBrowserDevToolsWaitTime();
		while (devToolsEndpoint == null && isProcessAlive() && System.currentTimeMillis() < end) {
			try {
				wait(500);
			} catch (InterruptedException e) {
				logger.warning(Utils.getStackTraceString(e));
				break;
			}
		}
		return devToolsEndpoint;
	}

	/**
	 * Returns once the browser process has ended.
	 */
	public void waitTillAlive() {
		try {
			if (process != null) process.waitFor();
		} catch (InterruptedException e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	public boolean isProcessAlive() {
		return process != null && process.isAlive();
	}

	public boolean isHeadless() {
		return (path + " " + options).contains("headless");
	}

	public void kill() {
		kill(true);
	}

	/**
	 * Stops the browser (with the processes it started) and removes its fresh profile; with
	 * switchProxy, the system proxy this launch switched is reverted.
	 */
	public void kill(boolean switchProxy) {
		if (manageProcess && process != null) {
			process.descendants().forEach(ProcessHandle::destroyForcibly);
			process.destroyForcibly();
			waitTillAlive();
			logger.info("Killed " + name + " that opened " + lastOpenedUrl);
			if (profileDir != null) Utils.deleteDir(profileDir);
		}
		if (proxySwitched && switchProxy) {
			ProxySwitcher.revertSystemProxy(false);
			proxySwitched = false;
		}
	}

	public String getBrowserProcessName() {
		return processName;
	}

	public void setThreadNo(int threadNo) {
		this.threadNo = threadNo;
	}

	public int getThreadNo() {
		return threadNo;
	}

	public boolean isCapacityReleased() {
		return capacityReleased;
	}

	public void setCapacityReleased(boolean capacityReleased) {
		this.capacityReleased = capacityReleased;
	}

	public boolean shouldCapacityRelease() {
		return shouldCapacityRelease;
	}

	public void setShouldCapacityRelease(boolean shouldCapacityRelease) {
		this.shouldCapacityRelease = shouldCapacityRelease;
	}
}
