/*
 * Supplies the runtime helpers that generated script classes call: array and attribute utilities,
 * image handling, and shape drawing on the Graphics2D held by a gcontext. Every drawing helper
 * takes the context explicitly and sets its paint before each shape, so the colour of one call
 * does not carry into the next. Images are drawn from a BufferedImage snapshot that commitImage
 * refreshes from the int pixel data. drawImage shows nothing before the first commit. The host
 * reads the viewport size to size the context it passes in.
 */
package dsp.script.java;

import dsp.graph.Component;
import dsp.runtime.buffer;
import dsp.runtime.gcontext;
import dsp.runtime.image;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The base of components written in the script form: the helpers their scripts call, and the
 * graphics context they draw into. The host makes a {@link gcontext} of the viewport's size and
 * hands it over with {@link #setGraphicsContext(gcontext)} before calling {@link #draw()}.
 */
public abstract class ScriptedComponentBase extends Component {

    /** Hue and saturation of the palettes Violet, Sky, Rosy, Leafy, Fire and Gray. */
    private static final float[][] PALETTES = {
        {0.78f, 0.7f}, {0.56f, 0.7f}, {0.95f, 0.5f}, {0.30f, 0.7f}, {0.06f, 0.9f}, {0f, 0f}
    };
    /**
     * The number of shades per palette: index 0 is the darkest and PALETTE_SIZE - 1 the lightest.
     */
    private static final int PALETTE_SIZE = 8;

    /**
     * Must be set before draw, because the generated draw reads its w and h.
     */
    protected gcontext graphicsContext;
    private int viewportWidth = 100;
    private int viewportHeight = 50;

    protected ScriptedComponentBase(String typeName, String assignedName) {
        super(typeName, assignedName);
    }

    /** Paints the component into its graphics context; nothing unless a component draws. */
    public void draw() {
    }

    /** Stops the component; the context is not needed, so end(null) is called. */
    public void end() {
        end(null);
    }

    public void setGraphicsContext(gcontext graphicsContext) {
        this.graphicsContext = graphicsContext;
    }

    public int getViewportWidth() {
        return viewportWidth;
    }

    public int getViewportHeight() {
        return viewportHeight;
    }

    /** Sets the size of the area the component draws; 100 × 50 unless set. */
    protected void defineViewport(int w, int h) {
        viewportWidth = w;
        viewportHeight = h;
    }

    /** A zero-filled array. */
    protected float[] makeFloat(int n) {
        return new float[n];
    }

    /** A zero-filled array. */
    protected int[] makeInt(int n) {
        return new int[n];
    }

    /** Releases what makeFloat, makeInt or makeImage gave; memory is collected, so nothing is left to do. */
    protected void makeFree(Object o) {
    }

    protected ArrayList<String> makeArrayList(String... names) {
        return new ArrayList<>(Arrays.asList(names));
    }

    /** The attribute as an int; 0 when it is not set. */
    protected int readAttr_int(String attr) {
        String value = getAttribute(attr);
        // A missing or blank value counts as 0, and surrounding spaces are stripped, so " 12 "
        // gives 12; any other non-integer text throws NumberFormatException.
        return value == null || value.isBlank() ? 0 : Integer.parseInt(value.strip());
    }

    /** The attribute as a comma-separated list of floats; an empty buffer when it is not set. */
    protected buffer readAttr_floatArray(String attr) {
        buffer b = new buffer();
        String value = getAttribute(attr);
        if (value != null && !value.isBlank()) {
            // Each item is stripped, so "1, 2.5,3" gives {1, 2.5, 3}; an empty inner item, as in
            // "1,,2", makes parseFloat throw NumberFormatException.
            String[] items = value.split(",");
            b.buffer = new float[items.length];
            for (int i = 0; i < items.length; i++) {
                b.buffer[i] = Float.parseFloat(items[i].strip());
            }
        }
        // The result is a single-channel buffer whose len is the number of floats it holds.
        b.len = b.buffer.length;
        b.channels = 1;
        return b;
    }

    protected image makeImage(gcontext context, int w, int h) {
        // The context is not used; only w and h size the image.
        return new image(w, h);
    }

    protected void makeFreeImage(image img) {
        // Dropping the snapshot makes drawImage draw nothing until the next commitImage; the pixel
        // data itself is left as it is.
        img.committed = null;
    }

    /** Copies the image's pixels as they are now into its drawable form. */
    protected void commitImage(gcontext context, image img) {
        // The snapshot is reused while its size matches and is reallocated after the image's w or
        // h change.
        if (img.committed == null || img.committed.getWidth() != img.w || img.committed.getHeight() != img.h) {
            img.committed = new BufferedImage(img.w, img.h, BufferedImage.TYPE_INT_ARGB);
        }
        // The row stride is img.w, so data is read row by row, w packed ARGB ints per row.
        img.committed.setRGB(0, 0, img.w, img.h, img.data, 0, img.w);
    }

    /** Draws the image as last committed, with its top left corner at (x, y). */
    protected void drawImage(gcontext context, int x, int y, image img) {
        if (img.committed != null) {
            context.graphics.drawImage(img.committed, x, y, null);
        }
    }

    protected void drawLine(gcontext context, int x1, int y1, int x2, int y2, float width, int argb) {
        Graphics2D g = paint(context, argb);
        g.setStroke(new BasicStroke(width));
        g.drawLine(x1, y1, x2, y2);
    }

    protected void fillRect(gcontext context, int x, int y, int w, int h, int argb) {
        // Negative sizes are normalised: x 10 with w -4 fills from 6 with width 4, so scripts may
        // draw toward either side of a point.
        paint(context, argb).fillRect(Math.min(x, x + w), Math.min(y, y + h), Math.abs(w), Math.abs(h));
    }

    protected void fillRoundRect(gcontext context, int x, int y, int w, int h, int arc, int argb) {
        paint(context, argb).fillRoundRect(Math.min(x, x + w), Math.min(y, y + h), Math.abs(w), Math.abs(h), arc, arc);
    }

    /** A rounded rectangle filled with a gradient from argb1 at (gx1, gy1) to argb2 at (gx2, gy2). */
    protected void gradientFillRoundRect(gcontext context, int x, int y, int w, int h, int arc,
            int gx1, int gy1, int argb1, int gx2, int gy2, int argb2) {
        Graphics2D g = context.graphics;
        // Both colours keep their alpha, and the gradient stays set on the graphics until the next
        // helper replaces the paint.
        g.setPaint(new GradientPaint(gx1, gy1, new Color(argb1, true), gx2, gy2, new Color(argb2, true)));
        g.fillRoundRect(Math.min(x, x + w), Math.min(y, y + h), Math.abs(w), Math.abs(h), arc, arc);
    }

    /**
     * An opaque ARGB colour of a palette, 0..5 for Violet, Sky, Rosy, Leafy, Fire and Gray; index
     * 0..7 runs from dark to light.
     */
    protected int makeColorPalInt(gcontext context, int palette, int index) {
        // floorMod wraps inputs that are out of range: palette 6 gives Violet, and index -1 gives
        // 7.
        float[] p = PALETTES[Math.floorMod(palette, PALETTES.length)];
        float step = Math.floorMod(index, PALETTE_SIZE) / (float) (PALETTE_SIZE - 1);
        // Brightness rises linearly with step while saturation falls with its square: for Sky,
        // index 0 gives brightness 0.15 and saturation 0.7, and index 7 gives 1.0 and 0.28.
        float brightness = 0.15f + 0.85f * step;
        float saturation = p[1] * (1f - 0.6f * step * step);
        // HSBtoRGB already fills the alpha byte; the OR makes full opacity explicit.
        return Color.HSBtoRGB(p[0], saturation, brightness) | 0xff000000;
    }

    private static Graphics2D paint(gcontext context, int argb) {
        Graphics2D g = context.graphics;
        // The true flag keeps the alpha byte of argb instead of forcing the colour opaque.
        g.setPaint(new Color(argb, true));
        return g;
    }
}
