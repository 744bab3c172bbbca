/*
 * Sends the commands that start, stop or check a single-session child browser on a worker. Each
 * method builds a GET URL from the host, port, child session id and browser type. Only the start
 * URL is encoded; the other values go into the URL as given.
 */
package in.co.torlevia.distributed;

import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

public class DSingleSessionBrowserLauncher {
    private static final Logger logger = Logger.getLogger(DSingleSessionBrowserLauncher.class.getCanonicalName());

    /**
     * Returns true only if the worker's response body is exactly "true"; any other reply or an
     * empty one gives false.
     */
    public static boolean startBrowserForSingleSession(final String host, final int port,
                                                       final String singleSessionChildSessionId,
                                                       final String browserType, final String startURL) {
        final String url = "http://" + host + ":" + port +
                "/_s_/dyn/in.co.torlevia.command.Worker_startBrowserForSingleSession?singleSessionChildSessionId="
                + singleSessionChildSessionId + "&browserType=" + browserType + "&startURL=" + Utils.encode(startURL);
        final String success = Utils.readURLAsString(url);
        return "true".equals(success);
    }

    public static void stopBrowserForSingleSession(final String host, final int port,
                                                   final String singleSessionChildSessionId, final String browserType) {
        final String url = "http://" + host + ":" + port +
                "/_s_/dyn/in.co.torlevia.command.Worker_stopBrowserForSingleSession?singleSessionChildSessionId="
                + singleSessionChildSessionId + "&browserType=" + browserType;
        // The response is not read for a result, so the caller is not told whether the stop
        // succeeded.
        Utils.readURL(url);
    }

    /**
     * true only for an exact "true" response; anything else, including a failed request, counts as
     * not running.
     */
    public static boolean isBrowserForSingleSessionRunning(final String host, final int port,
                                                           final String singleSessionChildSessionId,
                                                           final String browserType) {
        final String url = "http://" + host + ":" + port +
                "/_s_/dyn/in.co.torlevia.command.Worker_isBrowserForSingleSessionRunning?singleSessionChildSessionId="
                + singleSessionChildSessionId + "&browserType=" + browserType;
        final String success = Utils.readURLAsString(url);
        return "true".equals(success);
    }
}
