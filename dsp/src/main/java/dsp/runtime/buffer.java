/*
 * Plain holder that starts empty with len 0; stereo with 3 frames has len 6.
 */
package dsp.runtime;

/**
 * Interleaved audio samples as scripts see them: len counts samples over all channels
 * (frames × channels).
 */
public class buffer {
    public float[] buffer = new float[0];
    public int len;
    public int channels;
    public int sampleRate;
}
