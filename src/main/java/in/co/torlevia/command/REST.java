/*
 * Handlers for a REST client UI, each taking one HttpRequest. The request-sending methods build a
 * fresh in.co.torlevia.rest.REST helper, turn the headers parameter into a map with getHeadersMap,
 * call readURL, and return convertResponseToJson output as a SimpleHttpResponse. Request history
 * lives in one text file per type parameter under the user config path. OAuth2 tokens move between
 * sessions: authzForm, accessTokenForm or launchBrowser2 must first store restui_sid in the
 * caller's session, then setAccessTokenForOauth2 writes tokens into the session with that id,
 * where the get methods read each token once and clear it.
 */
package in.co.torlevia.command;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.logging.Logger;

import net.sf.torlevia.command.Driver;
import net.sf.torlevia.command.Recorder;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpFileResponse;
import net.sf.torlevia.response.HttpModifiedResponse2;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.NoCacheHttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.Utils;

public class REST {
    private static final Logger logger = Logger.getLogger(REST.class.getName());

    /**
     * queryString goes into the same readURL argument that getAccessTokenOauth2 fills with its url
     * parameter, so it carries the target address.
     */
    public HttpResponse sendRequest(HttpRequest request) {
        in.co.torlevia.rest.REST restObj = new in.co.torlevia.rest.REST();
        String httpMethod = request.getParameter("method");
        String headers = request.getParameter("headers");
        String queryString = request.getParameter("queryString");
        String bodyString = request.getParameter("bodyString");
        try {
            // Any isRawBody value other than exactly "true", including a missing one, decodes the
            // body, e.g. "a%3D1+b" becomes "a=1 b". If decoding throws, the error is logged and
            // bodyString keeps its undecoded value.
            if (!"true".equals(request.getParameter("isRawBody"))) {
                bodyString = URLDecoder.decode(bodyString, "UTF-8");
            }
        } catch(Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }

        Map<String, String> headersMap = restObj.getHeadersMap(headers);

        HttpResponse response = restObj.readURL(headersMap, bodyString, queryString, httpMethod, false, true);
        return new SimpleHttpResponse(restObj.convertResponseToJson(response));
    }

    public HttpResponse getRequestHistory(HttpRequest request) {
        // The type parameter is spliced into the file name, e.g. type "get" gives
        // "config/restgethistory.txt". A missing file is created empty, and a failed create is
        // only logged before the read is still attempted.
        File file = new File(Configuration.getAbsoluteUserPath("config/rest" + request.getParameter("type") + "history.txt"));
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                logger.warning(Utils.getStackTraceString(e));
            }
        }
        String content = Utils.readFileAsString(file);
        // Every \r becomes \n, so the "\r\n" separators written by setRequestHistory become "\n\n"
        // and are collapsed. Example: "\r\nA\r\nB" becomes "\n\nA\n\nB", then "\nA\nB", and after
        // trim the result is ["A","B"]. An empty file gives one empty-string entry.
        return new NoCacheHttpResponse(Utils.toJSON(content.replace('\r', '\n').replaceAll("\n\n", "\n").trim().split("\n")));
    }

    public void setRequestHistory(HttpRequest request) {
        String type = request.getParameter("type");
        String data = request.getParameter("data");
        // The leading "\r\n" puts each saved entry on its own line, which getRequestHistory's
        // normalisation splits back into one element per entry.
        Utils.writeFile("\r\n" + data, Configuration.getAbsoluteUserPath("config/rest" + type + "history.txt"), false);
    }

    public void clearHistory(HttpRequest request) {
        String type = request.getParameter("type");
        String data = "";
        // Writes an empty string to the same per-type file that the other history methods use,
        // passing true where setRequestHistory passes false.
        Utils.writeFile(data, Configuration.getAbsoluteUserPath("config/rest" + type + "history.txt"), true);
    }

    public HttpResponse getAuthValue(HttpRequest request){
        in.co.torlevia.rest.REST restObj = new in.co.torlevia.rest.REST();
        // Produces the value entirely through the helper's getAuthValue and returns the raw
        // string, not JSON.
        String headerString = restObj.getAuthValue(request);
        return new SimpleHttpResponse(headerString);
    }

    public HttpResponse getAccessTokenOauth2(HttpRequest request) { 
        in.co.torlevia.rest.REST restObj = new in.co.torlevia.rest.REST();
        String url = request.getParameter("url");
        String httpMethod = request.getParameter("method");
        String bodyString = request.getParameter("bodyString");
        String headers = request.getParameter("headers");
        // Only the "%2F" escape is turned back into "/", e.g. "a%2Fb" becomes "a/b". Other percent
        // escapes stay as they are, and unlike sendRequest the body is not URL-decoded.
        headers = headers.replaceAll("%2F", "/");
        Map<String, String> headersMap = restObj.getHeadersMap(headers);
    
        HttpResponse response = restObj.readURL(headersMap, bodyString, url, httpMethod, false, true);
        return new SimpleHttpResponse(restObj.convertResponseToJson(response));
    }

    public HttpResponse refreshAccessToken(HttpRequest request) {
        // A refresh uses exactly the same parameters and path as the first token request.
        return getAccessTokenOauth2(request);
    }

    //Store the access and refresh tokens from the request into the RESTui session
    public void setAccessTokenForOauth2(HttpRequest request) { 
        // restui_sid is read from the caller's session, but the tokens are written into the
        // session with that id. When no id is stored, nothing is saved.
        Session session = request.session();
        String restUISessionId = session.getVariable("restui_sid");
        if(Utils.isBlankOrNull(restUISessionId) == false) {
            Session restUISession = Session.getInstance(restUISessionId);
            synchronized(restUISession) {
                restUISession.setVariable("restuiOAuth2AccessToken", request.getParameter("accessToken"));
                restUISession.setVariable("restuiOAuth2RefreshToken", request.getParameter("refreshToken"));
            }
        }
    }

    //get access token from a session and clean it and return to RESTui
    public HttpResponse getAccessTokenForOauth2(HttpRequest request) { 
        Session session = request.session();
        String accessToken = null;
        // Reading and clearing under one lock means only one caller gets a given token. If none is
        // stored, string concatenation puts the text null inside the quotes.
        synchronized(session) {
            accessToken = session.getVariable("restuiOAuth2AccessToken");
            session.setVariable("restuiOAuth2AccessToken", null);
        }
        return new SimpleHttpResponse("{ \"accessToken\": \"" + accessToken + "\" }");
    }

    //get refresh token from a session and clean it and return to RESTui
    public HttpResponse getRefreshTokenForOauth2(HttpRequest request) { 
        Session session = request.session();
        String refreshToken = null;
        synchronized(session) {
            refreshToken = session.getVariable("restuiOAuth2RefreshToken");
            session.setVariable("restuiOAuth2RefreshToken", null);
        }
        return new SimpleHttpResponse("{ \"refreshToken\": \"" + refreshToken + "\" }");
    }

    public HttpResponse authzForm(HttpRequest request) {
        // Stored only when non-blank, so an id set earlier stays in place otherwise.
        if(Utils.isBlankOrNull(request.getParameter("restui_sid"))==false) {
            request.session().setVariable("restui_sid", request.getParameter("restui_sid"));
         }
        // Serves the static authorization form from the htdocs root, passing the SSL flag, file
        // extension and the session's inject headers to HttpModifiedResponse2.
        HttpResponse response = new HttpModifiedResponse2(new HttpFileResponse(Configuration.getHtdocsRoot() + "spr/restUI/restUIAuthzForm.html", null, false, false), request.isSSL(),
                request.fileExtension(), request.session().getInjectHeaders());
        return response;
    }

    public HttpResponse accessTokenForm(HttpRequest request) {
        if(Utils.isBlankOrNull(request.getParameter("restui_sid"))==false) {
            request.session().setVariable("restui_sid", request.getParameter("restui_sid"));
         }
        HttpResponse response = new HttpModifiedResponse2(new HttpFileResponse(Configuration.getHtdocsRoot() + "spr/restUI/restUIAccessTokenReqForm.html", null, false, false),
                request.isSSL(), request.fileExtension(), request.session().getInjectHeaders());
        return response;
    }

    public HttpResponse sendAccessTokenRequest(HttpRequest request) {
        in.co.torlevia.rest.REST restObj = new in.co.torlevia.rest.REST();
        String httpMethod = "POST";
        String headers = request.getParameter("headers");
        String queryString = request.getParameter("queryString");

        int questionIndex = queryString.indexOf("?");
        String bodyString = questionIndex >= 0 ? queryString.substring(questionIndex+1) : "";
        if (questionIndex >= 0) {
            queryString = queryString.substring(0, questionIndex);
        }

        Map<String, String> headersMap = restObj.getHeadersMap(headers);
        // Forced after parsing, so it replaces a header the caller supplied under the same key.
        headersMap.put("Content-Type", "application/x-www-form-urlencoded");

        HttpResponse response = restObj.readURL(headersMap, bodyString, queryString, httpMethod, false, true);
        return new SimpleHttpResponse(restObj.convertResponseToJson(response));
    }

    public void launchBrowser(HttpRequest request) throws Exception {
        // Fetches forwardToURL through Utils.readURL and discards the result. Exceptions reach the
        // caller.
        Utils.readURL(request.getParameter("forwardToURL"));
    }
    
    public void launchBrowser2(HttpRequest request) throws Exception {
        Session session = request.session();
        String restUISessionId = request.getParameter("restui_sid");
        // Unlike the form handlers, this stores restui_sid unconditionally, even when it is blank
        // or absent. Recording starts only when record is exactly "1".
        session.setVariable("restui_sid", restUISessionId);
        new Driver().launchPreconfiguredBrowser(request);
        if("1".equals(request.getParameter("record"))) {
            new Recorder().start(request);
         }
    }
}
