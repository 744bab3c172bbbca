package in.co.torlevia.urlhandler;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;

import net.sf.torlevia.config.Configuration;

import sun.net.www.protocol.http.HttpURLConnection;

public class CustomURLConnection extends HttpURLConnection {

    public CustomURLConnection(URL url, Proxy proxy, CustomURLStreamHandler customURLStreamHandler) throws IOException {
        super(url, proxy, customURLStreamHandler);
    }

    @Override
    public int getResponseCode() {
        // The parent method is called so that the request is sent when no response has been read yet.
        int respCode;
        try {
            respCode = super.getResponseCode();
        } catch (IOException e) {
            respCode = -1;
        }
        if (respCode != -1) return respCode;
        // When the handler option is enabled, an unset code of -1 is reported as 1 instead;
        // otherwise -1 is passed through.
        if (Configuration.isNegativeResponseCodeHandlerEnabled()) {
            respCode = 1;
        }
        return respCode;
    }
}
