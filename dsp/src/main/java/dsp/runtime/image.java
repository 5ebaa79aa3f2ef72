/*
 * Pairs raw ARGB ints with a separately held drawable image.
 */
package dsp.runtime;

import java.awt.image.BufferedImage;

/**
 * An ARGB picture that scripts write pixel by pixel: data[y * w + x]. Its pixels become drawable
 * once committed.
 */
public class image {
    public int w;
    public int h;
    public int[] data;
    /** The pixels as last committed, for drawing; null before the first commit. */
    public BufferedImage committed;

    public image(int w, int h) {
        this.w = w;
        this.h = h;
        // Row-major: with w of 4, pixel (1, 2) is data[9]. A negative w * h throws
        // NegativeArraySizeException.
        this.data = new int[w * h];
    }
}
