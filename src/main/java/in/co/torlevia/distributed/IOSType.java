/*
 * Tracks the iOS devices behind one device id, with one object per id in a static map. The list
 * loaded by IOSDevicesLoader sets the total capacity, the free reservation count and the capacity
 * tracker, and a tracker slot number is used as an index into that list to pick a device.
 * updateCapacity reloads the list but reinitialises only when its size has changed.
 */
package in.co.torlevia.distributed;

import in.co.torlevia.ios.IOSDeviceProps;
import in.co.torlevia.ios.IOSDevicesLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

public class IOSType extends PlaybackType {

    private static final Logger logger = Logger.getLogger(IOSType.class.getName());

    private static Map<String, IOSType> devices = new HashMap<String, IOSType>();
	
	protected List<IOSDeviceProps> iOSDeviceInfoList = new ArrayList<IOSDeviceProps>();
	
	private String deviceId = null;

	public static synchronized IOSType getInstance(String deviceId, Boolean updateCapacity)
	{
		IOSType device = devices.get(deviceId);
		if (device == null) {
			device = new IOSType(deviceId);
			devices.put(deviceId, device);
		}
		else if(updateCapacity) {
			device.updateCapacity(deviceId);
		}
		return device;
	}

	public IOSType(String deviceId)
	{
		this.deviceId = deviceId;
		List<IOSDeviceProps> iOSDevicesList = IOSDevicesLoader.getIOSDevicesList(deviceId);
		initialize(iOSDevicesList);
	}
	
	protected void updateCapacity(String deviceId) {
		List<IOSDeviceProps> iOSDeviceInfoList = IOSDevicesLoader.getIOSDevicesList(deviceId);
		// Only a size change counts; a list of the same size holding other devices is not applied.
		if(iOSDeviceInfoList.size() != this.iOSDeviceInfoList.size()) {
			initialize(iOSDeviceInfoList);
		}
	}
	
	private void initialize(List<IOSDeviceProps> iOSDeviceInfoList) {
		// Example: with capacity 4 and capacity2 1, a new list of 6 makes capacity2 3 and capacity
		// 6. On first use both start at 0, so capacity2 becomes the list size.
		this.iOSDeviceInfoList = iOSDeviceInfoList;
		// The remaining count moves by the change in size, keeping the reservations counted by
		// occupyRequiredInstances.
		capacity2 += iOSDeviceInfoList.size() - capacity;
		capacity = iOSDeviceInfoList.size();
		if (capacityTracker == null) {
			capacityTracker = new CapacityTracker(this.capacity);
		} else {
			capacityTracker.updateCapacity(capacity);
		}
	}
	
	/**
	 * A given script thread number is used as is; only -1 leads to acquiring. With max 3 and the
	 * tracker returning -1, -1, 2, the loop stops at i = 2 and the device at index 2 is returned.
	 * If every try returns -1, or max is 0, an exception is thrown.
	 */
	public synchronized Object[] getDeviceAndThreadNo(int scriptThreadNo) throws Exception {
		int threadNo = scriptThreadNo;
		if (threadNo == -1) {
			int max = Configuration.getMaxTimeToRetryDuringLaunchInstance();
			for (int i = 0; i < max; i++) {
				threadNo = capacityTracker.acquire();
				if (threadNo >= 0) {
					logger.info("Acquired available device instance after retries:" + i + "  threadNo:" + threadNo);
					break;
				} else {
					Utils.sleep(1000);
				}
			}
			if (threadNo == -1) {
				logger.info("Could not acquire device instance even after " + max + " retries");
				throw new Exception("Could not acquire device instance even after " + max + " retries");
			}
		}

		// The slot number is the index into iOSDeviceInfoList; the pair is the device id and that
		// slot.
		return new Object[] {iOSDeviceInfoList.get(threadNo).getDeviceId(), threadNo};
	}
}
