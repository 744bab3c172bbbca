package net.sf.torlevia.playback;

/**
 * User name and password that the proxy answers an HTTP authentication challenge with, for a
 * realm (or, when the realm is blank, for a scheme such as NTLM).
 */
public class RequestCredentials {
	private final String scheme;
	private final String realm;
	private final String username;
	private final String password;

	public RequestCredentials(String scheme, String realm, String username, String password) {
		this.scheme = scheme;
		this.realm = realm;
		this.username = username;
		this.password = password;
	}

	public String scheme() {
		return scheme;
	}

	public String username() {
		return username;
	}

	public String password() {
		return password;
	}

	/** Written to the log, so the password is left out. */
	@Override
	public String toString() {
		return "scheme=" + scheme + " realm=" + realm + " username=" + username;
	}
}
