/*
 * Reads a system proxy setting from proxy.properties in the tools directory and, when allowed,
 * applies it as the external HTTP and HTTPS proxy. The constructor parses the file into httpProxy
 * and httpsProxy, and applyProxy then hands them to Configuration and RemoteRequestProcessor.
 * proxyEnabled is static, so one instance finding a value enables applyProxy for all.
 */
package in.co.torlevia.license;

import java.awt.GraphicsEnvironment;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.torlevia.RemoteRequestProcessor;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.ProxySwitcher;
import net.sf.torlevia.util.Utils;

public final class ProxyConfigurer {
    private HostPort httpProxy;
    
    private HostPort httpsProxy;
    
    /**
     * Flag 8 is Pattern.MULTILINE. The text must start with "[original]" and end with "[dummy]".
     * Because '.' stops at line ends, group 3 is the rest of the ProxyServer line.
     */
    private static final Pattern proxyPattern = Pattern.compile("^\\[original\\]((.|\\n|\\r)*)ProxyServer=((.|)*)((.|\\n|\\r)*)\\[dummy\\]$", 8);
    
    private static final String proxyPropertiesPath;
    
    static {
        // Runs once, at class load: it fixes the file path and backs up the original proxy
        // settings before any instance is built.
        proxyPropertiesPath = Utils.concatPaths(Configuration.getToolsPath(), "proxy.properties");
        ProxySwitcher.backUpOriginalProxySettings();  
    }
    
    /**
     * Set true by a constructor that finds a non-blank ProxyServer value, and never reset here.
     */
    private static boolean proxyEnabled = false;

    public ProxyConfigurer() {
        final String content = Utils.readFileAsString(proxyPropertiesPath);
        final Matcher matcher;
        if ((matcher = ProxyConfigurer.proxyPattern.matcher(content)).find()) {
            String proxyPath;
            if (!Utils.isBlankOrNull(proxyPath = matcher.group(3))) {
                ProxyConfigurer.proxyEnabled = true;
                this.applyProxyValue(proxyPath);
            }
        }
    }
    
    private void applyProxyValue(final String proxyPath) {
        // A value naming protocols, such as "http=host1:8080;https=host2:8443", is split on ';'. A
        // bare "host:3128" is applied to both HTTP and HTTPS.
        if (proxyPath.contains("http")) {
            for (String entry : proxyPath.split(";")) {
                this.applyProxyEntry(entry);
            }
        } else if (proxyPath.contains(":")) {
            this.applyProxyEntry("http=" + proxyPath);
            this.applyProxyEntry("https=" + proxyPath);
        }
    }
    
    private void applyProxyEntry(String entry) {
        final String[] parts;
        // Entries without '=' or without a port are skipped. Protocols other than http and https
        // are ignored, and a host that cannot be resolved is dropped silently.
        if ((parts = entry.split("=")).length > 1) {
            final String protocol = parts[0];
            final String[] address;
            if ((address = parts[1].split(":")).length > 1) {
                final String host = address[0];
                final String port = address[1];
                try {
                    final InetAddress inetAddress;
                    // Local and wildcard addresses are not used as external proxies
                    if (!(inetAddress = InetAddress.getByName(host)).isAnyLocalAddress() && !inetAddress.isLoopbackAddress()) {
                        if (protocol.equals("http")) {
                            this.httpProxy = new HostPort(host, port);
                        }
                        else if (protocol.equals("https")) {
                            this.httpsProxy = new HostPort(host, port);
                        }
                    }
                } catch (UnknownHostException ex) {
                }
            }
        }
    }
    
    public final boolean applyProxy() {
        try {
            // Only use the detected system proxy when none is configured and a display is available
            if (proxyEnabled && !(Configuration.isHttpProxyEnabled() || Configuration.isHttpsProxyEnabled()) && !GraphicsEnvironment.isHeadless()) {
                // Both proxies must have been found. If either is null, the NullPointerException
                // is caught and false is returned.
                Configuration.setHTTPProxy(this.httpProxy.getHost(), this.httpProxy.getPort());
                Configuration.setHTTPSProxy(this.httpsProxy.getHost(), this.httpsProxy.getPort());
                Configuration.setAutoProxyComment();
                RemoteRequestProcessor.configureExternalProxy();
                return true;
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }
}
