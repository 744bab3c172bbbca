/*
 * Polls the local proxy's blank page until it answers, then starts SAP automation through the
 * proxy, logging any non-empty error it returns.
 */
package net.sf.torlevia;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

final class SapAutomationStarter implements Runnable {

    private Proxy proxy;

    SapAutomationStarter(Proxy proxy) {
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
                // At most 6000 tries 10 ms apart, about a minute of sleep; startup is attempted
                // afterwards either way.
                Utils.sleep(10);
            }
        }
        String error;
        if (!(error=proxy.startSahiSAPExe()).isEmpty()) Proxy.logger.info("Could not enable SAP automation. "+error);
    }

}
