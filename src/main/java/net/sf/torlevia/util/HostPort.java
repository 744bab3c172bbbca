/*
 * Splits host[:port] into a host and a port, with the port defaulting to 80, or 443 when isSSL is
 * set. A single colon is the separator. With several colons, only a colon right after a closing
 * bracket counts, so a bare IPv6 address stays whole as the host. Port text that does not parse is
 * logged, and the default is kept.
 */
package net.sf.torlevia.util;

import java.util.logging.Logger;

/**
 * HostPort - represents hostname and port number
 */
public class HostPort {
    private static final Logger logger = Logger.getLogger(HostPort.class.getName());

    private String host;
    private int port;
    public HostPort(String hostWithPort, boolean isSSL) {
        host = hostWithPort;
        port = 80;
        if (isSSL) {
            port = 443;
        }
        int indexOfColon = indexOfHostAndPortSeparator(hostWithPort);
        if (indexOfColon != -1) {
            // For [::1]:8080, "]:" is found at 4, so the separator is 5, the host is [::1] and the
            // port is 8080.
            host = hostWithPort.substring(0, indexOfColon);
            try {
                // For host:abc the parse fails, so the host is already cut to host while the port
                // keeps its default.
                port = Integer.parseInt(hostWithPort.substring(indexOfColon+1).trim());
            } catch (Exception e) {
                logger.warning(Utils.getStackTraceString(e));
            }
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * Extracts index of host:port separator from input.
     * @param hostWithPort - host[:port]
     * @return index of host[:port] separator
     */
    private static int indexOfHostAndPortSeparator(String hostWithPort) {
        if (hostWithPort == null || hostWithPort.isEmpty()) {
            return -1;
        }
        int firstIndex = hostWithPort.indexOf(":");
        if (firstIndex == -1) {
            return -1;
        }
        int lastIndex = hostWithPort.lastIndexOf(":");
        if (firstIndex == lastIndex) {
            return firstIndex;
        }

        // Bracketed IPv6 host: the separator follows the closing bracket
        int index = hostWithPort.indexOf("]:");
        if (index != -1) {
            index += 1;
            return index;
        }

        return -1;
    }
}
