/*
 * Command-line client that asks a server on localhost to launch a headless browser through its
 * Driver_launchHeadless URL. The first argument is the port, unless it starts with "-path"; then
 * port 9999 is used and that argument is forwarded too. Middle arguments are sent URL-encoded
 * under their index, the last one as startUrl, and the total argument count is added.
 */
package net.sf.torlevia.headless;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.sf.torlevia.util.Utils;

public class LaunchHeadless {

    public static void main(String[] args) {
        String port = args[0];
        int i = 1;
        if (port.startsWith("-path")) {
            port = "9999";
            i = 0;
        }
        String url = "http://localhost:" + port + "/_s_/dyn/Driver_launchHeadless?";
        for (; i < args.length-1; i++) {
            try {
                url += i + "=" + URLEncoder.encode(args[i], "UTF8") + "&";
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        }
        try {
            url += "startUrl=" + URLEncoder.encode(args[args.length-1], "UTF8") + "&";
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        url += "length=" + args.length;
        try {
        	// replace __SahiAmpersandSahi__ with __SahiAmpersandSahi1__
            Utils.readURL(url.replace("__SahiAmpersandSahi__", "__SahiAmpersandSahi1__"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
