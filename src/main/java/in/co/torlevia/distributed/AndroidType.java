/*
 * Models the pool of Android devices for a device id, where each device is one slot, either native
 * or web. Capacity is kept on two levels. occupyRequiredInstances and releaseInstances reserve and
 * return counts of native and web instances per launcher id in requiredCapacities.
 * getDeviceAndThreadNo takes a concrete slot from the AndroidCapacityTracker, which
 * AndroidBrowserType releases. initialize rebuilds both levels from the device list; it runs from
 * the constructor and from updateCapacity when the device count changes, and getInstance caches
 * one instance per device id.
 */
package in.co.torlevia.distributed;

import in.co.torlevia.android.AndroidDeviceInfo;
import in.co.torlevia.android.AndroidDevicesLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

public class AndroidType extends PlaybackType {

    private static final Logger logger = Logger.getLogger(AndroidType.class.getName());
    /**
     * Cache keyed by device id, used only under the class lock held by getInstance.
     */
    private static Map<String, AndroidType> devices = new HashMap<String, AndroidType>();
    /**
     * A device's position in this list is its slot number in the tracker and in
     * getDeviceAndThreadNo.
     */
    protected List<AndroidDeviceInfo> androidDeviceInfoList = new ArrayList<AndroidDeviceInfo>();
    protected AndroidCapacityTracker capacityTracker;
    private int nativeCapacity;
    private int webCapacity;
    /**
     * Maps a launcher id to the counts it holds under the keys NATIVE and WEB. initialize
     * subtracts these, so a rebuild does not hand out reserved instances again.
     */
    private Map<String, Map<String, Integer>> requiredCapacities = new HashMap<String, Map<String, Integer>>();

    public AndroidType() {
    }

    public static synchronized AndroidType getInstance(String deviceId, Boolean updateCapacity) {
        AndroidType androidType = devices.get(deviceId);
        if (androidType == null) {
            androidType = new AndroidType(deviceId);
            devices.put(deviceId, androidType);
        } else if (updateCapacity) {
            androidType.updateCapacity(deviceId);
        }
        return androidType;
    }

    public AndroidType(String deviceId) {
        List<AndroidDeviceInfo> androidDevicesList = AndroidDevicesLoader.getAndroidDevicesList(deviceId);
        initialize(androidDevicesList);
    }

    protected void updateCapacity(String deviceId) {
        List<AndroidDeviceInfo> androidDeviceInfoList = AndroidDevicesLoader.getAndroidDevicesList(deviceId);
        // Only a change in the number of devices triggers a rebuild. A list of the same size with
        // different devices or native flags keeps the old state.
        if (androidDeviceInfoList.size() != this.androidDeviceInfoList.size()) {
            initialize(androidDeviceInfoList);
        }
    }

    /**
     * Every device is a slot, and native devices count toward nativeCapacity, the rest toward
     * webCapacity. Example: 5 devices with 2 native gives capacity 5, nativeCapacity 2 and
     * webCapacity 3. Both counters are reset to the full totals less what launchers still hold,
     * while an existing tracker keeps its slot states.
     */
    void initialize(List<AndroidDeviceInfo> androidDeviceInfoList) {
        this.androidDeviceInfoList = androidDeviceInfoList;
        this.capacity = androidDeviceInfoList.size();
        List<Integer> nativeThreads = getNativeThreads();
        nativeCapacity = nativeThreads.size();
        webCapacity = capacity - nativeCapacity;
        for (Map<String, Integer> reserved : requiredCapacities.values()) {
            nativeCapacity -= reserved.get("NATIVE");
            webCapacity -= reserved.get("WEB");
        }
        if (capacityTracker == null) {
            capacityTracker = new AndroidCapacityTracker(this.capacity, nativeThreads);
        } else {
            capacityTracker.updateCapacity(this.capacity, nativeThreads);
        }
    }

    public synchronized Object[] getDeviceAndThreadNo(int scriptThreadNo) throws Exception {
        return getDeviceAndThreadNo(scriptThreadNo, false);
    }

    /**
     * With scriptThreadNo -1, asks the tracker up to the configured retry count, sleeping a second
     * after each miss, and throws if no slot frees up. Example: a count of 3 with every slot busy
     * gives three tries and three sleeps, then the exception, and a count of 0 throws at once. Any
     * other value is used directly as the slot index without touching the tracker. The method is
     * synchronized, so the wait also blocks occupyRequiredInstances and releaseInstances on this
     * instance.
     */
    public synchronized Object[] getDeviceAndThreadNo(int scriptThreadNo, boolean isNativeOnly) throws Exception {

        int threadNo = scriptThreadNo;
        if (threadNo == -1) {
            int max = Configuration.getMaxTimeToRetryDuringLaunchInstance();
            for (int i = 0; i < max; i++) {
                threadNo = capacityTracker.acquire(isNativeOnly);
                if (threadNo >= 0) {
                    logger.info("Acquired available device instance after retries:" + i + "  threadNo:" + threadNo);
                    break;
                }
                Utils.sleep(1000L);
            }
            if (threadNo == -1) {
                logger.info("Could not acquire device instance even after " + max + " retries");
                throw new Exception("Could not acquire device instance even after " + max + " retries");
            }
        }
        return new Object[]{androidDeviceInfoList.get(threadNo).getDeviceId(), threadNo};
    }

    /**
     * Collects the list positions of the devices flagged native, so these indexes match the
     * tracker's slots.
     */
    public List<Integer> getNativeThreads() {
        List<AndroidDeviceInfo> list = androidDeviceInfoList;
        List<Integer> nativeThreads = new ArrayList<Integer>();
        for (int i = 0; i < list.size(); i++) {
            AndroidDeviceInfo device = list.get(i);
            if (device.isNative())
                nativeThreads.add(i);
        }
        return nativeThreads;
    }

    /**
     * ANDROID mode draws only from the native count, and ANDROID_BROWSER uses web first and then
     * spills into native. The CPU check runs only after the count check passes. Any other mode
     * reserves nothing but still records zero counts and returns true.
     */
    @Override
    public synchronized boolean occupyRequiredInstances(int required, String mode, String launcherId, boolean suiteInfoAutoThread) {
        int nativeInstances = 0, webInstances = 0;
        if ("ANDROID".equals(mode)) {
            if (required > nativeCapacity) {
                return false;
            }
            if (!isCPUAvailable(suiteInfoAutoThread)) {
                logger.info("Unable to occupy required instances due to low CPU capacity. Mode=" + mode + ", launcherId=" + launcherId + ", requiredInstances=" + required);
                return false;
            }
            //nativeCapacity reduce
            nativeCapacity -= required;
            nativeInstances = required;
        } else if ("ANDROID_BROWSER".equals(mode)) {
            if (required > webCapacity + nativeCapacity) {
                return false;
            }
            if (!isCPUAvailable(suiteInfoAutoThread)) {
                logger.info("Unable to occupy required instances due to low CPU capacity. Mode=" + mode + ", launcherId=" + launcherId + ", requiredInstances=" + required);
                return false;
            }
            // Example: web 2, native 3, required 4: it fits within 5, so web goes to 0 and native
            // to 1, and the launcher is recorded as WEB 2, NATIVE 2.
            if (required <= webCapacity) {
                webCapacity = webCapacity - required;
                webInstances = required;
            } else {
                webInstances = webCapacity;
                nativeInstances = required - webCapacity;
                webCapacity = 0;
                nativeCapacity -= nativeInstances;
            }
        }
        setRequiredCapacityAgainstLauncherId(launcherId, nativeInstances, webInstances);
        return true;
    }

    private boolean isCPUAvailable(boolean suiteInfoAutoThread) {
        return CPUMonitor.canScriptsLaunch(suiteInfoAutoThread);
    }

    public void releaseInstances(String launcherId) {
        releaseInstances(-1, launcherId);
    }

    /**
     * Gives back everything recorded for the launcher id in one step and drops the record. An
     * unknown id changes nothing.
     */
    @Override
    public synchronized void releaseInstances(int required, String launcherId) {
        Map<String, Integer> map = requiredCapacities.get(launcherId);
        if (map != null) {
            nativeCapacity = nativeCapacity + map.get("NATIVE");
            webCapacity = webCapacity + map.get("WEB");

            requiredCapacities.remove(launcherId);
        }
    }

    public int getCurrentNativeCapacity() {
        return nativeCapacity;
    }

    public int getCurrentWebCapacity() {
        return webCapacity;
    }

    /**
     * Adds to any counts the launcher id already holds, and a new id gets a fresh map. Example: a
     * launcher holding NATIVE 1 that then reserves 2 native is recorded as NATIVE 3.
     */
    void setRequiredCapacityAgainstLauncherId(String launcherId, int nativeInstances, int webInstances) {
        Map<String, Integer> map = requiredCapacities.get(launcherId);
        if (map != null) {
            if (map.containsKey("NATIVE"))
                nativeInstances += map.get("NATIVE");
            if (map.containsKey("WEB"))
                webInstances += map.get("WEB");
        } else {
            map = new HashMap<String, Integer>();
        }
        map.put("NATIVE", nativeInstances);
        map.put("WEB", webInstances);
        requiredCapacities.put(launcherId, map);
    }

    /**
     * Returns the field itself, so changes made by a caller alter the counts that initialize
     * subtracts.
     */
    Map<String, Map<String, Integer>> getRequiredCapacities() {
        return requiredCapacities;
    }

}
