/*
 * Converts each frame of floats into signed 16-bit little-endian bytes and writes it to a playback
 * line; values outside -1..1 are limited to that range first. close plays out what the line still
 * holds before closing it.
 */
package dsp.audio;

import javax.sound.sampled.SourceDataLine;

/**
 * Writes frames of float samples, -1..1, to a 16-bit little-endian PCM line.
 */
public class FloatAudioOutput {

    private final SourceDataLine line;
    private final byte[] bytes;

    FloatAudioOutput(SourceDataLine line) {
        this.line = line;
        this.bytes = new byte[line.getFormat().getFrameSize()];
    }

    public int getNumberOfChannels() {
        return line.getFormat().getChannels();
    }

    /** Writes one frame, one sample per channel, limited to -1..1. */
    public void write(float[] frame) {
        for (int i = 0; i < frame.length; i++) {
            // For example, 0.5 becomes round(16383.5) = 16384, and 2.0 is limited to 1, giving
            // 32767.
            int v = Math.round(Math.max(-1f, Math.min(1f, frame[i])) * 32767f);
            bytes[2 * i] = (byte) v;
            // The low byte goes first and the high byte second, which is the little-endian order
            // of the line's format.
            bytes[2 * i + 1] = (byte) (v >> 8);
        }
        // SourceDataLine.write blocks until its buffer can take the bytes, so it sets the pace of
        // a loop that writes frame after frame.
        line.write(bytes, 0, bytes.length);
    }

    void close() {
        // drain waits until the buffered bytes have played, so closing does not cut off the end of
        // the sound.
        line.drain();
        line.close();
    }
}
