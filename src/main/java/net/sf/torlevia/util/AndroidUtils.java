/*
 * Wraps the adb command-line tool to drive Android devices from the host: listing attached
 * devices, taking screenshots, moving and deleting files, and installing, querying and removing
 * apps. Each helper builds an adb command string, adding "-s <deviceId>" unless the id is null or
 * "default" in any case, runs it through Utils and parses the text output. Most failures are
 * logged and turned into false, -1, null or an empty result rather than thrown. Screenshots take
 * one of two paths. A device browser that adb cannot see is asked over its session and then
 * polled. Otherwise the adb screencap output is written to the file and rotated according to the
 * orientation string.
 */
package net.sf.torlevia.util;

import in.co.torlevia.mode.ModeManager;

import inco.sahi.util.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import net.sf.torlevia.playback.ApplicationType;
import net.sf.torlevia.session.Session;

public class AndroidUtils {
	private static final Logger logger = Logger.getLogger(AndroidUtils.class.getName());
	/**
	 * Orientation names are compared case-insensitively by the snapshot and rotation code;
	 * portrait-primary is the one value that gets no rotation.
	 */
	public static final String ANDROID_PORTRAIT_PRIMARY = "portrait-primary";
	public static final String ANDROID_PORTRAIT_SECONDARY = "portrait-secondary";
	public static final String ANDROID_LANDSCAPE_PRIMARY = "landscape-primary";
	public static final String ANDROID_LANDSCAPE_SECONDARY = "landscape-secondary";

	/**
	 * Probes for adb by running it bare; only an exception from the run counts as unavailable, and
	 * nothing is cached, so every call starts a new process.
	 */
	public static boolean isADBAvailable() {
		boolean available = true;
		try {
			Utils.executeCommand(Utils.getCommandTokens("adb"));
		} catch (Exception e) {
			logger.info("ADB is not defined in the System path. Please add the path of <ANDROID-SDK>/Platform-tools");
			available = false;
		}
		return available;
	}

	/**
	 * Fixes the type to "Android", which never matches the browser branch and so always goes
	 * through adb.
	 */
	public static void takeAndroidFullSizeSnapShot(String deviceId, String fileName,
			String deviceOrientation) {
		takeAndroidFullSizeSnapShot(deviceId, fileName, deviceOrientation, "Android");
	}


	/**
	 * Writes a full-screen screenshot of the device to fileName; on the adb path errors are logged
	 * rather than thrown, so callers have to look at the file themselves.
	 */
	public static void takeAndroidFullSizeSnapShot(String deviceId, String fileName,
			String deviceOrientation, String type) {
		/* A browser on a device that is not attached over adb is asked for the screenshot through its session,
		 * and the result is polled from the session variables. */
		if("AndroidBrowser".equals(type) && !Utils.isBlankOrNull(deviceId) && !isDeviceConnectedToSystem(deviceId)) {
			
			long timestamp = System.currentTimeMillis();
			// Appending the current time makes each request use its own variable name, so a value
			// left by an earlier request is not read as this one's.
			String key = "___lastValue___"+timestamp;
			// The script has the browser put its screenshot into the session's server variables
			// under the key, where getVariable below picks it up.
			String command = "_sahi.setServerVarForFetch(\"" + key + "\", _sahi.mGetScreenshot())";
			String msg = "{\"command\":\"eval\", \"value\": " + Utils.quoted(command) + "}";
			Session session = ModeManager.getInstance().getSession("ANDROID_BROWSER", deviceId);
			session.setMessageFromController(ApplicationType.ANDROID_BROWSER, msg, "");
			String result = null;
			// Polls every 500 ms for up to 30000 ms, about 60 reads; the first read happens only
			// after the first sleep.
			long timeout = 30000;
			long startTime = System.currentTimeMillis();
			while (System.currentTimeMillis() - startTime < timeout) {
				Utils.sleep(500);
				result = session.getVariable(key);
				if (result != null) {
				  break;
				}
			}
			if (result == null) {
				logger.severe("Failed to take Android snapshot. Timed out waiting for the screenshot from the browser.");
				return;
			}
			// The browser returns base64-encoded image data, which is decoded into fileName; no
			// rotation is applied on this path.
			ImageUtils.writeBase64EncodedImage(result, fileName);
			return;
		}
		try {
			StringBuilder cmd = new StringBuilder();
			cmd.append("adb ");
			if( deviceId != null && !"default".equalsIgnoreCase(deviceId) ) {
				cmd.append("-s ");
				cmd.append(deviceId);
				cmd.append(" ");
			}
			// exec-out streams screencap's PNG bytes unchanged, unlike shell, whose terminal can
			// turn line feeds into CR LF pairs, so this path does not need repairAndroidData.
			cmd.append("exec-out screencap -p");
			ProcessResult result = Utils.executeCommandAndGetOutput(Utils.getCommandTokens(cmd.toString()));
			FileOutputStream out = new FileOutputStream(new File(fileName));
			try {
				out.write(result.getData());
				out.flush();
			} finally {
				out.close();
			}

			// A null orientation or portrait-primary leaves the file as captured; any other value
			// reads the file back, rotates it and overwrites it as PNG.
			if (deviceOrientation != null && !deviceOrientation.equalsIgnoreCase(ANDROID_PORTRAIT_PRIMARY)) {
				BufferedImage rotatedImage = rotateImage(fileName, deviceOrientation);
				ImageIO.write(rotatedImage, "png", new File(fileName));
			}
		} catch (Exception e) {
			logger.severe("Failed to take Android snapshot. Error is " + e.getMessage());
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	/**
	 * Captures through adb shell and passes the bytes through repairAndroidData before writing;
	 * any text on the error stream skips the write, and deviceOrientation must not be null here.
	 */
	public static void xtakeAndroidFullSizeSnapShot(String deviceId, String fileName,
			String deviceOrientation) {
		try {
			String cmd = "adb shell screencap -p";
			if( deviceId != null && !"default".equalsIgnoreCase(deviceId) ) {
				cmd = "adb -s " + deviceId + " shell screencap -p";
			}
			logger.fine("cmd = " + cmd);
			ProcessResult result = Utils.executeCommandAndGetOutput(Utils.getCommandTokens(cmd));
			if( !result.getError().equals("") ){
				logger.severe("Failed to take Android snapshot. Error is " +result.getError());
			} else {
				byte[] repairedData = repairAndroidData(result.getData());
				FileOutputStream out = new FileOutputStream(new File(fileName));
				try {
					out.write(repairedData);
					out.flush();
				} finally {
					out.close();
				}
				if (!deviceOrientation.equalsIgnoreCase(ANDROID_PORTRAIT_PRIMARY)) {
					BufferedImage rotatedImage = rotateImage(fileName, deviceOrientation);
					ImageIO.write(rotatedImage, "png", new File(fileName));
				}
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	/**
	 * Maps orientation to a rotation: portrait-secondary turns 180 degrees, landscape-primary a
	 * quarter turn left, landscape-secondary a quarter turn right; any other value,
	 * portrait-primary included, returns null.
	 */
	public static BufferedImage rotateImage(String fileName, String deviceOrientation) {
		BufferedImage rotatedImage = null;
		if (deviceOrientation.equalsIgnoreCase(ANDROID_PORTRAIT_SECONDARY)) {
			rotatedImage = rotate180(fileName);
		} else if (deviceOrientation.equalsIgnoreCase(ANDROID_LANDSCAPE_PRIMARY)) {
			rotatedImage = rotate90ToLeft(fileName);
		}else if (deviceOrientation.equalsIgnoreCase(ANDROID_LANDSCAPE_SECONDARY)) {
			rotatedImage = rotate90ToRight(fileName);
		}
		return rotatedImage;
	}


	/**
	 * Rotates counter-clockwise. The result is height wide and width tall, and source pixel (x, y)
	 * lands at (y, width - x - 1); in a 3x2 image, (0, 0) goes to (0, 2), the bottom-left corner.
	 * Read or write errors are logged and return null.
	 */
	public static BufferedImage rotate90ToLeft(String fileName) {
		BufferedImage rotatedImage = null;
		try{
			BufferedImage bufferedImage = ImageIO.read(new File(fileName));
			int height = bufferedImage.getHeight();
			int width = bufferedImage.getWidth();
			rotatedImage = new BufferedImage(height, width, bufferedImage.getType());
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					rotatedImage.setRGB(y, width - x - 1, bufferedImage.getRGB(x, y));
				}
			}
		}catch(Exception e){
			logger.warning(Utils.getStackTraceString(e));
		}
		return rotatedImage;
	}

	/**
	 * Mirrors both axes: (x, y) goes to (width - x - 1, height - y - 1), so in a 3x2 image (0, 0)
	 * moves to (2, 1); the size stays the same.
	 */
	public static BufferedImage rotate180(String fileName) {
		BufferedImage rotatedImage = null;
		try{
			BufferedImage bufferedImage = ImageIO.read(new File(fileName));
			int height = bufferedImage.getHeight();
			int width = bufferedImage.getWidth();
			rotatedImage = new BufferedImage(width, height, bufferedImage.getType());
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					rotatedImage.setRGB(width - x - 1, height - y - 1, bufferedImage.getRGB(x, y));
				}
			}
		}catch(Exception e){
			logger.warning(Utils.getStackTraceString(e));
		}
		return rotatedImage;
	}
	
	/**
	 * Rotates clockwise: (x, y) goes to (height - y - 1, x); in a 3x2 image, (0, 0) goes to (1,
	 * 0), the top-right corner of the 2x3 result.
	 */
	public static BufferedImage rotate90ToRight(String fileName) {
		BufferedImage rotatedImage = null;
		try{
			BufferedImage bufferedImage = ImageIO.read(new File(fileName));
			int height = bufferedImage.getHeight();
			int width = bufferedImage.getWidth();
			rotatedImage = new BufferedImage(height, width, bufferedImage.getType());
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					rotatedImage.setRGB(height - y - 1, x, bufferedImage.getRGB(x, y));
				}
			}
		}catch(Exception e){
			logger.warning(Utils.getStackTraceString(e));
		}
		return rotatedImage;
	}

	/**
	 * Delegates with type "Android", so the capture goes through adb.
	 */
	public static BufferedImage getAndroidBufferImage(String deviceId , String fileName, int x, int y, int width, int height, int resizePercentage, String deviceOrientation) {
		return getAndroidBufferImage(deviceId, fileName, x, y, width, height, resizePercentage, deviceOrientation, "Android");
	}

	/**
	 * Takes a fresh screenshot into fileName and reads it back. It returns the whole image when
	 * width or height is -1, and otherwise the region of that size at (x, y). Any exception, such
	 * as a region outside the image or an unreadable file, returns null.
	 */
	public static BufferedImage getAndroidBufferImage(String deviceId , String fileName, int x, int y, int width, int height, int resizePercentage, String deviceOrientation, String type) {
		try {
			takeAndroidFullSizeSnapShot(deviceId, fileName, deviceOrientation, type);
			BufferedImage image = ImageIO.read(new File(fileName));
			if (width == -1 || height == -1) {
				return image;
			} else {
				// getSubimage shares pixel data with the full image rather than copying it.
				BufferedImage subImage = image.getSubimage(x, y, width, height);
				return subImage;
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			return null;
		}
	}
	
	
	/**
	 * Undoes line-ending conversion in captured bytes, scanning left to right and trying the
	 * longest pattern first: 0D 0D 0D 0A becomes 0D 0A, 0D 0D 0A becomes 0A, 0D 0A becomes 0A, and
	 * any other byte is copied. For example 41 0D 0A 42 becomes 41 0A 42. Each length check keeps
	 * the look-ahead inside the array.
	 */
	public static byte[] repairAndroidData(byte[] encoded){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for(int i=0; i<encoded.length; i++){
	        if( encoded.length > i+3 && encoded[i] == 0x0D && encoded[i+1]== 0x0D && encoded[i+2]== 0x0D && encoded[i+3]== 0x0A){
	        	baos.write(0x0D);
				baos.write(0x0A);
				// Skips the bytes this pattern already used; the loop's own increment steps past
				// the last one.
				i += 3;
	        }else if( encoded.length > i+2 && encoded[i  ]== 0x0D && encoded[i+1]== 0x0D && encoded[i+2]== 0x0A){
			     baos.write(0x0A);
				 i+=2;
			}else if( encoded.length > i+1 && encoded[i  ]== 0x0D && encoded[i+1]== 0x0A){
			     baos.write(0x0A);
				 i+=1;
			}else{
				baos.write(encoded[i]);
			}
		}
		try {
			baos.close();
		} catch (IOException ioe) {
			logger.warning(Utils.getStackTraceString(ioe));
		}
	    return baos.toByteArray();
	}
	
	/**
	 * Copies deviceFile from the device to outputFile and counts it a success only if outputFile
	 * exists afterwards; only the local path is wrapped in quotes.
	 */
	public static boolean pullFileFromAndroidDevice(String deviceId, String deviceFile, String outputFile){
		boolean success = false;		
		String pullCommand = "adb pull " + deviceFile + " \"" + outputFile + "\"";
		if( deviceId != null && !"default".equalsIgnoreCase(deviceId) ) {
			pullCommand = "adb -s " + deviceId + " pull " + deviceFile + " \"" + outputFile + "\"";
		}
		try{
			// Deleting any old copy first means the existence check below reflects this pull and
			// not an earlier one.
			if( new File(outputFile).exists() ){
				Utils.deleteFile(outputFile);
			}
			Utils.executeCommand(Utils.getCommandTokens(pullCommand));
			success = new File(outputFile).exists();
		}catch(Exception e){
			logger.warning(Utils.getStackTraceString(e));
		}
		return success;
	}
	
	/**
	 * Success here means only that running adb raised no exception; adb's output is not examined.
	 */
	public static boolean pushFileToAndroidDevice(String deviceId, String localFile, String deviceFile){
		boolean success = false;
		String pushCommand = "adb push \"" + localFile + "\" " + deviceFile;
		if( deviceId != null && !"default".equalsIgnoreCase(deviceId) ) {
			pushCommand = "adb -s " + deviceId + " push \"" + localFile + "\" " + deviceFile;
		}
		try{
			Utils.executeCommand(Utils.getCommandTokens(pushCommand));
			success = true;
		}catch(Exception e){
			logger.warning(Utils.getStackTraceString(e));
		}
		return success;
	}
	/**
	 * As with push, true only means no exception was raised while running the command.
	 */
	public static boolean deleteFileFromAndroidDevice(String deviceId, String deviceFile){
		boolean success = false;
		String deleteCommand = "adb shell rm " + deviceFile;
		if(deviceId != null && !"default".equalsIgnoreCase(deviceId)	) {
			deleteCommand = "adb -s " + deviceId + " shell rm " + deviceFile;
		}
		try{
			Utils.executeCommand(Utils.getCommandTokens(deleteCommand));
			success = true;
		}catch(Exception e){
			logger.warning(Utils.getStackTraceString(e));
		}
		return success;
	}
	/**
	 * Returns an empty array when adb is unavailable or the listing fails.
	 */
	public static String[] getConnectedDevices(){
		ArrayList<String> devices = new ArrayList<String>();
		if( !isADBAvailable() ){
			return devices.toArray(new String[devices.size()]);
		}
		try{
			String output = Utils.executeCommand("adb devices", true, 0);
			output = output.replace("\r\n", "\n");
			String[] strArr = output.split("\n");
			String device;
			for(int i=0; i<strArr.length; i++){
				// Only lines whose state is "device" count, so offline or unauthorized entries and
				// the header line are skipped; the serial is the text before the tab.
				if(strArr[i].endsWith("device")){
					device = strArr[i].substring(0,strArr[i].indexOf("\t"));
					devices.add(device);
				}
			}
		}catch(Exception e){
			logger.warning(Utils.getStackTraceString(e));
		}
		return devices.toArray(new String[devices.size()]);
	}
	
	/**
	 * Echoes the device's EXTERNAL_STORAGE variable and removes every line break; returns null
	 * when the command fails.
	 */
	public static String getExternalStoragePath(String deviceId) {
		String cmd = "adb shell echo $EXTERNAL_STORAGE";
		if( deviceId != null && !"default".equalsIgnoreCase(deviceId) ) {
			cmd = "adb -s " + deviceId + " shell echo $EXTERNAL_STORAGE";
		}
		String output = null;
		try{
			output = Utils.executeCommand(cmd, true, 0);
			output = output.replace("\r\n", "\n");
			output = output.replace("\r", "");
			output = output.replace("\n", "");		
		}catch(Exception e){
			logger.warning(Utils.getStackTraceString(e));
		}
		return output;
	}
	
	/**
	 * Looks in pm's filtered package listing for packageName followed by a line break, so a longer
	 * name that only starts with packageName does not match; errors are logged and return false.
	 */
	public static boolean isApplicationExists(String deviceId, String packageName) throws Exception{
		String cmd = "adb shell pm list packages " + packageName;
		if( deviceId != null && !"default".equalsIgnoreCase(deviceId) ) {
			cmd = "adb -s " + deviceId + " shell pm list packages " + packageName;
		}
		String output = null;
		try{
			output = Utils.executeCommand(Utils.getCommandTokens(cmd));
			if(Utils.isBlankOrNull(output)){
				return false;
			}
			output = output.replace("\r\n", "\n");
			output = output.replace("\r", "\n");
			if(output.indexOf( packageName + "\n") == -1){
				return false;
			}else{
				return true;
			}
		}catch(Exception e){
			logger.warning(Utils.getStackTraceString(e));
			return false;
		}
	}

	/**
	 * Reads the device's API level from ro.build.version.sdk; blank or non-numeric output returns
	 * -1.
	 */
	public static int getBuildVersionSDK(String deviceId) {
		String cmd = "adb shell getprop ro.build.version.sdk";
		if( deviceId != null && !"default".equalsIgnoreCase(deviceId) ) {
			cmd = "adb -s " + deviceId + " shell getprop ro.build.version.sdk";
		}
		String output = null;
		try{
			output = Utils.executeCommand(Utils.getCommandTokens(cmd));
			if(Utils.isBlankOrNull(output)){
				return -1;
			}
			return Integer.parseInt(output.trim());
		}catch(Exception e){
			logger.warning(Utils.getStackTraceString(e));
			return -1;
		}
	}

	/**
	 * Adds -g to grant all runtime permissions when the API level is 23 or higher; an unreadable
	 * level of -1 installs without it.
	 */
	public static boolean installApplication(String deviceId, String apkPath) {
		int buildVersionSDK = getBuildVersionSDK(deviceId);
		boolean grantAllPermissions = false;
		if(buildVersionSDK >= 23) {
			grantAllPermissions = true;			
		}
		return installApplication(deviceId, apkPath, grantAllPermissions);

	}

	/**
	 * -r replaces an existing install. Success means "success" appears anywhere in the output, in
	 * any case; a failed attempt logs the exact command so it can be run by hand.
	 */
	public static boolean installApplication(String deviceId, String apkPath, boolean grantAllPermissions){
		boolean success = false;
		StringBuilder cmd = new StringBuilder();
		cmd.append("adb ");
		if( deviceId != null && !"default".equalsIgnoreCase(deviceId) ) {
			cmd.append("-s ");
			cmd.append(deviceId);
			cmd.append(" ");
		}
		cmd.append("install ");
		cmd.append("-r ");
		if(grantAllPermissions) {
			cmd.append("-g ");
		}
		cmd.append(Utils.quoted(apkPath));
		
		try{
			String output = Utils.executeCommand(Utils.getCommandTokens(cmd.toString()));
			success = output.toLowerCase().indexOf("success") != -1;
			
			if(!success) {
				logger.info("Failed to install App. Please install it manually by running command \"" + cmd.toString() + "\"");
			}
		}catch(Exception e){
			logger.warning(Utils.getStackTraceString(e));
		}
		return success;
	}

	/**
	 * Output and exit status are ignored; only exceptions are logged.
	 */
	public static void uninstallApplication(String deviceId, String packageName){
		StringBuilder cmd = new StringBuilder();
		cmd.append("adb ");
		if( deviceId != null && !"default".equalsIgnoreCase(deviceId) ) {
			cmd.append("-s ");
			cmd.append(deviceId);
			cmd.append(" ");
		}
		cmd.append("uninstall ");
		cmd.append(packageName);
		
		try{
			Utils.executeCommand(Utils.getCommandTokens(cmd.toString()));
		}catch(Exception e){
			logger.warning(Utils.getStackTraceString(e));
		}
	}
	
	/**
	 * Builds the list by stripping the 8-character "package:" prefix from each line that has it;
	 * other lines are dropped, and a failure returns an empty list.
	 */
	public static List<String> getInstalledPackagesInDevice(String deviceId) {
		List<String> packages = new ArrayList<String>();
		StringBuilder cmd = new StringBuilder();
		cmd.append("adb ");
		if( deviceId != null && !"default".equalsIgnoreCase(deviceId) ) {
			cmd.append("-s ");
			cmd.append(deviceId);
			cmd.append(" ");
		}
		cmd.append("shell pm list packages");
		
		try{
			String output = Utils.executeCommand(Utils.getCommandTokens(cmd.toString()));
			output = output.replace("\r\n", "\n");
			output = output.replace("\r", "\n");
			String[] outputArr = output.split("\n");
			for(String pkg:outputArr) {
				if(pkg.startsWith("package:")) {
					pkg = pkg.substring(8);
					packages.add(pkg);
				}
			}
		}catch(Exception e){
			logger.warning(Utils.getStackTraceString(e));
		}
		return packages;
	}	
	
	/**
	 * Returns "brand-model" from two getprop calls with line breaks removed. It returns null when
	 * the brand query reports an adb error and an empty string on exception.
	 */
	public static String getDeviceNameAndModel(String deviceId){
		try{
			StringBuilder cmd = new StringBuilder();
			cmd.append("adb ");
			if( deviceId != null && !"default".equalsIgnoreCase(deviceId) ) {
				cmd.append("-s ");
				cmd.append(deviceId);
				cmd.append(" ");
			}
			String brandNameCmd = cmd + "shell getprop ro.product.brand";
			String modelCmd = cmd + "shell getprop ro.product.model";
			String brandName = Utils.executeCommand(Utils.getCommandTokens(brandNameCmd)).replaceAll("\r", "").replaceAll("\n", "");
			String model = Utils.executeCommand(Utils.getCommandTokens(modelCmd)).replaceAll("\r", "").replaceAll("\n", "");
			if(brandName.startsWith("error:")){
				return null;
			}
			return brandName + "-" + model;
		}catch(Exception e){
			logger.warning(Utils.getStackTraceString(e));
		}
		return "";
	}

	/**
	 * Takes the text between the first and second "=" of the trimmed output, so
	 * "versionName=1.2.3" gives "1.2.3"; returns null when there is no "=" or an exception occurs.
	 */
	public static String getApplicationVersion(String deviceId, String packageName){
		String version = null;
		try{
			StringBuilder cmd = new StringBuilder();
			cmd.append("adb ");
			if( deviceId != null && !"default".equalsIgnoreCase(deviceId) ) {
				cmd.append("-s ");
				cmd.append(deviceId);
				cmd.append(" ");
			}
			cmd.append("shell dumpsys package ");
			cmd.append(packageName);
			cmd.append(" | grep versionName");
			
			String versionStr = Utils.executeCommand(Utils.getCommandTokens(cmd.toString())).trim();
			if( !Utils.isBlankOrNull(versionStr) && versionStr.indexOf("=") != -1) {
				version = versionStr.split("=")[1];
			}
		}catch(Exception e){
			logger.warning(Utils.getStackTraceString(e));
		}
		return version;
	}

	/**
	 * Runs a fresh adb devices listing on each call and needs an exact match; deviceId must not be
	 * null.
	 */
	public static boolean isDeviceConnectedToSystem(String deviceId) {
		String[] connectedDevices = getConnectedDevices();
		for(int i = 0; i < connectedDevices.length; i++) {
			if(deviceId.equals(connectedDevices[i])) {
				return true;
			}
		}
		return false;
	}
}
