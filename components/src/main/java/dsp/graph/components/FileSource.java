/*
 * Loads an entire audio file into memory as interleaved 32-bit floats, which Java Sound converts
 * to the context's sample rate, then outputs one frame per execute call on the Left and Right
 * ports. init reloads only when nothing is loaded or the rate has changed, takes the file from the
 * field, the filepath attribute or a prompt, and rewinds playback on every call. execute advances
 * bufferPointer by the channel count and reports whole-percent progress through playbackProgress;
 * seekTo and setFile move that same pointer. A mono file feeds both outputs, and past the end both
 * outputs are zero.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.OutputPort;
import dsp.util.Logger;
import dsp.util.Progress;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashSet;
import java.util.Set;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Plays back an audio file on its left and right outputs.
 */
public class FileSource extends Component {
    public static final String RIGHT = "Right";
    public static final String LEFT = "Left";
    private static final String TYPE_NAME = "File source";
    protected static final String FILE_ATTRIBUTE_KEY = "filepath";
    protected File file;
    /**
     * Samples for the whole file, frame after frame, so length = frames * channels; null until a
     * load succeeds.
     */
    float[] audioFloats = null;
    /**
     * Channel count of the source file, and also the step by which execute advances bufferPointer.
     */
    int channels;
    /**
     * Index of the first sample of the next frame to output.
     */
    int bufferPointer = 0;

    private OutputPort left = null;
    private OutputPort right = null;
    /**
     * The rate the current samples were converted to; init reloads when the context rate differs.
     */
    double sampleRateOnLoad = 0;

    Progress playbackProgress = new Progress();
    /**
     * The last percent sent to playbackProgress, so an update goes out only when the whole percent
     * changes.
     */
    int playbackPosPercent = 0;

    public FileSource(String assignedName) {
        this(TYPE_NAME, assignedName);
    }

    protected FileSource(String subtype, String assignedName) {
        super(subtype, assignedName);
        left = defineOutputPort(LEFT);
        left.setDescription("Left channel");
        right = defineOutputPort(RIGHT);
        right.setDescription("Right channel");
        setBenchComponent(true);
        setCanChangeBenchState(false);
    }

    public void init(DspContext ctx) {
        // Samples loaded at 44100 Hz, for example, are reloaded and converted again when the
        // context runs at 48000 Hz.
        if (audioFloats == null || sampleRateOnLoad != ctx.getSampleRate()) {
            if (file == null) {
                String filepath = getAttribute(FILE_ATTRIBUTE_KEY);
                if (filepath != null) {
                    file = new File(filepath);
                }
            }

            if (file == null) {
                AudioFileFormat.Type[] types = AudioSystem.getAudioFileTypes();
                Set<String> extensions = new HashSet<>();
                for (AudioFileFormat.Type type : types) {
                    extensions.add(type.getExtension());
                }
                file = ctx.promptForFile(false, "Please select file for File source " + assignedName, extensions);
                // The path is stored only for an existing file; a missing one still sits in the
                // field and fails when loadFile opens it.
                if (file != null && file.exists()) {
                    setAttribute(FILE_ATTRIBUTE_KEY, file.getAbsolutePath());
                }
            }

            // A failed load only produces a warning and sampleRateOnLoad keeps its old value, so
            // the test above decides again on the next init.
            try {
                loadFile(ctx.getSampleRate());
                sampleRateOnLoad = ctx.getSampleRate();
            } catch (Exception e) {
                Logger.logToGuiWarn(e);
            }
        }
        // Playback restarts at the first frame on every init, whether or not a reload happened.
        bufferPointer = 0;
        playbackPosPercent = 0;
        playbackProgress.update(0, "");
    }

    /**
     * Decodes the file and has AudioSystem convert it to little-endian 32-bit float at the given
     * rate, keeping the source's channel count, then replaces audioFloats and records the rate.
     */
    protected void loadFile(double sampleRate) {
        if (file == null) {
            // Thrown unchecked: init catches and logs it, while setFile passes it on to its
            // caller.
            throw new RuntimeException("File not set for File source " + assignedName);
        }

        AudioInputStream audioInputStream = null;
        AudioInputStream floatStream = null;

        try {
            audioInputStream = AudioSystem.getAudioInputStream(file);
            AudioFormat.Encoding targetEncoding = AudioFormat.Encoding.PCM_FLOAT;
            channels = audioInputStream.getFormat().getChannels();
            // Frame size is 4 bytes per channel, for example 8 for stereo; the false flag selects
            // little-endian, and the buffer order below must match it.
            AudioFormat targetFormat = new AudioFormat(targetEncoding, (int) sampleRate, 32, channels, 4 * channels, (int) sampleRate, false);
            // Throws when Java Sound has no conversion to this format; the catch below turns that
            // into a RuntimeException carrying only the message.
            floatStream = AudioSystem.getAudioInputStream(targetFormat, audioInputStream);
            byte[] b = floatStream.readAllBytes();
            FloatBuffer l = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
            audioFloats = new float[l.remaining()];
            l.get(audioFloats);

            sampleRateOnLoad = sampleRate;

        } catch (Exception e) {
            throw new RuntimeException("FileSource:" + assignedName + ": Failed to read file. Error was " + e.getMessage());
        } finally {
            // Both streams are closed on success and on failure alike; errors while closing are
            // ignored.
            if (audioInputStream != null) {
                try {
                    audioInputStream.close();
                } catch (Exception e) {
                }
            }
            if (floatStream != null) {
                try {
                    floatStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public void execute() {

        if (audioFloats == null) {
            return;
        }

        // Plays only when a full frame remains: with 10 stereo samples, pointer 8 outputs the last
        // frame and pointer 10 outputs zeros.
        if (bufferPointer + channels <= audioFloats.length) {

            switch (channels) {
                // With zero channels both outputs stay silent and the pointer never moves.
                case 0:
                    left.setValue(0);
                    right.setValue(0);
                    break;
                case 1:
                    left.setValue(audioFloats[bufferPointer]);
                    right.setValue(audioFloats[bufferPointer]);
                    break;
                // Beyond two channels only the first two samples of each frame are used; the
                // channel step below skips the rest.
                default:
                    left.setValue(audioFloats[bufferPointer]);
                    right.setValue(audioFloats[bufferPointer + 1]);
            }

            // Truncated percent of the buffer: pointer 2205 out of 44100 samples gives 5.
            int pos = (int) (100.0 * bufferPointer / audioFloats.length);
            if (pos != playbackPosPercent) {
                playbackProgress.update(pos, "");
                playbackPosPercent = pos;
            }

            bufferPointer += channels;

        } else {
            left.setValue(0);
            right.setValue(0);
        }

    }


    /**
     * Only rewinds; the loaded samples stay, so the next init can skip reloading when the rate is
     * unchanged.
     */
    public void end(DspContext ctx) {
        bufferPointer = 0;
    }

    public File getFile() {
        return file;
    }

    /**
     * Loads immediately at the given rate and then rewinds; load errors and a null file are thrown
     * to the caller.
     */
    public void setFile(File file, double contextSampleRate) throws Exception {
        this.file = file;
        setAttribute(FILE_ATTRIBUTE_KEY, file.getAbsolutePath());
        loadFile(contextSampleRate);
        bufferPointer = 0;
        playbackPosPercent = 0;
        playbackProgress.update(0, "");
    }

    public Progress getPlaybackProgress() {
        return playbackProgress;
    }

    /**
     * Maps a percent to a frame and then to a sample index: 50 percent of 88200 stereo samples is
     * 50 * 88200 / 200 = 22050 frames, which is pointer 44100. Results outside the buffer, such as
     * 100 percent or a negative percent, leave the position unchanged.
     */
    public void seekTo(int percent) {
        if (audioFloats == null) return; // no file loaded
        int newBufferPointer = (int) ((double) percent * audioFloats.length / (channels * 100));
        if (newBufferPointer >= 0 && newBufferPointer * channels < audioFloats.length) {
            bufferPointer = newBufferPointer * channels;
        }
    }
}
