package net.sf.torlevia.config;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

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
}
