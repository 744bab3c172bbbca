/*
 * Holds one recognized word with its bounding-box edges and confidence, and maps the box centre
 * from a scaled image back to original coordinates.
 */
package inco.sahi.util;

public class OCRWord {

    private String word;
    private int left;
    private int right;
    private int top;
    private int bottom;
    private double confidence;
    /**
     * The same array is reused by every getCentre call, so a returned array changes when getCentre
     * is called again on this word.
     */
    private int[] centrePosition = new int[2];

    public OCRWord(String word, int left, int right, int top, int bottom, double confidence) {
        this.word = word;
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        this.confidence = confidence;
    }

    public String getWord() { return word; }
    public int getLeft() {
        return left;
    }
    public int getRight() {
        return right;
    }
    public int getTop() {
        return top;
    }
    public int getBottom() {
        return bottom;
    }
    public double getConfidence() {
        return confidence;
    }

    /**
     * Halves the box with integer division, then divides by the scale: left 10 and right 50 give x
     * 30, which becomes 60 at 50 percent.
     */
    public int[] getCentre(int imageScalePercentage) {
        double scale = imageScalePercentage / 100.0;
        int x = getLeft() + ((getRight() - getLeft()) / 2);
        int y = getTop() + ((getBottom() - getTop()) / 2);
        centrePosition[0] = (int) (x / scale);
        centrePosition[1] = (int) (y / scale);
        return centrePosition;
    }
}
