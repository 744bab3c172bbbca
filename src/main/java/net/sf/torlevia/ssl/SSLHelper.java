package net.sf.torlevia.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.ProcessResult;
import net.sf.torlevia.util.Utils;

/**
 * The server's certificates. The root CA lives in a PKCS12 key store under
 * userdata/certgen/X509CA/ca, with its certificate beside it as new_ca.crt (PEM) and new_ca.der for
 * the trust stores. Keys for domains are made in the same key store and signed by the CA: this
 * proxy answers the browser's https with them, and signs applets. All of it is made with the JDK's
 * keytool. Connections this server opens to web servers accept any
 * server certificate: the proxy sits between the browser and test sites that often have none
 * that a browser would trust.
 */
public class SSLHelper {
	private static final Logger logger = Logger.getLogger(SSLHelper.class.getName());
	private static final String CA_ALIAS = "root_ca";
	private static final TrustManager[] TRUST_ALL = { new X509TrustManager() {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	} };
	private static final Map<String, SSLContext> serverContexts = new ConcurrentHashMap<String, SSLContext>();

	/**
	 * Makes the root CA once. new_ca.crt is written last, so its presence means all is there.
	 */
	public static synchronized void checkAndCreateCertGenFiles() {
		File caDir = new File(Configuration.getAbsoluteUserPath("certgen/X509CA/ca"));
		if (new File(caDir, "new_ca.crt").exists()) {
			return;
		}
		caDir.mkdirs();
		String keyStore = getCAKeyStore();
		if (new File(keyStore).exists() || keytool("-genkeypair", "-alias", CA_ALIAS, "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "3650", "-dname", "CN=Torlevia Root CA, O=Torlevia", "-ext", "bc:c", "-keystore", keyStore)) {
			keytool("-exportcert", "-alias", CA_ALIAS, "-keystore", keyStore, "-file", new File(caDir, "new_ca.der").getPath());
			keytool("-exportcert", "-rfc", "-alias", CA_ALIAS, "-keystore", keyStore, "-file", new File(caDir, "new_ca.crt").getPath());
		}
	}

	/**
	 * Wraps a socket already connected to host in TLS, this server being the client.
	 */
	public Socket convertToSecureSocket(Socket socket, String host) throws IOException {
		try {
			SSLSocket sslSocket = (SSLSocket) createContext(null).getSocketFactory().createSocket(socket, host, socket.getPort(), true);
			sslSocket.startHandshake();
			return sslSocket;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Wraps the browser's socket, already connected through this proxy to host, in TLS, this
	 * server answering as host with host's key. consumed is read first: the browser's bytes already
	 * taken from the socket.
	 */
	public Socket convertToServerSocket(Socket socket, String host, InputStream consumed) throws IOException {
		SSLContext context = serverContexts.get(host);
		if (context == null) {
			if (!makeDomainKey(host)) throw new IOException("No key for " + host);
			try (InputStream in = new FileInputStream(getCAKeyStore())) {
				char[] password = Configuration.getSSLPassword().toCharArray();
				KeyStore all = KeyStore.getInstance("PKCS12");
				all.load(in, password);
				KeyStore one = KeyStore.getInstance("PKCS12");
				one.load(null, password);
				one.setKeyEntry(host, all.getKey(host, password), password, all.getCertificateChain(host));
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(one, password);
				context = createContext(kmf.getKeyManagers());
				serverContexts.put(host, context);
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}
		SSLSocket sslSocket = (SSLSocket) context.getSocketFactory().createSocket(socket, consumed, true);
		sslSocket.setUseClientMode(false);
		sslSocket.startHandshake();
		return sslSocket;
	}

	/**
	 * Signs the jar with a key for the domain, made and signed by the root CA on first use.
	 * Returns false if keytool or jarsigner fails.
	 */
	public boolean signJar(String jarPath, String signedJarPath, String domain) {
		return makeDomainKey(domain)
				&& run(getJDKTool("jarsigner"), "-keystore", getCAKeyStore(), "-storetype", "PKCS12", "-storepass", Configuration.getSSLPassword(),
						"-signedjar", signedJarPath, jarPath, domain);
	}

	/** Makes the key of the domain in the CA's key store, signed by the root CA, unless it is there. False if keytool fails. */
	private static synchronized boolean makeDomainKey(String domain) {
		checkAndCreateCertGenFiles();
		String keyStore = getCAKeyStore();
		File cert = new File(Configuration.getAbsoluteUserPath("certgen/X509CA/certs/" + domain + ".crt"));
		if (cert.exists()) {
			return true;
		}
		cert.getParentFile().mkdirs();
		String csr = cert.getPath().replaceFirst("crt$", "csr");
		String san = "san=" + (domain.matches("[0-9.]+|.*:.*") ? "ip:" : "dns:") + domain;
		return keytool("-genkeypair", "-alias", domain, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=" + domain, "-keystore", keyStore)
				&& keytool("-certreq", "-alias", domain, "-keystore", keyStore, "-file", csr)
				&& keytool("-gencert", "-alias", CA_ALIAS, "-keystore", keyStore, "-infile", csr, "-outfile", cert.getPath(), "-validity", "3650", "-ext", san)
				&& keytool("-importcert", "-noprompt", "-alias", domain, "-keystore", keyStore, "-file", cert.getPath());
	}

	/**
	 * A context that presents the client certificate in the key store file. Returns null, after
	 * logging why, if the file cannot be read with the password.
	 */
	public static SSLContext getSSLContext(String file, String password, String keyStoreType) {
		try (InputStream in = new FileInputStream(file)) {
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			keyStore.load(in, password.toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, password.toCharArray());
			return createContext(kmf.getKeyManagers());
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			return null;
		}
	}

	private static SSLContext createContext(KeyManager[] keyManagers) throws GeneralSecurityException {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers, TRUST_ALL, null);
		return context;
	}

	private static String getCAKeyStore() {
		return Configuration.getAbsoluteUserPath("certgen/X509CA/ca/new_ca.p12");
	}

	private static String getJDKTool(String name) {
		return new File(System.getProperty("java.home"), "bin/" + name).getPath();
	}

	/**
	 * PKCS12 key stores take the store password for their keys too.
	 */
	private static boolean keytool(String... args) {
		String[] cmd = new String[args.length + 5];
		cmd[0] = getJDKTool("keytool");
		System.arraycopy(args, 0, cmd, 1, args.length);
		cmd[args.length + 1] = "-storetype";
		cmd[args.length + 2] = "PKCS12";
		cmd[args.length + 3] = "-storepass";
		cmd[args.length + 4] = Configuration.getSSLPassword();
		return run(cmd);
	}

	private static boolean run(String... cmd) {
		try {
			ProcessResult result = Utils.executeCommandAndGetOutput(cmd);
			if (result.getExitValue() == 0) {
				return true;
			}
			logger.warning(cmd[0] + " " + cmd[1] + ": " + new String(result.getData()) + " " + result.getError());
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return false;
	}
}
