/*
 * Finds where a fixed 10-pixel horizontal run appears in a screenshot and returns that spot minus
 * a configured placement offset, or {-1, -1} if it is not found. Each pattern is a flat list of
 * ARGB ints read in groups of 10, and each group is one candidate. The first findBrowserTopXY
 * tries a built-in black/white run and then the configured pattern. The device-pixel-ratio
 * overload picks a pattern per ratio and scales the hit back to 100%. Both overloads overwrite the
 * shared static imagePattern before searching.
 */
package in.co.torlevia.util;

import inco.sahi.util.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

public class ImagePatternFinder {
    private static final Logger logger = Logger.getLogger(ImagePatternFinder.class.getName());
    
    private static final int WHITE = 0xffffffff;
    private static final int BLACK = 0xff000000;
    /**
     * Reassigned on every findBrowserTopXY call, so it holds the pattern used by the most recent
     * search.
     */
    private static List<Integer> imagePattern = new ArrayList<>();
    
    public static int[] findBrowserTopXY(String imagePath) {
        imagePattern = Configuration.getPlacedPatternImageRGB();

        List<Integer> blackWhiteImagePattern = Arrays.asList(BLACK, WHITE, BLACK, WHITE, BLACK, WHITE, BLACK, WHITE, BLACK, WHITE);
        int[] rgbXY = getPatternTopXY(imagePath, blackWhiteImagePattern);
        // The configured pattern is tried only when one exists and the built-in run was not found.
        if (imagePattern.size() != 0 && (rgbXY[0] == -1 || rgbXY[1] == -1)) {
            return getPatternTopXY(imagePath, imagePattern);
        }
        return rgbXY;
    }
    
    public static int[] findBrowserTopXY(String imagePath, String devicePixelRatio) {
        // A ratio of "100" needs no scaling. A missing property or any exception also falls
        // through to the unscaled search below.
        if (!"100".equals(devicePixelRatio)) {
            try {
                String imagePatternProperty = Configuration.getImagePatternProperties().getProperty(devicePixelRatio);
                if (imagePatternProperty != null) {
                    imagePattern = Utils.getIntListFromStrArray(imagePatternProperty.split(","));
                    int[] patternTop = getPatternTopXY(imagePath, imagePattern);
                    // A miss is returned unscaled, so callers still see {-1, -1} rather than a
                    // scaled sentinel.
                    if (patternTop[0] == -1 && patternTop[1] == -1)
                        return patternTop;
                    return rescaleCoordinates(patternTop, devicePixelRatio);
                }

            } catch (Exception e) {
                logger.warning(Utils.getStackTraceString(e));
            }
        }
        return findBrowserTopXY(imagePath);
    }
    
    private static int[] getPatternTopXY(String imagePath, List<Integer> imagePattern) {
        try {
            // Any failure while loading the image is caught below and reported as not found.
            BufferedImage img = ImageUtils.getBufferImage(0, 0, -1, -1, 100, imagePath, null, null, null, true);
            // This offset is subtracted from the match. For example, a match at (110, 85) with
            // offset (10, 5) returns (100, 80).
            int[] imageXY = Configuration.getPlacedPatternImageXY();
            return getPatternTopXY(img, imagePattern, imageXY);
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
            return new int[]{-1, -1};
        }
    }
    
    public static int[]  getPatternTopXY(BufferedImage img, List<Integer> imagePattern, int[] imageXY) {
        try {
            final int height = img.getHeight();
            final int width = img.getWidth();
            // Integer division drops a trailing partial group. A 25-entry list searches two groups
            // and ignores the last five ints.
            for (int i = 0; i < imagePattern.size()/10; i++) {
                int firstImagePattern = imagePattern.get(10 * i);
                List<Integer> imagePatternSublist = imagePattern.subList(10 * i, 10 * i + 10);

                // The scan goes row by row, so within one group the topmost and then leftmost
                // match wins. An earlier group always wins over a later one, even one found higher
                // up.
                for (int y = 0; y < height; y++) {
                    INNER:
                    for (int x = 0; x < width; x++) {
                        try {
                            int rgb = img.getRGB(x, y);
                            if (rgb == firstImagePattern) {
                                // Fewer than 10 pixels remain in this row, so the rest of the row
                                // is skipped. For example, with width 100 and x 91, 91 + 9 = 100,
                                // which is not less than 100.
                                if(x + 9 >= width) break INNER;
                                // First pixel matched; compare the next 9 pixels of the row.
                                if (isMatched(img, x, y, imagePatternSublist)) {
                                    System.out.println("FOUND! at " + x + ", " + y);
                                    return new int[]{ x - imageXY[0], y - imageXY[1] };
                                }
                            }
                        } catch (Exception e) {
                            //Ignore
                        }
                    }
                }
            }
            // When no group matches, the searched image is written as pattern_image.bmp in the
            // images directory, replacing any earlier copy. A write failure is only logged.
            try {
                File file = new File(Utils.concatPaths(Configuration.getImagesDir(), "pattern_image.bmp"));
                ImageIO.write(img, "bmp", file);
            } catch (IOException e) {
                logger.warning(Utils.getStackTraceString(e));
            }
            
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
        return new int[]{ -1, -1 };
    }

    private static boolean isMatched(BufferedImage img, int x, int y, List<Integer> imagePattern) {
        // Starts at 1 because the caller already matched index 0. The whole ARGB value, alpha
        // included, must be equal.
        for (int i = 1; i < 10; i++) {
            if (img.getRGB(x + i, y) != imagePattern.get(i))
                return false;
        }
        return true;
    }
    
    private static int[] rescaleCoordinates(int[] xy, String devicePixelRatio) {
        try {
            int ratio = Integer.parseInt(devicePixelRatio);
            // Integer math truncates. With ratio 125, x 250 becomes 250 * 100 / 125 = 200. A ratio
            // of 0 or a non-numeric ratio throws and falls back to the unscaled coordinates.
            int left = xy[0] * 100/ratio;
            int top = xy[1] * 100/ratio;
            return new int[]{ left, top };
        } catch (Exception e) {
            logger.fine("Failed parsing devicePixelRatio. " + e.getStackTrace());
            return xy;
        }
    }
}
