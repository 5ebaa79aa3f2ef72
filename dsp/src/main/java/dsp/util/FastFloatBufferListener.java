package dsp.util;

/**
 * Receives the samples of a {@link FastFloatBuffer} each time it is full.
 */
public interface FastFloatBufferListener {

    /**
     * @param channel the channel the buffer was made for
     * @param samples a copy of the full buffer, oldest first
     */
    void bufferFull(int channel, float[] samples);
}
