package in.co.torlevia.urlhandler;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import sun.net.www.protocol.http.Handler;

/**
 * The JDK's http handler, opening CustomURLConnections (its openConnection(URL) comes here with
 * no proxy).
 */
public class CustomURLStreamHandler extends Handler {

	@Override
	protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
		return new CustomURLConnection(url, proxy, this);
	}
}
