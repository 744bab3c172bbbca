package net.sf.torlevia.response;

/**
 * Lets pages of any origin use the response (CORS). Without an argument it is the empty answer to
 * a preflight request.
 */
public class AccessControlAllowAllResponse extends HttpResponse {

	public AccessControlAllowAllResponse() {
		setData(new byte[0]);
		addAccessControlHeaders();
	}

	public AccessControlAllowAllResponse(HttpResponse response) {
		super(response);
		addAccessControlHeaders();
	}

	private void addAccessControlHeaders() {
		setHeader("Access-Control-Allow-Origin", "*");
		setHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
		setHeader("Access-Control-Allow-Headers", "*");
	}
}
