package in.co.torlevia.git;

import net.sf.torlevia.config.Configuration;

/**
 * Git log integration: runs record the commit, branch and repository of their scripts, and
 * reports point script paths at the git working copy.
 */
public class SahiGitConfiguration {

	public static boolean isEnabled() {
		return Configuration.isGitLogIntegrationEnabled();
	}
}
