package net.sf.torlevia.test;

import java.io.File;
import java.io.IOException;

import net.sf.torlevia.util.Utils;

/**
 * Starts an outside program (an agent exe, the flowcharts server) and stops it again. The command
 * often goes through a shell ("cmd /C ...", a .sh script), so processName names the program that
 * the shell starts, which kill stops along with the shell.
 */
public class ProcessHelper {
	private String cmd;
	private String processName;
	private Process process;

	public ProcessHelper(String cmd, String processName) {
		this.cmd = cmd;
		this.processName = processName;
	}

	/**
	 * Returns once the process has started; its output goes to this server's console.
	 */
	public void execute() throws IOException {
		process = new ProcessBuilder(Utils.getCommandTokens(cmd)).inheritIO().start();
	}

	public boolean isProcessAlive() {
		return process != null && process.isAlive();
	}

	public void kill() {
		process.descendants().filter(p -> isNamed(p, processName)).forEach(ProcessHandle::destroy);
		process.destroy();
	}

	/**
	 * Stops every process on this machine whose program file is named processName, such as
	 * "firefox" or "chrome.exe"; never this server itself.
	 */
	public static void killAll(String processName) {
		ProcessHandle.allProcesses().filter(p -> !p.equals(ProcessHandle.current()) && isNamed(p, processName))
				.forEach(ProcessHandle::destroy);
	}

	private static boolean isNamed(ProcessHandle p, String processName) {
		return p.info().command().map(c -> new File(c).getName().equalsIgnoreCase(processName)).orElse(false);
	}
}
