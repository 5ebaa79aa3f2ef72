/*
 * Turns one frame of bytes from a capture line into one float per channel. read blocks until the
 * whole frame has arrived, then decodes each channel's two bytes as a signed little-endian sample.
 */
package dsp.audio;

import javax.sound.sampled.TargetDataLine;

/**
 * Reads frames of float samples, -1..1, from a 16-bit little-endian PCM line.
 */
public class FloatAudioInput {

    private final TargetDataLine line;
    private final byte[] bytes;

    FloatAudioInput(TargetDataLine line) {
        this.line = line;
        // The buffer holds exactly one frame, the line format's frame size, which is 2 bytes per
        // channel for the 16-bit format AudioSystem opens.
        this.bytes = new byte[line.getFormat().getFrameSize()];
    }

    public int getNumberOfChannels() {
        return line.getFormat().getChannels();
    }

    /** Reads one frame, one sample per channel, waiting for the line to have it. */
    public void read(float[] frame) {
        int read = 0;
        while (read < bytes.length) {
            // A line may return fewer bytes than asked for, so reading goes on until the frame is
            // full.
            read += line.read(bytes, read, bytes.length - read);
        }
        for (int i = 0; i < frame.length; i++) {
            // The low byte is masked to 0..255 and the high byte keeps its sign through the shift;
            // the short cast then gives -32768..32767. Bytes 0x00 0x40 give 16384, which is 0.5;
            // frame must not be longer than the number of channels.
            frame[i] = (short) ((bytes[2 * i] & 0xff) | bytes[2 * i + 1] << 8) / 32768f;
        }
    }

    void close() {
        line.close();
    }
}
