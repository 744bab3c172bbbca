package in.co.torlevia.util;

import inco.sahi.util.ImageUtils;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

/**
 * Finds browser window bounds on a device screen by comparing a baseline screenshot with one that
 * shows a pattern behind the page. There is one instance per device id, and the results are stored
 * per device id and browser type.
 */
public class BrowserDimensionsCalibrator {
	private static final Logger logger = Logger.getLogger("in.co.torlevia.util.BrowserDimensionsCalibrator");
	private BufferedImage screenshotBaseline;
	private String deviceId;

	/**
	 * Static maps shared by all callers. Entries are never removed.
	 */
	private static Map<String, BrowserDimensionsCalibrator> map = new HashMap<String, BrowserDimensionsCalibrator>();
	private static Map<String, int[]> mapCoords = new HashMap<String, int[]>();
	
	public static BrowserDimensionsCalibrator getInstance(String deviceId) {
		BrowserDimensionsCalibrator obj = null;
		if( map.containsKey(deviceId) ) {
			obj = map.get(deviceId);

		}
		else {
			obj = new BrowserDimensionsCalibrator(deviceId);
			map.put(deviceId, obj);
		}
		
		return obj;
	}

	private BrowserDimensionsCalibrator(String deviceId) {
		this.deviceId = deviceId;
	}
	
	/**
	 * Must run before takePatternScreenshotAndGetCoordinates, which uses the baseline once and
	 * then clears it.
	 */
	public void takeBaselineScreenshot(String imagePath, String type, String deviceOrientation) {
        try {
        	screenshotBaseline = ImageUtils.getBufferImage( 0, 0, -1, -1, 100, imagePath, type, deviceId, deviceOrientation);
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
	}

	/**
	 * 
	 * NOTE: The browser window boundaries are detected by first taking baseline screenshot of the whole screen and then taking
	 * a screenshot of a pattern displayed in the background of the browser window.
	 * 
     * How this works ?
     * 1. Take a screenshot of whole screen and store it as the baseline.
     * 2. On next call, take another screenshot of whole screen and compare with baseline and find left, right, top and bottom borders
     * where the pixels become equal to the corresponding baseline pixels. These borders are returned as {top, right, bottom, left}
     * and stored for the device and browser type.
     * 
     * Note: The approach below using background pattern won't work on those parts of the screen where no background pattern
     * is shown.  
	 */  
	public int[] takePatternScreenshotAndGetCoordinates(String imagePath, String type, String deviceOrientation, String browserType) {
        // Stays null if anything throws, for example when there is no baseline. {-1,-1,-1,-1}
        // means only that the pattern screenshot was null.
        int[] coords = null;
        try {
        	BufferedImage screenshotWithPattern = ImageUtils.getBufferImage( 0, 0, -1, -1, 100, imagePath, type, deviceId, deviceOrientation );
        	if( screenshotWithPattern == null ) {
        		return new int[] {-1,-1,-1,-1};
        	}
            
            int height = screenshotWithPattern.getHeight();
            int width = screenshotWithPattern.getWidth();
            
            logger.info("takePatternScreenshotAndGetCoordinates - height = " + height + " width=" + width);
            
            // Compare baseline and 2nd screenshots from the center of the device screen outwards (left, right, up, down).
            // Look for the first coordinate where the pixel is the same in both screenshots,
            // i.e. where screenshotBaseline.getRGB(x,y) == screenshotWithPattern.getRGB(x,y)
            
            int pattern1BaseX = 0;
            // These are the screen edges, kept when a scan finds no equal pixel. For a 1080x1920
            // screen, left stays 0 and right stays 1079.
            int pattern2BaseX = width - 1;
            int pattern3BaseY = 0;
            int pattern4BaseY = height - 1;            

            // Pattern 1 start
            {
                // Each scan follows only the centre row or column, so the result assumes the
                // window covers the screen centre.
                int x = 0, y = 0;
                x = width / 2;
                y = height / 2;
                for(; x >= 0; x--) {
                    if (screenshotBaseline.getRGB(x, y) == screenshotWithPattern.getRGB(x, y)) {
                        // The first equal pixel lies outside the window, so the edge is one pixel
                        // back toward the centre: a match at x=99 gives left=100. If the centre
                        // pixel itself matches on a 1080-wide screen, left=541 and right=539.
                        pattern1BaseX = x + 1;    // Add 1 pixel to offset the pattern
                        logger.info("takePatternScreenshotAndGetCoordinates - Pattern 1 start found at (" + x + "," + y + ")" );
                        break;
                    }
                }
            }

            // Pattern 2 start 
            {
                int x = 0, y = 0;
                x = width / 2;
                y = height / 2;
                for (; x < width; x++) {
                    if (screenshotBaseline.getRGB(x, y) == screenshotWithPattern.getRGB(x, y)) {
                        pattern2BaseX = x - 1;    // Remove 1 pixel to offset the pattern edge
                        logger.info("takePatternScreenshotAndGetCoordinates - Pattern 2 start found at (" + x + "," + y + ")" );
                        break;
                    }
                }
            }

            // Pattern 3 start 
            {
                int x = 0, y = 0;
                x = width / 2;
                y = height / 2;
                for (; y >= 0; y--) {
                    if (screenshotBaseline.getRGB(x, y) == screenshotWithPattern.getRGB(x, y)) {
                        pattern3BaseY = y + 1;    // Add 1 pixel to offset the pattern
                        logger.info("takePatternScreenshotAndGetCoordinates - Pattern 3 start found at (" + x + "," + y + ")" );
                        break;
                    }
                }
            }

            // Pattern 4 start 
            {
                int x = 0, y = 0;
                x = width / 2;
                y = height / 2;
                for (; y < height; y++) {
                    if (screenshotBaseline.getRGB(x, y) == screenshotWithPattern.getRGB(x, y)) {
                        pattern4BaseY = y - 1;    // Remove 1 pixel to offset the pattern edge
                        logger.info("takePatternScreenshotAndGetCoordinates - Pattern 4 start found at (" + x + "," + y + ")" );
                        break;
                    }
                }
            }
                  
            // Order is {top, right, bottom, left}.
            coords = new int[]{pattern3BaseY, pattern2BaseX, pattern4BaseY, pattern1BaseX};
            mapCoords.put(coordsKey(browserType), coords);
            
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
		} finally {
            // Cleared even on failure, so every measurement needs a fresh baseline.
            screenshotBaseline = null;
        }
        
        return coords;
	}

	/** The key of mapCoords: this calibrator's device id with the browser type. */
	private String coordsKey(String browserType) {
		return deviceId + "\u0000" + browserType;
	}

	/**
	 * Returns the last bounds stored for this device and browser type, or null if none has been measured.
	 */
	public int[] getCoordinates(String browserType) {
        int[] coords = null;
		if (mapCoords.containsKey(coordsKey(browserType))) {
			coords = mapCoords.get(coordsKey(browserType));

		} 
        
	    return coords;
	}
}
