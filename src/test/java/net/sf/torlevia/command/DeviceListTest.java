/*
 * Checks the Android device list that the server builds from the devices file in userdata and from
 * devices reported by the app. The list starts empty, a device added through the app shows up in
 * it, and an edit of the devices XML through ConfigureUI lands in userdata's config file.
 */
package net.sf.torlevia.command;

import static net.sf.torlevia.TestServer.local;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import net.sf.torlevia.TestServer;
import net.sf.torlevia.util.Utils;

/** The Android devices: the shipped devices file, copied into userdata, and the devices that the app connects. */
public class DeviceListTest {
	@BeforeClass
	public static void start() throws Exception {
		TestServer.start(0, "");
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	@Test
	public void listsTheDevicesOfTheFileAndTheAppAndEditsTheFile() throws Exception {
		// With no file entries and no app devices the list is the empty JSON array.
		assertEquals("[]", local("/_s_/dyn/ControllerUI_getDeviceList?type=android"));
		local("/_s_/dyn/ControllerUI_addToConnectedAndroidDevicesByApp?deviceId=emulator-5554&deviceName=Pixel");
		// The list must hold exactly one object, which starts with the added id and name. [^{]*
		// allows further fields but no nested object.
		assertTrue(local("/_s_/dyn/ControllerUI_getDeviceList?type=android").matches("\\[\\{\"deviceId\":\"emulator-5554\",\"name\":\"Pixel\",[^{]*\\}\\]"));
		// The new XML replaces the contents of android_devices.xml, which the check below reads
		// back from userdata's config folder.
		local("/_s_/dyn/ConfigureUI_updateDeviceXML?xmlFile=android_devices.xml&content="
				+ Utils.encode("<androidDevice>\n<name>Pixel 7</name>\n<deviceId>emulator-5554</deviceId>\n</androidDevice>"));
		// Only the first androidDevice element is read; the edit wrote a single device.
		Element device = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(TestServer.userdata.resolve("config/android_devices.xml").toFile())
				.getDocumentElement().getElementsByTagName("androidDevice").item(0);
		assertEquals("emulator-5554", device.getElementsByTagName("deviceId").item(0).getTextContent());
	}
}
