/*
 * Waits for the local proxy to answer on its blank page, then starts the TFC server and, unless
 * playback-only mode is on, runs flowchart artifact-name truncation on a separate thread.
 */
package net.sf.torlevia;

import in.co.torlevia.metadata.FlowchartsMetadata;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

final class TfcServerStarter implements Runnable {

    private Proxy proxy;

    TfcServerStarter(Proxy proxy) {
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
                // 6000 tries 10 ms apart allow about a minute; the server is started even if no
                // try succeeded.
                Utils.sleep(10);
            }
        }
        proxy.startTFCServer();
        if (!Configuration.isSahiPlaybackOnlyEnabled()) {
            new Thread(() -> FlowchartsMetadata.truncateLongArtifactNamesForFlowcharts(true)).start();
        }
    }

}
