/*
 * Sets up an antialiased drawing surface of the given size.
 */
package dsp.runtime;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * What a scripted component draws into: a w × h ARGB image and the Graphics2D that paints it.
 */
public class gcontext {
    public final int w;
    public final int h;
    public final BufferedImage target;
    public final Graphics2D graphics;

    public gcontext(int w, int h) {
        this.w = w;
        this.h = h;
        // The image is at least 1 × 1, so a zero or negative size still builds, while w and h keep
        // the values given.
        this.target = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB);
        this.graphics = target.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }
}
