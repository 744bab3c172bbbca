/*
 * Returns the license expiry message as the response body, or an empty body when there is none.
 */
package in.co.torlevia.command;

import in.co.torlevia.license.LicenseCheckerNew;

import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;

public class WarningAlert {

    public HttpResponse expireMessage(HttpRequest request) {
        String expiryMessage;
        // A null message means there is nothing to warn about, so an empty string is sent instead.
        if ((expiryMessage = LicenseCheckerNew.getExpiryMessage()) == null) {
            return new SimpleHttpResponse("");
        }
        return new SimpleHttpResponse(expiryMessage);
    }
}
