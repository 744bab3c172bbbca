/*
 * Takes screenshots and handles the image files. The desktop is captured with AWT Robot, and
 * Android and iOS captures are handed to device helpers. The image is then cropped, scaled by a
 * percentage and written to disk. Saved images are compared or trimmed by running
 * platform-specific batch or shell scripts with a 30000 ms timeout. takeSnapShot is the usual
 * entry point: it either asks a mobile helper for a full-size shot or goes through getBufferImage,
 * which picks a capture source from the type string and then rescales. The executable path found
 * by verifyGraphicsMagickInstallation is kept in a static field shared by all callers, so once
 * found it is not looked up again.
 */
package inco.sahi.util;

import java.awt.AWTException;
import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.AndroidUtils;
import net.sf.torlevia.util.Utils;

import org.apache.commons.codec.binary.Base64;

public class ImageUtils {

	private final static Logger logger = Logger.getLogger("inco.sahi.util.ImageUtils");

	public static final String ANDROID_PORTRAIT_PRIMARY = "portrait-primary";
	public static final String ANDROID_PORTRAIT_SECONDARY = "portrait-secondary";
	public static final String ANDROID_LANDSCAPE_PRIMARY = "landscape-primary";
	public static final String ANDROID_LANDSCAPE_SECONDARY = "landscape-secondary";

	public static final String SCREENSHOT_TYPE_ANDROID = "Android";
	public static final String SCREENSHOT_TYPE_ANDROID_BROWSER = "AndroidBrowser";
	
	public static final String SCREENSHOT_TYPE_PHANTOMJS = "PhantomJS";

	public static final String SCREENSHOT_TYPE_IOS = "iOS";
	public static final String SCREENSHOT_TYPE_IOS_BROWSER = "iOSBrowser";
	public static final String SCREENSHOT_TYPE_CHROME = "Chrome";

	public static final String LOG_BLANK_MSG = "A blank screenshot is detected. Please click the "
			+ "<a style=' color: blue; text-decoration-line: underline;' href='https://docs.example/faq/remote-desktop-connection.html' target= _blank>" + "link</a> "+ "for further information.";

	public static final String LOG_BLANK_MSG_SLEEP = " Your <b>system.prevent_standby.enabled</b> property is set to false "
			+ "and it can be the root cause of this issue,"
			+ " try again setting this property to true from configuration if your system was on sleep mode.";
	
	/**
	 * Empty means not yet resolved. verifyGraphicsMagickInstallation fills it after finding the
	 * executable and returns at once on later calls.
	 */
	public static String graphicsMagickExecutablePath = "";

	public String getDissimilar(String id1, String id2) {
		logger.info(
				"Comparing:\nhttp://localhost:" + Configuration.getPort() + "/_s_/dyn/pro/DBReports_compare?logFile1="
						+ id1 + "&logFile2=" + id2);
		StringBuilder sb = new StringBuilder();
		// Probes step indexes 0 to 999 and skips indexes with no id1 image, so gaps are allowed.
		// The matching id2 file is not checked and is passed to the script as-is.
		for (int i = 0; i < 1000; i++) {
			String filePath1 = getFilePath(id1, i);
			if (new File(filePath1).exists()) {
				String filePath2 = getFilePath(id2, i);
				String score = compareImages(filePath1, filePath2).trim();
				// Each entry is "index:score~", and any "~" inside a score is replaced so the
				// separator stays unambiguous. For example, scores 0 at step 3 and 1520 at step 7
				// give "3:0~7:1520~".
				sb.append(i + ":" + score.replace("~", "[TILDA]") + "~");
			}
		}
		return sb.toString();
	}

	/**
	 * Uses the same loop as getDissimilar, but each score is logged instead of being collected and
	 * returned.
	 */
	public void compare(String id1, String id2) {
		logger.info(
				"Comparing:\nhttp://localhost:" + Configuration.getPort() + "/_s_/dyn/pro/DBReports_compare?logFile1="
						+ id1 + "&logFile2=" + id2);
		for (int i = 0; i < 1000; i++) {
			String filePath1 = getFilePath(id1, i);
			if (new File(filePath1).exists()) {
				String filePath2 = getFilePath(id2, i);
				String score = compareImages(filePath1, filePath2).trim();
				logger.info("Step " + i + ": " + score);
			}
		}
	}

	public static String compareImages(String filePath1, String filePath2) {
		return compareImages(filePath1, filePath2, null);
	}

	/**
	 * Runs the imgcompare script on the two files and returns its trimmed output as the score.
	 * When no diff path is given, a unique temp file name is generated, so each call writes its
	 * own diff image. Paths are wrapped in double quotes so spaces survive in the command line.
	 */
	public static String compareImages(String filePath1, String filePath2, String diffImage) {
		if (Utils.isBlankOrNull(diffImage)) {
			diffImage = Configuration.getAbsoluteUserPath("temp/" + Utils.currentTimeMillisUnique() + "_diff.png");
		}
		String imgCompare = Utils.isWindows() ? "ext/imagetools/imgcompare.bat" : "ext/imagetools/imgcompare.sh";
		String command = Configuration.getAbsolutePath(imgCompare) + " \"" + filePath1 + "\" \"" + filePath2 + "\" \""
				+ diffImage + "\"";

		System.out.println("Filepath1 = " + filePath1);
		System.out.println("Filepath2 = " + filePath2);
		System.out.println("diffImage = " + diffImage);

		try {
			// Waits at most 30000 ms. Any exception is logged and the fixed string below is
			// returned instead, so callers always receive a value.
			String result = Utils.executeCommand(command, true, 30000L).trim();
			return result;
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}

		return "99999999";
	}
	
	/**
	 * Reads the set_graphicsmagick script to find an executable and caches its path. Returns true
	 * when a path is already cached or the file exists. Also returns true when a SecurityException
	 * blocks the check, but then nothing is cached and the check repeats on the next call. Returns
	 * false only when the file is missing.
	 */
	public static boolean verifyGraphicsMagickInstallation() {
		if(!graphicsMagickExecutablePath.isEmpty())
			return true;
		
		String commandFilePath = "ext/imagetools/set_graphicsmagick.bat";
		String extension = ".exe";
		
		if(!Utils.isWindows()) {
			commandFilePath = "ext/imagetools/set_graphicsmagick.sh";
			extension = "";

		}
		String path = "";
		
		String content = Utils.readFileAsString(Configuration.getAbsolutePath(commandFilePath));
		// Keeps the text after the first "=", so "KEY=/opt/bin/tool" yields "/opt/bin/tool". With
		// no "=", indexOf gives -1, which becomes 0, so the whole content is kept. On Windows
		// ".exe" is then appended.
		path = content.substring(content.indexOf("=") + 1).trim();
		path = path + extension;
		
		File file = new File(path);
		boolean fileExists = true;
		try {
			fileExists = file.exists();
		} catch(SecurityException se) {
			logger.warning("Security exception while accessing '" + path + "' directory.");
			return true;
		}
		
		if(!fileExists) {
			logger.warning("GraphicsMagick software is not configured. Refer 'https://docs.example/screenshot-apis.html#Configuring GraphicsMagick' for details.");
			return false;
		}
		graphicsMagickExecutablePath = path;
		return true;
	}

	/**
	 * Builds images/<id>_<i>.png under the logs root; for example, id "r1" at step 4 gives
	 * images/r1_4.png.
	 */
	private String getFilePath(String id, int i) {
		return Configuration.appendLogsRoot("images/" + id + "_" + i + ".png");
	}

	/**
	 * Runs the imgtrim script from inFilePath to outFilePath. Failures are only logged, so the
	 * caller cannot tell whether the output was written.
	 */
	public void trimImage(String inFilePath, String outFilePath) {
		String imgtrim = Utils.isWindows() ? "ext/imagetools/imgtrim.bat" : "ext/imagetools/imgtrim.sh";
		String command = Configuration.getAbsolutePath(imgtrim) + " \"" + inFilePath + "\" \"" + outFilePath + "\"";
		try {
			Utils.executeCommand(command, true, 30000L);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	/**
	 * Gives the default screen size and dpi, for example "1920x1080(resolution), 96 dpi".
	 */
	public static String fetchScreenInfo() {
		Toolkit t = Toolkit.getDefaultToolkit();
		Dimension d = t.getScreenSize();
		String msg = (int) d.getWidth() + "x" + (int) d.getHeight() + "(resolution), " + t.getScreenResolution()
				+ " dpi";
		return msg;
	}

	/**
	 * These overloads fill the missing arguments with null and false before reaching the full
	 * version.
	 */
	public static BufferedImage getBufferImage(int x, int y, int width, int height, int resizePercentage)
			throws AWTException {
		return getBufferImage(x, y, width, height, resizePercentage, null);
	}

	public static BufferedImage getBufferImage(int x, int y, int width, int height, int resizePercentage,
			String imagePath) throws AWTException {
		return getBufferImage(x, y, width, height, resizePercentage, imagePath, null, null, null);
	}

	public static BufferedImage getBufferImage(int x, int y, int width, int height, int resizePercentage,
			String imagePath, String type, String deviceId, String deviceOrientation) throws AWTException {
		return getBufferImage(x, y, width, height, resizePercentage, imagePath, type, deviceId, deviceOrientation,
				false);
	}

	/**
	 * Picks a capture source by type. Android types and iOSBrowser delegate to device helpers that
	 * use a timestamped temp PNG. iOS reads and then deletes imagePath, and PhantomJS reads
	 * imagePath. Anything else, including null, captures the desktop. A width or height of -1
	 * means full extent.
	 */
	public static BufferedImage getBufferImage(int x, int y, int width, int height, int resizePercentage,
			String imagePath, String type, String deviceId, String deviceOrientation,
			boolean retainOriginalResolution) throws AWTException {
		BufferedImage image = null;
		if (isAndroidType(type)) {
			String fileName = Utils.concatPaths(Configuration.getTempImagesDir(),
					Utils.getFormattedDateForFile(new Date()) + ".png");
			image = AndroidUtils.getAndroidBufferImage(deviceId, fileName, x, y, width, height, resizePercentage,
					deviceOrientation, type);
			// The temp file is removed as soon as the helper returns, so the helper's image must
			// already be in memory.
			Utils.deleteFile(fileName);
		} else if (SCREENSHOT_TYPE_IOS.equalsIgnoreCase(type)) {
			image = getBufferImage(imagePath, x, y, width, height);
			// Deletes the source file after reading, so this branch consumes imagePath.
			Utils.deleteFile(imagePath);
		} else if (SCREENSHOT_TYPE_IOS_BROWSER.equalsIgnoreCase(type)) {
			String fileName = Utils.concatPaths(Configuration.getTempImagesDir(),
					Utils.getFormattedDateForFile(new Date()) + ".png");
			image = net.sf.torlevia.util.IOSUtils.getIOSBufferImage(deviceId, fileName, x, y, width, height,
					resizePercentage, deviceOrientation, type);
			Utils.deleteFile(fileName);
		} else if (SCREENSHOT_TYPE_PHANTOMJS.equalsIgnoreCase(type) && imagePath != null) {
			File phantomJSImage;
			phantomJSImage = new File(imagePath);
			try {
				image = ImageIO.read(phantomJSImage);
			} catch (IOException e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		} else {
			// The union of every screen's bounds covers all monitors, so a capture can span
			// displays. A monitor placed left of the primary gives the union a negative x.
			Rectangle rect = new Rectangle(0, 0, 0, 0);
			for (GraphicsDevice gd : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
				rect = rect.union(gd.getDefaultConfiguration().getBounds());
			}
			// x replaces the union origin on Windows, and elsewhere when the union starts at zero
			// or more. Otherwise the negative origin is kept for now.
			if (rect.x >= 0 || Utils.isWindows()) { // Fix for Non Windows systems
				rect.x = x;
			}
			rect.y = y;

			if (width != -1) {
				rect.width = width;
				// With an explicit width, x is shifted by the negative origin, so union x -1920
				// and x 100 give rect.x -1820. Without a width, rect.x stays at the union origin
				// and the full union width is captured.
				if (!Utils.isWindows() && rect.x < 0) { // Fix for Non Windows systems
					rect.x = x + rect.x;
				}
			} else
				width = rect.width;
			if (height != -1) {
				rect.height = height;
			} else
				height = rect.height;
			image = createScreenCapture(rect, retainOriginalResolution);
		}

		// Scales by an integer percentage with truncation: 1366 px at 50 gives 683, and at 33
		// gives 450. The non-desktop branches can leave width or height at -1, so the image's own
		// size is used then.
		if (resizePercentage != 100) {
			if (width == -1 || height == -1) {
				width = image.getWidth();
				height = image.getHeight();
			}
			int h = (height * resizePercentage) / 100;
			int w = (width * resizePercentage) / 100;
			image = resizeImage(image, w, h);
		}
		return image;
	}

	/**
	 * Without retainOriginalResolution this returns a plain capture. Otherwise it calls
	 * createMultiResolutionScreenCapture through reflection, so the code still runs where that
	 * method is absent. It takes the second resolution variant when more than one exists, else the
	 * first. Any exception, such as a missing method or a variant that is not a BufferedImage,
	 * falls back to a plain capture.
	 */
	private static BufferedImage createScreenCapture(Rectangle rect, boolean retainOriginalResolution)
			throws AWTException {
		Robot robot = new Robot();
		BufferedImage img = null;
		if (!retainOriginalResolution) {
			return robot.createScreenCapture(rect);
		}
		try {
			Method method = robot.getClass().getMethod("createMultiResolutionScreenCapture", new Class[] { Rectangle.class });
			Object multiResolutionImage = method.invoke(robot, rect);
			method = multiResolutionImage.getClass().getMethod("getResolutionVariants");
			List<Image> variants = (List<Image>) method.invoke(multiResolutionImage);
			if (variants.size() > 1) {
				img = (BufferedImage) variants.get(1);
			} else {
				img = (BufferedImage) variants.get(0);
			}
		} catch (Exception e) {
			logger.fine("On systems with more than 100% scaling, use Java 9 and above to capture screenshot correctly."
					+ " Exception - " + e.getMessage());
			img = robot.createScreenCapture(rect);
		}
		return img;
	}

	/**
	 * Reads the file and crops it to the rectangle, or returns it whole when width or height is
	 * -1. Any failure, such as a missing file or a crop outside the image, is logged and yields
	 * null.
	 */
	public static BufferedImage getBufferImage(String fileName, int x, int y, int width, int height) {
	    try{
	    	
	        BufferedImage image = ImageIO.read(new File(fileName));
	        
	        if(width == -1 || height == -1)
	        {
	            return image;
	        }
	        
	        BufferedImage subImage = image.getSubimage(x, y, width, height);        
	        
	        return subImage;
	    }
	    catch(Exception e){
	    	logger.warning(Utils.getStackTraceString(e));
	        return null;
	    }
	}

	public static void takeSnapShot(String fileName, String format, int resizePercentage, boolean retainOriginalResolution) {
		takeSnapShot(fileName, 0, 0, -1, -1, format, resizePercentage, null, null, null, retainOriginalResolution);
	}

	/**
	 * Starts at origin 0,0 with both sizes -1, which means a full capture.
	 */
	public static void takeSnapShot(String fileName, String format, int resizePercentage) {
		takeSnapShot(fileName, 0, 0, -1, -1, format, resizePercentage);
	}

	public static void takeSnapShot(String fileName, int x, int y, int width, int height, String format,
			int resizePercentage) {
		takeSnapShot(fileName, x, y, width, height, format, resizePercentage, null, null, null, false);
	}

	/**
	 * Mobile types with both sizes -1 are written straight to disk by device helpers, which are
	 * not passed resizePercentage. Other cases capture through getBufferImage and encode to
	 * fileName, and Android always uses png whatever format says. fileName also serves as
	 * imagePath, so for PhantomJS and iOS the file there is read first and then overwritten. AWT
	 * and IO failures are logged, not thrown.
	 */
	public static void takeSnapShot(String fileName, int x, int y, int width, int height, String format,
			int resizePercentage, String type, String deviceId, String deviceOrientation, boolean retainOriginalResolution) {
		try {
			if (isAndroidType(type) && width == -1 && height == -1) {
				AndroidUtils.takeAndroidFullSizeSnapShot(deviceId, fileName, deviceOrientation, type);
			} else if (isIOSType(type) && width == -1 && height == -1) {
				net.sf.torlevia.util.IOSUtils.takeIOSFullSizeSnapShot(deviceId, fileName, deviceOrientation, type);
			} else {
				BufferedImage image = getBufferImage(x, y, width, height, resizePercentage, fileName, type, deviceId,
						deviceOrientation, retainOriginalResolution);
				File output = new File(fileName);
				format = isAndroidType(type) ? "png" : format;
                Utils.validateFileAccessForDirectoriesThrowException(output);
				ImageIO.write(image, format, new File(fileName));
			}
		} catch (AWTException e) {
			logger.warning(Utils.getStackTraceString(e));
		} catch (IOException e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	/**
	 * Scales by resizePercentage with integer truncation and encodes to filePath. Unlike
	 * takeSnapShot, IO errors propagate to the caller.
	 */
	public static void writeImage(BufferedImage stitched, String filePath, String format, int resizePercentage)
			throws IOException {
		if (resizePercentage != 100) {
			int h = (stitched.getHeight() * resizePercentage) / 100;
			int w = (stitched.getWidth() * resizePercentage) / 100;
			stitched = resizeImage(stitched, w, h);
		}
		File output = new File(filePath);
        Utils.validateFileAccessForDirectoriesThrowException(output);
		ImageIO.write(stitched, format, output);
	}

	/**
	 * Draws the image into a new RGB buffer of the target size using bilinear, quality rendering.
	 * TYPE_INT_RGB has no alpha channel, so transparency is not kept. A computed size of 0, such
	 * as a 1 px image at 50 percent, makes the BufferedImage constructor throw.
	 */
	public static BufferedImage resizeImage(Image image, int width, int height) {
		BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics2D = bufferedImage.createGraphics();
		graphics2D.setComposite(AlphaComposite.Src);
		graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		graphics2D.drawImage(image, 0, 0, width, height,null);
		graphics2D.dispose();

		return bufferedImage;
	}

	/**
	 * Rescales the file in place, overwriting imgFile. It also runs at 100 percent, which
	 * re-encodes the file without changing its size. Read and write errors are only logged.
	 */
	public static void compressImage(String imgFile, String format, int resizePercentage) {
		try {
			BufferedImage tempIMG = null;
			File newFileIMG = null;
			File f = new File(imgFile);
			BufferedImage image = ImageIO.read(f);
			int height = (image.getHeight() * resizePercentage)/ 100;
			int width = (image.getWidth() * resizePercentage) / 100;
			tempIMG = resizeImage(image,width,height);
			newFileIMG = new File(imgFile);
            Utils.validateFileAccessForDirectoriesThrowException(newFileIMG);
			ImageIO.write(tempIMG, format, newFileIMG);
		} catch (IOException ioe) {
			logger.warning(Utils.getStackTraceString(ioe));
		}
	}

	/**
	 * Decodes the whole base64 string in memory and writes the bytes unchanged to filePath,
	 * replacing any existing file. Write errors are logged, and close errors are ignored.
	 */
	public static void writeBase64EncodedImage(String imageData, String filePath) {
		byte[] data = Base64.decodeBase64(imageData.getBytes());
		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(filePath);
			stream.write(data);
		} catch (IOException e) {
			logger.warning(Utils.getStackTraceString(e));
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Returns {height, width}, height first, or null if the file cannot be read.
	 */
	public static Integer[] getImageHeightWidth(String imagePath) {
	    try{
	    	
	        BufferedImage image = ImageIO.read(new File(imagePath));
	        Integer[] data = { image.getHeight(), image.getWidth() };
	        return data;
	    }
	    catch(Exception e){
	    	logger.warning(Utils.getStackTraceString(e));
	        return null;
	    }
	}
	
	/**
	 * Uses an exact, case-sensitive match against the two Android type names, so null gives false.
	 */
	public static boolean isAndroidType(String type) {
		return SCREENSHOT_TYPE_ANDROID.equals(type) || SCREENSHOT_TYPE_ANDROID_BROWSER.equals(type);
	}

	public static boolean isIOSType(String type) { 
		return SCREENSHOT_TYPE_IOS.equals(type) || SCREENSHOT_TYPE_IOS_BROWSER.equals(type);
	}
	
	/**
	 * Any failure while reading the file counts as not blank.
	 */
	public static boolean isBlankScreen(String fileName) {
		
		try {
			return isBlankScreen(ImageIO.read(new File(fileName)));
		} catch (Exception e) {
			return false;
		}
		
	}

	/**
	 * Treats the image as blank when every sampled pixel equals the bottom-right pixel. The grid
	 * has about maxCheck steps per axis: width 1000 with maxCheck 10 gives a step of 100, sampling
	 * columns 0, 100 and so on up to 900. An axis no longer than maxCheck is sampled at every
	 * pixel. A setting below 1 turns the check off.
	 */
	public static boolean isBlankScreen(BufferedImage image) {
		int maxCheck = Configuration.getBlankScreenSamplingPoints();
		if (maxCheck < 1) return false;

		int height = image.getHeight();
		int width = image.getWidth();
		
		int lastSamplingPoint = image.getRGB(width - 1, height - 1);
		int xCheck = width > maxCheck ? width / maxCheck : 1;
		int yCheck = height > maxCheck ? height / maxCheck : 1;

		for (int i = 0; i < width; i += xCheck) {
			for (int j = 0; j < height; j += yCheck) {
				// An exception from a single sample is ignored, so that point neither passes nor
				// fails the check.
				try {
					if (image.getRGB(i, j) != lastSamplingPoint)
						return false;
				} catch(Exception e) { }
			}
		}
		
		// The grid can miss the top-right and bottom-left corners, since column 999 is never
		// reached with step 100, so both corners are compared explicitly.
		if(image.getRGB(width-1, 0) == lastSamplingPoint && image.getRGB(0, height-1) == lastSamplingPoint)
			return true;
		else
			return false;
	}
}
