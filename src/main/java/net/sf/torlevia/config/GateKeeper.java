package net.sf.torlevia.config;

import java.util.List;

import net.sf.torlevia.util.Utils;

/**
 * Guards this server against remote clients. The commands (Class or Class_method) and htdocs
 * files that remote_access.admin.* and remote_access.user.* list are protected: a remote client
 * reaches them only from an address of remote_access.allowed_ips (any address when it is blank)
 * and, with login enabled, after logging in as admin or user. The rest stays open to remote
 * clients, such as the browsers under test on other machines.
 */
public class GateKeeper {

	/** Who must be logged in; the names are the userType of the login page. */
	public enum GateKeeperProtection {
		ADMIN, USER
	}

	public static boolean isCommandAllowed(String commandClass, String commandMethod, String remoteIPAddress) {
		return getCommandProtection(commandClass, commandMethod) == null || isIPAllowed(remoteIPAddress);
	}

	public static boolean isFileAllowed(String filePath, String remoteIPAddress) {
		return getFileProtection(filePath) == null || isIPAllowed(remoteIPAddress);
	}

	public static boolean isFileAllowed(String[] files, String remoteIPAddress) {
		for (String file : files) {
			if (!isFileAllowed(file, remoteIPAddress)) {
				return false;
			}
		}
		return true;
	}

	/** ADMIN when both lists name the command; null when it is not protected. */
	public static GateKeeperProtection getCommandProtection(String commandClass, String commandMethod) {
		for (GateKeeperProtection protection : GateKeeperProtection.values()) {
			List<String> commands = Configuration.getRemoteAccessProtectedCommands(protection.name().toLowerCase());
			if (commands.contains(commandClass) || commands.contains(commandClass + "_" + commandMethod)) {
				return protection;
			}
		}
		return null;
	}

	/** filePath is a path under htdocs; the lists hold it relative to htdocs. */
	public static GateKeeperProtection getFileProtection(String filePath) {
		String path = Utils.makePathOSIndependent(filePath);
		for (GateKeeperProtection protection : GateKeeperProtection.values()) {
			for (String file : Configuration.getRemoteAccessProtectedFiles(protection.name().toLowerCase())) {
				if (path.endsWith("/" + file)) {
					return protection;
				}
			}
		}
		return null;
	}

	private static boolean isIPAllowed(String remoteIPAddress) {
		List<String> allowed = Configuration.getRemoteAccessAllowedIPs();
		for (String address : allowed) {
			if (remoteIPAddress.equals(address) || remoteIPAddress.matches(address)) {
				return true;
			}
		}
		return allowed.isEmpty();
	}
}
