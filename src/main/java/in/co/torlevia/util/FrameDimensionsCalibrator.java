/*
 * Locates a frame on a device screen by comparing three screenshots taken through
 * ImageUtils.getBufferImage. The first two pattern methods store their images, then the third
 * method takes its own, scans the browser area for the first pixel matching the first shot and
 * differing from the second, and walks right and down from it until the first two shots agree. All
 * three images are dropped after that call, so the first two must be taken again before each
 * measurement.
 */
package in.co.torlevia.util;

import inco.sahi.util.ImageUtils;

import java.awt.image.BufferedImage;
import java.util.logging.Logger;

public class FrameDimensionsCalibrator {

    private static final Logger logger = Logger.getLogger("in.co.torlevia.util.FrameDimensionsCalibrator");

    private BufferedImage screenshot1, screenshot2, screenshot3;
    private String deviceId;

    public FrameDimensionsCalibrator(String deviceId) {
        this.deviceId = deviceId;
    }

    public void takeFramePattern1Screenshot(String imagePath, String extraInfo, String deviceOrientation) {
        try {
            screenshot1 = ImageUtils.getBufferImage(0, 0, -1, -1, 100, imagePath, extraInfo, deviceId, deviceOrientation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void takeFramePattern2Screenshot(String imagePath, String extraInfo, String deviceOrientation) {
        try {
            screenshot2 = ImageUtils.getBufferImage(0, 0, -1, -1, 100, imagePath, extraInfo, deviceId, deviceOrientation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the scan's test to a 10×10 block so a lone matching pixel is not taken as the
     * corner; a block past the image edge makes getRGB throw, which the caller turns into -1
     * values.
     */
    private boolean checkSomePixels(int startX, int startY) {
        for (int x = startX; x < startX + 10; x++) {
            for (int y = startY; y < startY + 10; y++) {
                if (screenshot1.getRGB(x, y) != screenshot3.getRGB(x, y) || screenshot1.getRGB(x, y) == screenshot2.getRGB(x, y))
                    return false;
            }
        }
        return true;
    }

    /**
     * Takes the third screenshot and compares it with the first two to locate
     * the frame.
     *
     * @return {x, y, width, height} of the frame, or -1 values on failure
     */
    public int[] takeFramePattern3ScreenshotAndGetCoordinates(String imagePath, String extraInfo, String deviceOrientation, int deviceBrowserTopX, int deviceBrowserTopY, int deviceBrowserWidth, int deviceBrowserHeight, float devicePixelRatio) {
        try {
            screenshot3 = ImageUtils.getBufferImage(0, 0, -1, -1, 100, imagePath, extraInfo, deviceId, deviceOrientation);

            // Only width and height are scaled, not the top corner: width 360 at ratio 2.0 scans
            // 720 columns.
            deviceBrowserWidth = (int) (deviceBrowserWidth * devicePixelRatio);
            deviceBrowserHeight = (int) (deviceBrowserHeight * devicePixelRatio);

            int topX = -1;
            int topY = -1;
            // Scans column by column, top to bottom; break leaves only the inner loop, so topX is
            // checked to leave the outer one.
            for (int x = deviceBrowserTopX; x < deviceBrowserTopX + deviceBrowserWidth; x++) {
                for (int y = deviceBrowserTopY; y < deviceBrowserTopY + deviceBrowserHeight; y++) {
                    if (screenshot1.getRGB(x, y) == screenshot3.getRGB(x, y) && screenshot1.getRGB(x, y) != screenshot2.getRGB(x, y)) {
                        if (checkSomePixels(x, y)) {
                            topX = x;
                            topY = y;
                            break;
                        }
                    }
                }
                if (topX != -1) {
                    break;
                }
            }

            // These defaults are kept when the walks below find no pixel where the first two shots
            // agree; topX 100 with the first agreeing pixel at x 400 gives rightX 399 and width
            // 300.
            int rightX = deviceBrowserTopX + deviceBrowserWidth - 1;
            int bottomY = deviceBrowserTopY + deviceBrowserHeight - 1;
            if (topX != -1 && topY != -1) {
                // IMP NOTE: It is assumed that topY never changes here.
                for (int x = topX, y = topY; (x < deviceBrowserTopX + deviceBrowserWidth); x++) {
                    if (screenshot1.getRGB(x, y) == screenshot2.getRGB(x, y)) {
                        rightX = x - 1;
                        break;
                    }
                }
                // IMP NOTE: It is assumed that topX never changes here.
                for (int x = topX, y = topY; (y < deviceBrowserTopY + deviceBrowserHeight); y++) {
                    if (screenshot1.getRGB(x, y) == screenshot2.getRGB(x, y)) {
                        bottomY = y - 1;
                        break;
                    }
                }
                logger.info("takeFramePattern3ScreenshotAndGetCoordinates - topX = " + topX + ", topY = " + topY + ", width = " + (rightX - topX + 1) + ", height = " + (bottomY - topY + 1));
            }

            return new int[] { topX, topY, rightX - topX + 1, bottomY - topY + 1 };
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            screenshot1 = null;
            screenshot2 = null;
            screenshot3 = null;
        }
        return new int[] { -1, -1, -1, -1 };
    }

}
