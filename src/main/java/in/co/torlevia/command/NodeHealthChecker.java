package in.co.torlevia.command;

import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.NoCacheHttpResponse;

/**
 * Asked by a master before it uses this node. Reaching this method means the node runs and its
 * IP restrictions let the master in; a refused master gets 403 before it gets here.
 */
public class NodeHealthChecker {
	public HttpResponse checkHealth(HttpRequest request) {
		return new NoCacheHttpResponse("OK");
	}
}
