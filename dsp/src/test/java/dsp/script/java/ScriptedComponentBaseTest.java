/*
 * Checks the helpers that ScriptedComponentBase gives scripts, using a subclass whose init and
 * execute do nothing.
 */
package dsp.script.java;

import static org.junit.jupiter.api.Assertions.*;

import dsp.DspContext;
import dsp.runtime.buffer;
import dsp.runtime.gcontext;

import org.junit.jupiter.api.Test;

class ScriptedComponentBaseTest {

    /** A scripted component that only exposes its helpers. */
    static class Helpers extends ScriptedComponentBase {
        Helpers() {
            super("Helpers", "h");
        }

        @Override
        public void init(DspContext ctx) {
        }

        @Override
        public void execute() {
        }
    }

    @Test
    void scriptHelpersGiveZeroedArraysAndParseAttributes() {
        Helpers h = new Helpers();
        assertArrayEquals(new float[3], h.makeFloat(3));
        // Spaces around items, a missing space after a comma and exponent notation are all
        // accepted.
        h.setAttribute("coefs", " 1.5, -2,3e-1 ");
        buffer b = h.readAttr_floatArray("coefs");
        assertArrayEquals(new float[] {1.5f, -2f, 0.3f}, b.buffer);
        assertEquals(3, b.len);
        // Absent attributes give an empty buffer or 0 instead of failing.
        assertEquals(0, h.readAttr_floatArray("missing").len);
        h.setAttribute("n", "7");
        assertEquals(7, h.readAttr_int("n"));
        assertEquals(0, h.readAttr_int("missing"));
        // Only the top byte is compared, and for index 5 it must be 0xff.
        assertEquals(0xff000000, h.makeColorPalInt(new gcontext(1, 1), 5, 0) & 0xff000000);
    }

}
