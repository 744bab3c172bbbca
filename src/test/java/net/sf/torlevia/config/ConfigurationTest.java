package net.sf.torlevia.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.sf.torlevia.TestServer;

public class ConfigurationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void userdataPropertiesOverrideShippedDefaults() throws Exception {
		File base = tmp.newFolder("base");
		File userdata = tmp.newFolder("userdata");
		new File(base, "config").mkdir();
		Files.copy(Paths.get("config/sahi.properties"), new File(base, "config/sahi.properties").toPath());
		Configuration.init(base.getPath(), userdata.getPath());
		assertEquals(9999, Configuration.getPort());

		new File(userdata, "config").mkdir();
		Files.write(new File(userdata, "config/userdata.properties").toPath(), "proxy.port=10001\n".getBytes(StandardCharsets.UTF_8));
		Configuration.init(base.getPath(), userdata.getPath());
		assertEquals(10001, Configuration.getPort());
	}

	/**
	 * Configuration_importCertificateAndVerify on Linux: the shipped userdata/bin scripts add the
	 * root CA to the NSS database of HOME (here a new folder, in a JVM of its own) and find it there;
	 * with no CA file (a file where its folder goes) the answer is false.
	 */
	@Test
	public void importsTheRootCertificateIntoTheNssDatabaseOfHome() throws Exception {
		File home = tmp.newFolder("home");
		assertEquals("true", importInOwnJvm(home, false));
		Process list = new ProcessBuilder("certutil", "-L", "-d", "sql:" + home + "/.pki/nssdb").redirectErrorStream(true).start();
		assertTrue(new String(list.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Torlevia Root CA"));
		assertEquals("false", importInOwnJvm(home, true));
	}

	static String importInOwnJvm(File home, boolean noCA) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				ConfigurationTest.class.getName(), "" + noCA).redirectErrorStream(true);
		builder.environment().put("HOME", home.getPath());
		String output = new String(builder.start().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		Matcher answer = Pattern.compile("answer: (\\w+)").matcher(output);
		assertTrue(output, answer.find());
		return answer.group(1);
	}

	/** In that JVM: the server behind the licence with the shipped scripts, asked to import the root CA. */
	public static void main(String[] args) throws Exception {
		TestServer.start(0, "");
		Path bin = Files.createDirectories(TestServer.userdata.resolve("bin"));
		for (String script : new String[] {"add_ssl_root_cert_linux.sh", "verify_ssl_root_cert_linux.sh"}) {
			Files.copy(Paths.get("userdata/bin", script), bin.resolve(script), StandardCopyOption.COPY_ATTRIBUTES);
		}
		if ("true".equals(args[0])) {
			Files.createFile(Files.createDirectories(TestServer.userdata.resolve("certgen/X509CA")).resolve("ca"));
		}
		System.out.println("answer: " + TestServer.local("/_s_/dyn/Configuration_importCertificateAndVerify"));
		System.exit(0);
	}
}
