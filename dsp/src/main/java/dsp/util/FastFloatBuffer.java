/*
 * Declares a fixed-size sample buffer that is filled through append and emptied through a
 * listener.
 */
package dsp.util;

/**
 * A buffer of samples filled one at a time; when full it hands them to its listener.
 */
public interface FastFloatBuffer {

    void append(float value);

    /** Sets the listener that receives each full buffer; null for none. */
    void setListener(FastFloatBufferListener listener);
}
