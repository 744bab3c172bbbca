/*
 * Starts and stops Android browser sessions for a device id, with one cached instance per id.
 * getInstance builds or reuses the entry, and its AndroidType comes from AndroidType.getInstance
 * for the same id. launchInstanceFromScript can take a device and slot from that AndroidType,
 * launches an AndroidBrowserLauncher on the player URL and stores it by session id. killInstance
 * stops that launcher and frees its slot in the shared capacity tracker.
 */
package in.co.torlevia.distributed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.test.AndroidBrowserLauncher;
import net.sf.torlevia.util.Utils;

public class AndroidBrowserType {


    private static final Logger logger = Logger.getLogger(AndroidBrowserType.class.getName());
    /**
     * Filled and read only inside the static synchronized getInstance.
     */
    private static Map<String, AndroidBrowserType> androidBrowserTypes = new HashMap<String, AndroidBrowserType>();
    protected Map<String, AndroidBrowserLauncher> launchers = Collections.synchronizedMap(new HashMap<String, AndroidBrowserLauncher>());
    private AndroidType androidType = null;
    private String deviceId = null;

    public static synchronized AndroidBrowserType getInstance(String deviceId) {
        return getInstance(deviceId, false);
    }

    public static synchronized AndroidBrowserType getInstance(String deviceId, boolean updateCapacity) {
        AndroidBrowserType androidBrowserType = androidBrowserTypes.get(deviceId);
        if (androidBrowserType == null) {
            androidBrowserType = new AndroidBrowserType(deviceId, updateCapacity);
            androidBrowserTypes.put(deviceId, androidBrowserType);
        } else if (updateCapacity) {
            // A cached entry reloads its device list only when asked to, while a new entry passes
            // the flag on to AndroidType.getInstance.
            androidBrowserType.androidType.updateCapacity(deviceId);
        }
        return androidBrowserType;
    }

    private AndroidBrowserType(String deviceId, boolean updateCapacity) {
        androidType = AndroidType.getInstance(deviceId, updateCapacity);
        this.deviceId = deviceId;
    }


    public String launchInstanceFromScript(String sessionId, String startURL, int scriptThreadNo, boolean getDeviceFromCapacity) throws Exception {

        String deviceId = this.deviceId;
        // -1 marks that no slot was taken, so a failed launch or a later killInstance has nothing
        // to release.
        int threadNo = -1;

        if (getDeviceFromCapacity) {
            Object[] deviceAndThreadNo = androidType.getDeviceAndThreadNo(scriptThreadNo);
            deviceId = (String) deviceAndThreadNo[0];
            threadNo = (Integer) deviceAndThreadNo[1];
        }
        AndroidBrowserLauncher launcher;
        try {
            launcher = new AndroidBrowserLauncher(deviceId);
            launcher.setThreadNo(threadNo);
            launcher.launchBrowser(getURL(sessionId, startURL));
        } catch (Exception e) {
            // The slot is freed here because no launcher gets stored through which killInstance
            // could release it later.
            if (threadNo != -1) {
                androidType.capacityTracker.release(threadNo);
            }
            throw e;
        }
        launchers.put(sessionId, launcher);
        return deviceId;
    }


    private String getURL(String sessionId, String startURL) {
        // The start URL is encoded so it stays a single query parameter, while the session id is
        // appended unencoded.
        return Configuration.getCommonDomainWithProtocol() + "/_s_/dyn/Player_autom?startUrl=" + Utils.encode(startURL) +
                "&sahisid=" + sessionId +
                "&isSingleSession=false";
    }

    public String killInstance(String sessionId) {
        AndroidBrowserLauncher launcher = launchers.get(sessionId);
        if (launcher != null) {
            launcher.kill();
            int threadNo = launcher.getThreadNo();
            if (threadNo != -1) {
                androidType.capacityTracker.release(threadNo);
            }
            launchers.remove(sessionId);
        }
        return null;
    }
}
