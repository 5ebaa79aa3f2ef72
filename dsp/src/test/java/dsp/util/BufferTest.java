/*
 * Checks that ThreadSafeFastFloatBuffer collects appended samples into a fixed-size array and
 * hands each full array to its listener together with the channel, here 3.
 */
package dsp.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BufferTest {

    @Test
    void fullBufferIsHandedOverAndResizeStartsAgain() {
        ThreadSafeFastFloatBuffer buffer = new ThreadSafeFastFloatBuffer(3, 3);
        List<float[]> full = new ArrayList<>();
        buffer.append(9f); // no listener yet: dropped with the buffer
        buffer.setListener((channel, samples) -> {
            assertEquals(3, channel);
            full.add(samples);
        });
        buffer.append(1f);
        buffer.append(2f);
        assertEquals(1, full.size());
        // The sample appended before the listener was set is still delivered, first in the array.
        assertArrayEquals(new float[] {9f, 1f, 2f}, full.get(0));

        buffer.append(3f);
        // The pending 3f is not handed over: after resize(2) the next array holds only 4f and 5f.
        buffer.resize(2);
        buffer.append(4f);
        buffer.append(5f);
        assertArrayEquals(new float[] {4f, 5f}, full.get(1));
    }
}
