/*
 * Collects samples into a fixed array under the object's lock. Each time the array fills, it
 * passes a copy to the listener and starts again from the first slot.
 */
package dsp.util;

/**
 * A {@link FastFloatBuffer} whose append, resize and listener may be used from different threads,
 * such as the audio thread and a display.
 */
public class ThreadSafeFastFloatBuffer implements FastFloatBuffer {

    private final int channel;
    private float[] samples;
    private int count;
    private FastFloatBufferListener listener;

    public ThreadSafeFastFloatBuffer(int channel, int size) {
        this.channel = channel;
        this.samples = new float[size];
    }

    /** Adds a sample; a full buffer is copied to the listener, if any, and starts again. */
    @Override
    public synchronized void append(float value) {
        samples[count++] = value;
        if (count == samples.length) {
            count = 0;
            if (listener != null) {
                // A clone is passed because later appends overwrite the same array; the listener
                // runs while the lock is held.
                listener.bufferFull(channel, samples.clone());
            }
        }
    }

    @Override
    public synchronized void setListener(FastFloatBufferListener listener) {
        this.listener = listener;
    }

    /** Changes the size; the samples gathered so far are dropped. */
    public synchronized void resize(int size) {
        samples = new float[size];
        count = 0;
    }
}
