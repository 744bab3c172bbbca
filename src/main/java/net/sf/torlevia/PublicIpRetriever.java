/*
 * Passes the configured IP-retrieval URL to Utils.setPublicIp each time it is run.
 */
package net.sf.torlevia;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

final class PublicIpRetriever implements Runnable {
    PublicIpRetriever(Proxy proxy) {
    }

    public final void run() {
        Utils.setPublicIp(Configuration.getUrlForIPRetrieval());
    }
}
