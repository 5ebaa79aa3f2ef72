/*
 * Part of the STAND-IN sound card: an output line that writes what is played to a WAV file when
 * it closes.
 */
package stubs.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

final class WavOutputLine extends VirtualLine implements SourceDataLine {

    private final String path;
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();

    WavOutputLine(String path) {
        super(SourceDataLine.class);
        this.path = path;
    }

    @Override
    void opened() throws LineUnavailableException {
        if (path == null) {
            throw new LineUnavailableException("Set " + VirtualSoundCard.OUTPUT_FILE_PROPERTY + " to the WAV file to play into");
        }
    }

    @Override
    public synchronized int write(byte[] b, int off, int len) {
        int whole = len - len % format.getFrameSize();
        // All played bytes stay in memory and write never blocks, unlike a real line, which blocks
        // while its buffer is full.
        played.write(b, off, whole);
        frames += whole / format.getFrameSize();
        return whole;
    }

    @Override
    public synchronized void close() {
        if (format == null) {
            return;
        }
        byte[] bytes = played.toByteArray();
        try (AudioInputStream stream = new AudioInputStream(new ByteArrayInputStream(bytes), format,
                bytes.length / format.getFrameSize())) {
            AudioSystem.write(stream, AudioFileFormat.Type.WAVE, new File(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        format = null;
    }
}
