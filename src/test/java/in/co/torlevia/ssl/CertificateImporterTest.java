package in.co.torlevia.ssl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.sf.torlevia.config.Configuration;

public class CertificateImporterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The Linux branch only; importCert's Linux branch runs the install's add script, which changes
	 * the system trust store, so it is not run here.
	 */
	@Test
	public void verifyMakesRootCertAndTrustsOnlyTheVerifyScriptsAnswer() throws Exception {
		File base = tmp.newFolder("base");
		File userdata = tmp.newFolder("userdata");
		new File(base, "config").mkdir();
		Files.copy(Paths.get("config/sahi.properties"), new File(base, "config/sahi.properties").toPath());
		Configuration.init(base.getPath(), userdata.getPath());
		File cert = new File(userdata, "certgen/X509CA/ca/new_ca.crt");

		// no verify script installed: not verified, but the root certificate is made with keytool
		assertFalse(new CertificateImporter().verifyCert());
		assertTrue(new String(Files.readAllBytes(cert.toPath()), StandardCharsets.US_ASCII).startsWith("-----BEGIN CERTIFICATE-----"));
		assertTrue(new File(userdata, "certgen/X509CA/ca/new_ca.der").length() > 0);

		File script = new File(userdata, "bin/verify_ssl_root_cert_linux.sh");
		script.getParentFile().mkdirs();
		Files.write(script.toPath(), ("#!/bin/sh\n[ -s '" + cert.getPath() + "' ] && echo 'certutil: certificate is valid'\n").getBytes(StandardCharsets.UTF_8));
		script.setExecutable(true);
		assertTrue(new CertificateImporter().verifyCert());
	}
}
