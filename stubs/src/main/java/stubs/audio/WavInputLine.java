/*
 * Part of the STAND-IN sound card: an input line that records a WAV file, converted to the line's
 * format, then silence.
 */
package stubs.audio;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

final class WavInputLine extends VirtualLine implements TargetDataLine {

    private final String path;
    private AudioInputStream recording;

    WavInputLine(String path) {
        super(TargetDataLine.class);
        this.path = path;
    }

    @Override
    void opened() throws LineUnavailableException {
        if (path == null) {
            throw new LineUnavailableException("Set " + VirtualSoundCard.INPUT_FILE_PROPERTY + " to the WAV file to record");
        }
        try {
            recording = AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(new File(path)));
        } catch (IOException | UnsupportedAudioFileException | IllegalArgumentException e) {
            throw (LineUnavailableException) new LineUnavailableException("Cannot record " + path + ": " + e.getMessage()).initCause(e);
        }
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) {
        int whole = len - len % format.getFrameSize();
        int read = 0;
        try {
            while (read < whole) {
                int n = recording.read(b, off + read, whole - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } catch (IOException e) {
            read = 0;
        }
        // Past the file's end, or after a read error, the rest is zeros, so read never blocks and
        // returns every whole frame asked for; a real line waits for captured data.
        Arrays.fill(b, off + read, off + whole, (byte) 0);
        frames += whole / format.getFrameSize();
        return whole;
    }

    @Override
    public synchronized void close() {
        try {
            if (recording != null) {
                recording.close();
            }
        } catch (IOException e) {
            // nothing more to read either way
        }
        format = null;
    }
}
