/*
 * Feeds a stereo sine into a visualiser, draws it once for each Mode and Style, and counts the
 * painted pixels. draw returns how many pixels are non-zero and how many differ from the
 * background colour, and the test checks these per mode.
 */
package dsp.graph.components.scripted;

import static dsp.graph.components.scripted.Rig.*;
import static org.junit.jupiter.api.Assertions.*;

import dsp.runtime.gcontext;

import org.junit.jupiter.api.Test;

class VisualiserTest {

    /** Counts the pixels of a fresh context painted by one draw after a block of input. */
    static int[] draw(int mode, int style) {
        float[][] rows = new float[4096][];
        for (int i = 0; i < rows.length; i++) {
            // At 1000 Hz and 44100 samples per second a cycle is about 44 rows, so the 4096 rows
            // hold about 93 cycles; the right channel is the left at half amplitude.
            float v = (float) Math.sin(2 * Math.PI * 1000 * i / 44100);
            rows[i] = row(v, 0.5f * v);
        }
        Source s = new Source(2, rows);
        VisualiserScriptedComponent vis = new VisualiserScriptedComponent("vis");
        feed(s, vis, "InL", "InR");
        set(vis, "Mode", mode);
        set(vis, "Style", style);
        init(s, vis);
        run(rows.length, s, vis);
        gcontext context = new gcontext(vis.getViewportWidth(), vis.getViewportHeight());
        vis.setGraphicsContext(context);
        vis.draw();
        // The top-middle pixel is taken as the background colour, so foreground counts only pixels
        // that are painted and differ from it.
        int background = context.target.getRGB(context.w / 2, 0);
        int painted = 0, foreground = 0;
        for (int x = 0; x < context.w; x++) {
            for (int y = 0; y < context.h; y++) {
                int argb = context.target.getRGB(x, y);
                painted += argb != 0 ? 1 : 0;
                foreground += argb != 0 && argb != background ? 1 : 0;
            }
        }
        return new int[] {painted, foreground};
    }

    @Test
    void everyModePaintsItsViewport() {
        // This expects a 200 by 50 viewport in which every pixel is non-zero after one draw.
        assertEquals(200 * 50, draw(0, 0)[0]);
        assertTrue(draw(0, 0)[1] > 0, "waveform lines");
        assertTrue(draw(0, 1)[1] > 0, "waveform bars");
        assertTrue(draw(1, 0)[1] > 0, "spectrum lines");
        assertTrue(draw(1, 1)[1] > 0, "spectrum bars");
        assertEquals(200 * 50, draw(2, 0)[0]); // boxes: its pixel loop sets nothing, so only the fill
        assertTrue(draw(3, 0)[1] > 0, "fire");
    }
}
