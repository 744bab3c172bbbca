/*
 * Chooses proxies for a URI by running a PAC script's FindProxyForURL in Rhino. getProxySelector
 * reads the PAC source once, from an http(s) URL or a file, together with helper functions from
 * pacFunctions.js in the config path, and yields null when no PAC URL is set or any read fails.
 * Each select call evaluates both scripts again in a fresh scope and turns the semicolon-separated
 * result into Proxy objects.
 */
package net.sf.torlevia;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public class PacProxySelector extends ProxySelector{

	private static final Logger logger = Logger.getLogger("net.sf.torlevia.PacProxySelector");

	private String pacFile;
	private String pacFunctions;

	public static PacProxySelector getProxySelector() {
			PacProxySelector pps = new PacProxySelector();
			if (pps.init()) return pps;
		return null;
	}
	private boolean init() {
		String pacUrl = Configuration.getPacUrl();
		if (pacUrl != null && !pacUrl.equals("")) {
			try {
				if (pacUrl.startsWith("http:") || pacUrl.startsWith("https:")) {
					byte[] bytes = Utils.readURL(pacUrl);
					if (bytes == null) {
						logger.info("Could not read proxy.pac file");
						return false;
					}
					pacFile = new String(bytes);
				} else {
					pacFile = Utils.readFileAsString(pacUrl);
				}
				// The helper functions are required; if they cannot be read, init returns false.
				pacFunctions = Utils.readFileAsString(Configuration.getConfigPath()+"/pacFunctions.js");
			} catch (Exception e) {
				logger.info("Could not read proxy.pac file");
				return false;
			}
			return true;
		} else return false;
	}


	/**
	 * Only prints the failure; later calls to select are not affected.
	 */
	@Override
	public void connectFailed(URI uri, SocketAddress socketAddress, IOException exception) {
		System.out.println("------------------Proxy Pac: Proxy Failed-------------");
		System.out.println("uri = " + uri);
		System.out.println("socketAddress = " + socketAddress);
		System.out.println("exception = " + exception);
		System.out.println("--------------------------------------------------------");
	}

	@Override
	public List<java.net.Proxy> select(URI uri) {
		ArrayList<java.net.Proxy> proxyList = new ArrayList<java.net.Proxy>();
		// 'PROXY p:8080; DIRECT' yields an HTTP proxy at p:8080 followed by NO_PROXY; a null or
		// blank result falls back to a single NO_PROXY.
		String evaled = evalPac(uri.toString(), uri.getHost(), pacFile, pacFunctions);
		if (evaled == null) evaled = "";
		String[] proxyArray = evaled.split(";");
		for (String proxyStmt : proxyArray)
			if (proxyStmt.trim().length() > 0)
				proxyList.add(createProxyObj(proxyStmt));
		if (proxyList.isEmpty()) proxyList.add(java.net.Proxy.NO_PROXY);
		return proxyList;
	}

    /**
     * Optimization level -1 runs Rhino in interpreted mode. Script errors and results that are not
     * strings both return null, and Context.exit in the finally block releases the context on
     * every path.
     */
    public static String evalPac(String url, String host, String pacFile, String pacFunctions) {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        ScriptableObject scope = cx.initStandardObjects();
        try {
            cx.evaluateString(scope, pacFile, "pac", 1, null);
            cx.evaluateString(scope, pacFunctions, "pacFunctions", 1, null);
            // The URL and host are quoted with Utils.quote before being placed inside the call
            // expression.
            Object proxyResult = cx.evaluateString(scope, "FindProxyForURL(" + Utils.quote(url) + ", " + Utils.quote(host) + ")", "debug information", 1, null);
            return proxyResult instanceof CharSequence ? proxyResult.toString() : null;
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }finally{
            Context.exit();
        }
        return null;
    }

    /**
     * DIRECT maps to NO_PROXY, a SOCKS prefix selects a SOCKS proxy, and any other statement is
     * treated as HTTP.
     */
    private java.net.Proxy createProxyObj(String proxyStmt) {
        String proxyDef = proxyStmt.trim();
        if (proxyStmt == null || proxyDef.toUpperCase().startsWith("DIRECT")) {
            return java.net.Proxy.NO_PROXY;
        }
        java.net.Proxy.Type type = java.net.Proxy.Type.HTTP;
        if (proxyDef.toUpperCase().startsWith("SOCKS")) type = java.net.Proxy.Type.SOCKS;
        // skip the "PROXY " or "SOCKS " prefix
        String host = proxyDef.substring(6);
        // The default port is 1080 for SOCKS and 80 for HTTP, so 'SOCKS s' gives s:1080 while
        // 'PROXY p:3128' gives p:3128. A port that is not numeric makes Integer.parseInt throw
        // NumberFormatException out of select.
        Integer port = type == java.net.Proxy.Type.SOCKS ? 1080 : 80;
        int indexOfPort = host.indexOf(':');
        if (indexOfPort != -1) {
            port = Integer.parseInt(host.substring(indexOfPort + 1).trim());
            host = host.substring(0, indexOfPort).trim();
        }
        SocketAddress addr = new InetSocketAddress(host, port);
        return new java.net.Proxy(type, addr);
    }
}
