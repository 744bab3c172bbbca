package in.co.torlevia.git;

import in.co.torlevia.distributed.SuiteInfo;

import java.io.File;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

/**
 * Git information for suite runs, read with the git command line from the working copy that
 * holds the scripts.
 */
public class SahiGit {
	private static final Logger logger = Logger.getLogger(SahiGit.class.getName());
	private static boolean gitAvailable = false;

	/**
	 * Called at server start: with git log integration on, checks that git can be run.
	 */
	public static void initiate() {
		if (!SahiGitConfiguration.isEnabled()) return;
		try {
			String version = Utils.executeCommand(new String[] { "git", "--version" }).trim();
			gitAvailable = version.startsWith("git version");
			logger.info(gitAvailable ? "Git log integration uses " + version : "Git log integration is off: git did not run: " + version);
		} catch (Exception e) {
			gitAvailable = false;
			logger.warning("Git log integration is off: git could not be run");
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	/**
	 * For a run of the scripts on this machine: the scripts folder is the git script path.
	 */
	public static void setGitInfo(SuiteInfo suiteInfo) {
		if (!SahiGitConfiguration.isEnabled() || !gitAvailable || suiteInfo.origScriptsPath() == null) return;
		String scriptsPath = Configuration.getAbsoluteUserPath(suiteInfo.origScriptsPath());
		if (!new File(scriptsPath).isDirectory()) return;
		try {
			if (!"true".equals(git(scriptsPath, "rev-parse", "--is-inside-work-tree"))) {
				logger.info("Not a git working copy: " + scriptsPath);
				return;
			}
			String commitId = git(scriptsPath, "log", "--format=%H", "-n", "1");
			String repositoryURL = git(scriptsPath, "config", "--get", "remote.origin.url");
			String branchName = git(scriptsPath, "rev-parse", "--abbrev-ref", "HEAD");
			suiteInfo.setGitInfo(commitId, repositoryURL, branchName, Utils.makePathOSIndependent(scriptsPath));
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	/**
	 * For a distributed run. When the run was started from another machine, the git information
	 * came with it from there (DSahiRunner reads it where the scripts are); otherwise it is read
	 * here as for a local run.
	 */
	public static void setGitInfoForDifferentMaster(SuiteInfo suiteInfo) {
		if (suiteInfo.isDifferentMaster()) return;
		setGitInfo(suiteInfo);
	}

	private static String git(String dir, String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = "git";
		System.arraycopy(args, 0, command, 1, args.length);
		return Utils.executeCommand(command, dir).trim();
	}
}
