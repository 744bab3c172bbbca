/*
 * Checks over HTTP that a message set by the controller for an application type and mode session
 * key reaches that type's SessionState ping exactly once. The server starts once for the class,
 * and the test drives it only through its dynamic URLs. The ping helper builds the query a page's
 * ping sends. For each type the test sets the message, pings the BROWSER type, and then pings the
 * target type twice.
 */
package net.sf.torlevia.command;

import static net.sf.torlevia.TestServer.local;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.sf.torlevia.TestServer;
import net.sf.torlevia.util.Utils;

/**
 * The controller's messages for devices and desktop agents: set through ControllerUI for a session
 * of an application type (and its mode session key), taken by that type's ping.
 */
public class ControllerMessagesTest {
	@BeforeClass
	public static void start() throws Exception {
		TestServer.start(0, "");
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	/**
	 * Only the application type and mode session key vary; every other field of the ping is fixed,
	 * and the window URL is passed through Utils.encode before it goes into the query.
	 */
	static String ping(String type, String key) throws Exception {
		return local("/_s_/dyn/SessionState_getState?applicationType=" + type + "&modeSessionKey=" + key + "&derivedName=&windowName=&windowTitle=Home"
				+ "&windowURL=" + Utils.encode("http://device.test/") + "&domain=&wasOpened=0&appName=&pingerId=1&windowNameUUID=w1&isIFrame=0");
	}

	@Test
	public void aMessageReachesThePingOfItsApplicationTypeOnce() throws Exception {
		for (String type : new String[] {"ANDROID_BROWSER", "WINDOWS"}) {
			String message = "{\"command\":\"identify\",\"type\":\"" + type + "\"}";
			local("/_s_/dyn/ControllerUI_setMessageFromController?applicationType2=" + type + "&modeSessionKey2=dev&context=&msg=" + Utils.encode(message));
			// A ping from another type, BROWSER, sees no message, so the message is held for its
			// own type and this ping leaves it in place.
			assertTrue(ping("BROWSER", "dev").contains("\"msgFromC\":null"));
			String state = ping(type, "dev");
			assertTrue(state, state.contains("\"msgFromC\":" + message));
			// The second ping of the same type gets null, because the first ping took the message.
			assertTrue(ping(type, "dev").contains("\"msgFromC\":null"));
			// Only the WINDOWS state lists the mode session key, so for ANDROID_BROWSER the
			// expected value is false.
			assertEquals(type.equals("WINDOWS"), state.contains("\"modeSessionKeys\":[\"dev\"]"));
		}
	}
}
