/*
 * Opens the sound card's playback and capture lines as signed 16-bit little-endian PCM, using the
 * sample rate and channel count set beforehand, and wraps them for float frames. The setters only
 * record settings: start opens each enabled line that is not open yet, and stop closes both and
 * clears them so that a later start can open them again. Every method is synchronized, so the
 * lines and settings are read and changed under the same lock.
 */
package dsp.audio;

import dsp.util.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Plays and records through the sound card's javax.sound.sampled lines, as 16-bit PCM at its
 * sample rate and number of channels (44100 Hz and 2 unless set). The enabled lines are opened by
 * {@link #start()} and closed by {@link #stop()}.
 */
public class AudioSystem {

    private float sampleRate = 44100;
    private int channels = 2;
    private boolean enableInput;
    private boolean enableOutput;
    private FloatAudioInput input;
    private FloatAudioOutput output;

    public synchronized void setSampleRate(float sampleRate) {
        this.sampleRate = sampleRate;
    }

    public synchronized void setNumberOfChannels(int channels) {
        this.channels = channels;
    }

    public synchronized void setEnableInput(boolean enable) {
        enableInput = enable;
    }

    public synchronized void setEnableOutput(boolean enable) {
        enableOutput = enable;
    }

    /**
     * Opens and starts the enabled lines that are not open yet. A line that cannot be opened is
     * logged and stays closed, so its getter gives null.
     */
    public synchronized void start() {
        // Signed 16-bit little-endian samples match the byte layout that FloatAudioInput and
        // FloatAudioOutput convert.
        AudioFormat format = new AudioFormat(sampleRate, 16, channels, true, false);
        // An output that is already open is left as it is, so settings changed after start take
        // effect only after stop and a new start.
        if (enableOutput && output == null) {
            try {
                SourceDataLine line = javax.sound.sampled.AudioSystem.getSourceDataLine(format);
                line.open(format);
                line.start();
                output = new FloatAudioOutput(line);
            } catch (LineUnavailableException | IllegalArgumentException e) {
                Logger.logSevere(e);
            }
        }
        if (enableInput && input == null) {
            try {
                TargetDataLine line = javax.sound.sampled.AudioSystem.getTargetDataLine(format);
                line.open(format);
                line.start();
                input = new FloatAudioInput(line);
            } catch (LineUnavailableException | IllegalArgumentException e) {
                Logger.logSevere(e);
            }
        }
    }

    /** Closes the open lines, letting the output play what it holds first. */
    public synchronized void stop() {
        // Closing the output drains it first, so stop waits while the buffered sound plays out.
        if (output != null) {
            output.close();
            // Clearing the field lets a later start open a new output.
            output = null;
        }
        if (input != null) {
            input.close();
            input = null;
        }
    }

    /** The output once started, else null. */
    public synchronized FloatAudioOutput getOutput() {
        return output;
    }

    /** The input once started, else null. */
    public synchronized FloatAudioInput getInput() {
        return input;
    }
}
