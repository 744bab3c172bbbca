/*
 * Holds one proxy host and port as unparsed strings and prints them as host:port. ProxyConfigurer
 * keeps one for HTTP and one for HTTPS.
 */
package in.co.torlevia.license;

public final class HostPort
{
    private String host;
    
    private String port;
    
    public HostPort(final String host, final String port) {
        this.host = host;
        this.port = port;
    }
    
    public final String getHost() {
        return this.host;
    }
    
    public final String getPort() {
        return this.port;
    }
    
    @Override
    public final String toString() {
        return this.host + ":" + this.port;
    }
}
