/*
 * Resolves a protocol name to a handler by loading the JDK's internal handler class reflectively,
 * substituting this package's custom handler for http.
 */
package in.co.torlevia.urlhandler;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class CustomURLStreamHandlerFactory implements URLStreamHandlerFactory {
    public URLStreamHandler createURLStreamHandler(String protocol) {
        String className = "sun.net.www.protocol." + protocol + ".Handler";
        try {
            if (protocol.equals("http")) className = "in.co.torlevia.urlhandler.CustomURLStreamHandler";
            Class clazz = Class.forName(className);
            return (URLStreamHandler) clazz.newInstance();
        } catch (Exception e) {
            // Failures, including unknown protocols, throw an Error instead of returning null.
            throw new Error("could not load " + protocol + "system protocol handler", e);
        }
    }
}
