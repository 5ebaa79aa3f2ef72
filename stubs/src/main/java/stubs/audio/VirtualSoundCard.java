/*
 * STAND-IN for a sound card, which this machine does not have. Its output line writes what is
 * played to the WAV file named by the system property stubs.audio.output when the line closes;
 * its input line plays the WAV file named by stubs.audio.input, then silence.
 */
package stubs.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public final class VirtualSoundCard implements Mixer, PlainLine {

    public static final String NAME = "Virtual Sound Card";
    public static final String OUTPUT_FILE_PROPERTY = "stubs.audio.output";
    public static final String INPUT_FILE_PROPERTY = "stubs.audio.input";
    static final VirtualSoundCard INSTANCE = new VirtualSoundCard();

    private static final AudioFormat ANY = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
            AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false);
    private static final DataLine.Info OUTPUT = new DataLine.Info(SourceDataLine.class, ANY);
    private static final DataLine.Info INPUT = new DataLine.Info(TargetDataLine.class, ANY);

    private final Mixer.Info info = new Mixer.Info(NAME, "stubs", "Virtual sound card writing and reading WAV files", "1") {
    };
    private boolean open;

    private VirtualSoundCard() {
    }

    @Override
    public Mixer.Info getMixerInfo() {
        return info;
    }

    @Override
    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[] {OUTPUT};
    }

    @Override
    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[] {INPUT};
    }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return info.matches(OUTPUT) ? getSourceLineInfo() : new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return info.matches(INPUT) ? getTargetLineInfo() : new Line.Info[0];
    }

    @Override
    public boolean isLineSupported(Line.Info info) {
        return info.matches(OUTPUT) || info.matches(INPUT);
    }

    @Override
    public Line getLine(Line.Info info) throws LineUnavailableException {
        if (info.matches(OUTPUT)) {
            return new WavOutputLine(System.getProperty(OUTPUT_FILE_PROPERTY));
        }
        if (info.matches(INPUT)) {
            return new WavInputLine(System.getProperty(INPUT_FILE_PROPERTY));
        }
        throw new IllegalArgumentException("No such line: " + info);
    }

    @Override
    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    @Override
    public Line[] getSourceLines() {
        // This is always empty, even while lines from getLine are open, whereas a real mixer
        // returns its open source lines.
        return new Line[0];
    }

    @Override
    public Line[] getTargetLines() {
        return new Line[0];
    }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("Synchronisation is not supported");
    }

    @Override
    public void unsynchronize(Line[] lines) {
    }

    @Override
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    @Override
    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    @Override
    public void open() {
        open = true;
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

}
