/*
 * Keeps the machine awake by having a background thread press and release a configured key at a
 * fixed interval while the feature is enabled in configuration. One shared instance owns the
 * thread, and calling initiate() again does not start a second thread while the first is still
 * alive.
 */
package in.co.torlevia.util;

import java.awt.AWTException;
import java.awt.Robot;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

public class PreventStandby {
    private static Logger logger = Configuration.getLogger("in.co.torlevia.util.PreventStandby");
    private static PreventStandby obj;
    private Thread thread;
    
    /**
     * Lazily creates the instance on first call; later calls return that same object.
     */
    public static PreventStandby getInstance() {
        if (obj == null)
            obj = new PreventStandby();
        return  obj;
    }
    
    public void initiate() {
        try {
            boolean isPreventStandby = Configuration.isPreventStandbyEnabled();
            // When disabled, no Robot is created and no thread is started.
            if (!isPreventStandby) return;
            
            final long delay = Configuration.getTimeDelayBetweenKeyPressToPreventStandby();
            final int keycode = Configuration.getJavaKeyCodeToPreventStandby();
            logger.info("Prevent Standby is enabled. Keycode '" + keycode + "' will be pressed after every '" + delay + "' milliseconds.");
            // A Robot is created on every enabled call, even when the thread is already running
            // and this one goes unused.
            final Robot robot = new Robot();
            
            // Start thread only if it is not already running.
            if (thread == null || !thread.isAlive()) {
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Loops until the thread held in the field is interrupted. The key is
                        // pressed first and then the delay is applied, so the first press happens
                        // as soon as the thread starts.
                        while (!thread.isInterrupted()) {
                            robot.keyPress(keycode);
                            robot.keyRelease(keycode);
                            Utils.sleep(delay);
                            logger.fine("Pressed keycode '" + keycode + "' to prevent system to go on a standby.");
                        }
                    }
                });
                thread.start();
            }
            
        } catch (AWTException e) {
            logger.warning(Utils.getStackTraceString(e));
        }
    }
}
