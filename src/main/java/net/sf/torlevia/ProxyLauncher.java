/*
 * Runs the proxy server on the executing thread; an IOException from runServer is logged as a
 * warning and, only when rethrow is true, turned into a RuntimeException.
 */
package net.sf.torlevia;

import java.io.IOException;

import net.sf.torlevia.util.Utils;

final class ProxyLauncher implements Runnable {
    private boolean rethrow;
    private Proxy proxy;

    ProxyLauncher(Proxy proxy, boolean rethrow) {
        this.proxy = proxy;
        this.rethrow = rethrow;
    }

    public final void run() {
        try {
            proxy.runServer(rethrow);
        } catch (IOException e) {
            Proxy.logger.warning(Utils.getStackTraceString(e));
            if (rethrow) {
                throw new RuntimeException();
            }
        }
    }
}
