/*
 * Reports the application's version and id as JSON, and upgrades by starting a platform-specific
 * script and then ending the JVM.
 */
package in.co.torlevia.command;

import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.util.Utils;

/**
 * Contains the REST method for the version
 */
public class Versions {

    private static final Logger logger = Logger.getLogger(Versions.class.getName());

    /**
     * Read once from Configuration when the class loads, and shared by every caller.
     */
    public static String[] version = Configuration.getVersionAndId();

    /**
     * Picks the .bat script on Windows and the .sh script elsewhere, resolves it to an absolute
     * path, and appends the target as one space-separated argument, so "X" gives
     * "<abs>/upgrade/trigger_upgrade.sh X".
     */
    public String getExecuteCommand(String to) {
        String executePath;
        if (Utils.isWindows()) {
            executePath = "upgrade/trigger_upgrade.bat";
        } else {
            executePath = "upgrade/trigger_upgrade.sh";
        }
        return Configuration.getAbsolutePath(executePath) + " " + to;
    }

    public void upgrade(HttpRequest request) {
        String to = request.getParameter("to");
        try {
            String cmd = getExecuteCommand(to);
            logger.info(cmd);
            Utils.executeCommand(cmd, false, 10 * 1000L);
            // Waits 2 s after starting the script and then exits with status 0, so a successful
            // upgrade never returns a response.
            Thread.sleep(2000);
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Upgrade failed", e);
        }

    }

    public HttpResponse getVersionAndId(HttpRequest request) {
        return new SimpleHttpResponse(Utils.toJSON(version));
    }
}
