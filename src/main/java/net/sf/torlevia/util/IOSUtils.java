/*
 * Captures iOS device screenshots. It sends an eval command asking the device session to store a
 * base64 screenshot in a server variable under a time-stamped key, then polls that variable and
 * writes the image to fileName. getIOSBufferImage reads that file back and can crop it. Whether
 * the device is connected remotely decides the session type and the message format.
 */
package net.sf.torlevia.util;

import in.co.torlevia.ios.IOSDeviceProps;
import in.co.torlevia.ios.IOSDevicesLoader;
import in.co.torlevia.mode.ModeManager;

import inco.sahi.util.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import net.sf.torlevia.playback.ApplicationType;
import net.sf.torlevia.playback.SahiScript;
import net.sf.torlevia.session.Session;

/**
 * @exclude
 */
public class IOSUtils{
	private static final Logger logger = Logger.getLogger("net.sf.torlevia.util.IOStils");

	public static final String IOS_PORTRAIT_PRIMARY = "portrait-primary";
	public static final String IOS_PORTRAIT_SECONDARY = "portrait-secondary";
	public static final String IOS_LANDSCAPE_PRIMARY = "landscape-primary";
	public static final String IOS_LANDSCAPE_SECONDARY = "landscape-secondary";
	
	/**
	 * A width or height of -1 returns the full image. Any failure, including a crop rectangle
	 * outside the image, gives null.
	 */
	public static BufferedImage getIOSBufferImage(String deviceId, String fileName, int x, int y, int width, int height, int resizePercentage, String deviceOrientation, String type) {
		try {
			takeIOSFullSizeSnapShot(deviceId, fileName, deviceOrientation, type);
			BufferedImage image = ImageIO.read(new File(fileName));
			if(width == -1 || height == -1)
				return image;
			BufferedImage subImage = image.getSubimage(x, y, width, height);
			return subImage;
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			return null;
		}
	}

    public static void takeIOSFullSizeSnapShot(String deviceId, String fileName, String deviceOrientation, String type) {
        long now = System.currentTimeMillis();
        // The millisecond timestamp keeps the keys of separate captures apart.
        String key = "___lastValue___" + now;
        String command = "_sahi.setServerVarForFetch(\"" + key + "\", _sahi._mGetScreenshot())";
        boolean isRemoteDevice = isDeviceConnectedViaRemote(deviceId);
        Session session;
        // A local device gets the step converted to JSON through SahiScript and goes to the IOS
        // session. A remote one gets the raw command through the BROWSER session.
        if(!isRemoteDevice){
    		String msg = "{\"command\":\"eval\", \"value\": " + Utils.quoted(SahiScript.convertStepToJSON(command)) + "}";
    		session = ModeManager.getInstance().getSession("IOS", deviceId);
    		session.setMessageFromServer(ApplicationType.IOS, msg, "");
    	}
    	else{
    		String msg = "{\"command\":\"eval\", \"value\": " + Utils.quoted(command) + "}";
    		session = ModeManager.getInstance().getSession("BROWSER", deviceId);
    		session.setMessageFromServer(ApplicationType.BROWSER, msg, "");
    	}

    	String result = null;
    	// Polls every 500 ms for up to 30 s. On timeout, result is still null when it reaches
    	// writeBase64EncodedImage.
    	long timeout = 30000;
    	long startTime = System.currentTimeMillis();
    	while (true) {
    		long timeTaken = System.currentTimeMillis() - startTime;
    		if (timeTaken >= timeout) break;
    		Utils.sleep(500);
    		result = session.getVariable(key);
    		if (result != null) break;
    	}
       	ImageUtils.writeBase64EncodedImage(result, fileName);
    }
    
    public static boolean isDeviceConnectedViaRemote(String deviceId){
    	// Only the first registered entry is checked, and with no entry the device counts as not
    	// remote.
    	List<IOSDeviceProps> registeredDevices = IOSDevicesLoader.getIOSDevicesList(deviceId, true);
    	if(registeredDevices.size()>0){
    		return registeredDevices.get(0).isConnecetedToSystem();
    	}
    	return false;

    }
}
