/*
 * Part of the STAND-IN sound card: what its output and input lines share. A line is open between
 * open and close, and keeps the format it was opened with.
 */
package stubs.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;

abstract class VirtualLine implements DataLine, PlainLine {

    private final Class<? extends Line> type;
    protected AudioFormat format;
    private boolean running;
    protected long frames;

    VirtualLine(Class<? extends Line> type) {
        this.type = type;
    }

    /**
     * bufferSize is ignored, and getBufferSize is always 1024 frames, whereas a real line uses or
     * adjusts the requested size.
     */
    public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
        open(format);
    }

    public void open(AudioFormat format) throws LineUnavailableException {
        this.format = format;
        opened();
    }

    /** Called once the format is known. */
    abstract void opened() throws LineUnavailableException;

    @Override
    public void open() throws LineUnavailableException {
        throw new LineUnavailableException("A format is needed to open this line");
    }

    @Override
    public boolean isOpen() {
        return format != null;
    }

    /**
     * This returns at once, whereas a real drain blocks until the queued data has played.
     */
    @Override
    public void drain() {
    }

    @Override
    public void flush() {
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean isActive() {
        return running;
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public int getBufferSize() {
        return format.getFrameSize() * 1024;
    }

    @Override
    public int available() {
        return getBufferSize();
    }

    @Override
    public int getFramePosition() {
        return (int) frames;
    }

    @Override
    public long getLongFramePosition() {
        return frames;
    }

    @Override
    public long getMicrosecondPosition() {
        return (long) (frames * 1_000_000L / format.getFrameRate());
    }

    @Override
    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public Line.Info getLineInfo() {
        return new DataLine.Info(type, format);
    }
}
