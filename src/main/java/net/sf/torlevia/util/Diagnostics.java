package net.sf.torlevia.util;

import java.util.logging.Logger;

/**
 * Checks, once the server has started, that the system tool which lists processes runs:
 * tasklist on Windows, ps elsewhere. The controller shows the result (TASKLIST_STATUS).
 */
public class Diagnostics implements Runnable {
	private static final Logger logger = Logger.getLogger(Diagnostics.class.getName());
	public static volatile boolean TASKLIST_STATUS = false;

	public void run() {
		String[] command = Utils.isWindows() ? new String[] { System.getenv("windir") + "/system32/tasklist.exe" } : new String[] { "ps", "-e" };
		try {
			TASKLIST_STATUS = Utils.executeCommandAndGetOutput(command).getExitValue() == 0;
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			TASKLIST_STATUS = false;
		}
		logger.info("Diagnostics: " + command[0] + (TASKLIST_STATUS ? " runs" : " does not run"));
	}
}
