/*
 * Starts an on-device instrumentation run when constructed and stops it on close, with element
 * lookups and activity steps inherited from AndroidElements and sent through the shared
 * AndroidClient. The constructor runs a platform setup script, waits three seconds, then launches
 * the adb instrumentation process; close destroys that process after the device answers a "close"
 * step.
 */
package in.co.torlevia.android;

import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

public class Android extends AndroidElements {
    private static final Logger logger = Logger.getLogger(Android.class.getName());
    private Process process;
    private final String packageName;

    public Android(String packageName) {
        this.packageName = packageName;
        setupToTest();
    }

    /**
     * Windows gets the .bat script and every other platform gets the .sh one.
     */
    public String getExecuteCommand() {
        if (Utils.isWindows())
            return Configuration.getAbsolutePath("android/setup_to_test.bat");
        return Configuration.getAbsolutePath("android/setup_to_test.sh");
    }

    public void setupToTest() {
        try {
            String cmd = getExecuteCommand();
            String output = Utils.executeCommand(cmd, true, 30000L);
            logger.info(output);
            Thread.sleep(3000);
            process = Utils.executeAndGetProcess(Utils.getCommandTokens("adb shell am instrument -w -e class in.co.torlevia.android.SahiAndroidInstrumentor in.co.torlevia.android.test/android.test.InstrumentationTestRunner"));
        } catch (Exception e) {
            // Failures are only printed, so construction still completes and process may stay
            // null, which close checks before destroying it.
            e.printStackTrace();
        }
    }

    public void close() {
        AndroidClient client = AndroidClient.getInstance();
        Object[] closeArr = {"close"};
        logger.info("BEFORE*********CLOSE");
        client.executeStep(closeArr);
        logger.info("dddd*********CLOSE");
        if (process != null)
            process.destroy();
        logger.info("dddd*********AFTER DESTROY LOSE");
    }
}
