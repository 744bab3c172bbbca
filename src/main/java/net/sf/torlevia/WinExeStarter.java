/*
 * Waits for the local proxy to answer on its blank page, then has the proxy start the Windows
 * executable.
 */
package net.sf.torlevia;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

final class WinExeStarter implements Runnable {

    private Proxy proxy;

    WinExeStarter(Proxy proxy) {
        this.proxy = proxy;
    }

    public final void run() {
        // wait until the proxy answers requests
        for (int i = 0; i < 6000; i++) {
            try {
                String URL = "http://localhost:" + Configuration.getPort() + "/_s_/spr/blank.htm";
                Utils.readURLThrowException(URL);
                break;
            } catch (Exception e) {
                Proxy.logger.warning(Utils.getStackTraceString(e));
                // Each failed probe is logged and followed by a 10 ms sleep; after 6000 failures
                // the exe is still started.
                Utils.sleep(10);
            }
        }
        proxy.startSahiWinExe();
    }

}
