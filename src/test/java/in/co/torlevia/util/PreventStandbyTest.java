package in.co.torlevia.util;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import inco.sahi.util.ImageUtils;
import net.sf.torlevia.config.Configuration;

public class PreventStandbyTest {
	/** The setting that the blank-screenshot hint tells the user to set turns prevent-standby on. */
	@Test
	public void startsWithTheSettingItsHintNames() throws Exception {
		System.setProperty("java.awt.headless", "true");
		String key = ImageUtils.LOG_BLANK_MSG_SLEEP.replaceAll(".*<b>(.*)</b>.*", "$1");
		Path userdata = Files.createTempDirectory("userdata");
		Files.createDirectories(userdata.resolve("config"));
		Files.write(userdata.resolve("config/userdata.properties"), (key + "=true\n").getBytes(StandardCharsets.UTF_8));
		Configuration.init(".", userdata.toString());
		List<String> messages = new ArrayList<String>();
		Logger.getLogger(PreventStandby.class.getName()).addHandler(new Handler() {
			public void publish(LogRecord record) {
				messages.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		PreventStandby.getInstance().initiate();
		assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.startsWith("Prevent Standby is enabled.")));
	}
}
