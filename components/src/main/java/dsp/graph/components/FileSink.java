/*
 * Records the Left and Right input values of each processing step into a file as 32-bit float
 * frames that follow a header. init looks for the target file in the file field, then in the
 * filepath attribute, and finally asks through a prompt filtered by the extensions AudioSystem
 * reports. It then opens a buffered stream and has the inner FloatWaveHelper write the header.
 * execute appends one frame per call through the same helper, and end flushes and closes the
 * stream; if no stream was opened, execute writes nothing.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.InputPort;
import dsp.util.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

public class FileSink extends Component {
    public static final String RIGHT = "Right";
    public static final String LEFT = "Left";
    public static final String TYPE_NAME = "File sink";
    public static final String FILE_ATTRIBUTE_KEY = "filepath";
    private InputPort left = null;
    private InputPort right = null;
    protected File file;
    /**
     * Null until init opens the file; execute treats null as nothing to record.
     */
    OutputStream waveOut = null;
    /**
     * Created in init together with the stream; its block align fixes the byte size of each frame
     * execute writes.
     */
    FloatWaveHelper helper = null;

    public FileSink(String assignedName) {
        super(TYPE_NAME, assignedName);
        left = defineInputPort(LEFT);
        left.setDescription("Left channel");
        right = defineInputPort(RIGHT);
        right.setDescription("Right channel");
        setBenchComponent(true);
    }

    public void init(DspContext ctx) {
        // A file already set through setFile takes precedence over the stored attribute.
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
            // The prompt may return null, which leaves the sink without output and is only logged
            // below.
            file = ctx.promptForFile(true, "Please select file for File output " + assignedName, extensions);
        }


        if (file != null) {
            try {
                // Each two-channel frame is 8 bytes, so the 256-byte buffer passes data on to the
                // file in batches of 32 frames.
                waveOut = new BufferedOutputStream(new FileOutputStream(file), 256);

                // The sample rate is truncated to int for the header.
                // At least two channels: each frame holds left and right.
                helper = new FloatWaveHelper((int) ctx.getSampleRate(), Math.max(2, ctx.getNumberOfOutputChannels()), 32);
                // The header must come before every frame, so it is written here, before execute
                // can use this stream.
                helper.writeHeader(waveOut);

            } catch (Exception e) {
                // Failures only produce a warning; if the FileOutputStream could not be created,
                // waveOut stays null and execute records nothing.
                Logger.logToGuiWarn("Failed to initialise file sink " + assignedName + ". Message was: " + e.getMessage());
            }
        } else {
            Logger.log("FileSink " + assignedName + " file not set.");
        }
    }


    public void execute() {
        if( waveOut == null) {return;}
        // Left comes first, matching the channel order writeDataLe lays out in each frame.
        float[] frame = {left.getValue(),right.getValue()};
        try {
            helper.writeDataLe(waveOut,frame);
        } catch (Exception e) {
            // I/O failures are rethrown unchecked so the caller of execute sees them instead of
            // frames silently going missing.
            throw new RuntimeException(e);
        }
    }

    /**
     * Flushes the buffered tail, then closes in a finally so the stream is closed even when flush
     * fails; every exception here is ignored, including the one raised when init opened no stream.
     */
    public void end(DspContext ctx) {
        try {
            try {
                waveOut.flush();
            } finally {
                waveOut.close();
            }
        } catch (Exception e) {
        }
    }

    public File getFile() {
        return file;
    }

    /**
     * Also stores the absolute path under the filepath attribute, so a later init that reads the
     * attribute finds the same file; file must not be null.
     */
    public void setFile(File file) {
        this.file = file;
        setAttribute(FILE_ATTRIBUTE_KEY, file.getAbsolutePath());
    }

    /**
     * Holds the header field values and turns them, and each frame of samples, into bytes; the
     * field initializers are defaults that the constructor overrides.
     */
    class FloatWaveHelper {

        int h1_chunkDesc4_le = 0x52494646;     // 0
        int h2_chunkSize4 = 0x0000_0000;       // 4
        int h3_wave4_le = 0x57415645;          // 8
        int h4_fmt4_le = 0x666d7420;          // 12
        int h5_subchunk1size4 = 16;           // 16
        int h6_audioformat2 = 0x0003;          // 20
        int h7_numchannels2 = 0x0003;         // 22
        int h8_samplerate4 = 192000;          // 24
        int h11_bitsPerSample2 = 32; // 0x20;
        /**
         * These derived values are computed from the defaults when the object is built, so the
         * constructor recomputes them after setting the real rate, channel count and width.
         */
        int bytespersample = h11_bitsPerSample2 / 8;
        int h10_blockalign2 = bytespersample * h7_numchannels2; // 32
        int h9_byterate4 = h8_samplerate4 * h7_numchannels2 * (h11_bitsPerSample2 / 8); // 28
        int h12_data_le = 0x6461_7461;
        int h13_subchunk2size = Integer.MAX_VALUE / 2;

        /**
         * For 44100 Hz, 2 channels and 32 bits: bytespersample is 4, block align is 4 * 2 = 8 and
         * byte rate is 44100 * 2 * 4 = 352800.
         */
        public FloatWaveHelper(int samplerate, int numchannels, int bitspersample) {
            this.h11_bitsPerSample2 = bitspersample;
            this.h8_samplerate4 = samplerate;

            this.h7_numchannels2 = numchannels;
            this.bytespersample = h11_bitsPerSample2 / 8;
            h10_blockalign2 = bytespersample * h7_numchannels2; // 32
            h9_byterate4 = h8_samplerate4 * h7_numchannels2 * (h11_bitsPerSample2 / 8); // 28
        }

        /**
         * Writes 44 bytes in field order. The four-byte ID constants go through intToBytes so
         * their most significant byte comes first, while sizes, rates and counts are
         * little-endian, with the 16-bit ones taking two bytes.
         */
        public void writeHeader(OutputStream os) throws IOException {
            os.write(intToBytes(h1_chunkDesc4_le));
            os.write(intToBytesLe(h2_chunkSize4));
            os.write(intToBytes(h3_wave4_le));
            os.write(intToBytes(h4_fmt4_le));
            os.write(intToBytesLe(h5_subchunk1size4));
            os.write(int16ToBytesLe(h6_audioformat2));
            os.write(int16ToBytesLe(h7_numchannels2));
            os.write(intToBytesLe(h8_samplerate4));
            os.write(intToBytesLe(h9_byterate4));
            os.write(int16ToBytesLe(h10_blockalign2));
            os.write(int16ToBytesLe(h11_bitsPerSample2));
            os.write(intToBytes(h12_data_le));
            os.write(intToBytesLe(h13_subchunk2size));
            // Flushing pushes the header through any buffering wrapper before samples follow.
            os.flush();
        }

        /**
         * Least significant byte first; 16 becomes 0x10, 0, 0, 0.
         */
        private byte[] intToBytesLe(int val) {
            byte[] bytes = {
                    (byte) (0xff & val),
                    (byte) (0xff & (val >> 8)),
                    (byte) (0xff & (val >> 16)),
                    (byte) (0xff & (val >> 24))
            };
            return bytes;
        }

        /**
         * Most significant byte first; 0x12345678 becomes 0x12, 0x34, 0x56, 0x78.
         */
        private byte[] intToBytes(int val) {
            byte[] bytes = {
                    (byte) (0xff & (val >> 24)),
                    (byte) (0xff & (val >> 16)),
                    (byte) (0xff & (val >> 8)),
                    (byte) (0xff & val)
            };
            return bytes;
        }

        /**
         * Keeps only the low 16 bits, least significant first; 8 becomes 0x08, 0x00.
         */
        private byte[] int16ToBytesLe(int val) {
            byte[] bytes = {
                    (byte) (0xff & val),
                    (byte) (0xff & (val >> 8)),
            };
            return bytes;
        }

        private byte[] int16ToBytes(int val) {
            byte[] bytes = {
                    (byte) (0xff & (val >> 8)),
                    (byte) (0xff & val)
            };
            return bytes;
        }

        public void writeDataLe(OutputStream os, float[] frame) throws IOException {

            // Sized by block align: with two channels the eight bytes below fill it exactly, and
            // with more channels the extra slots stay zero.
            byte[] b = new byte[h10_blockalign2];

            // The raw bit pattern of each float is stored unchanged, NaN payloads included; frame
            // must hold at least two values.
            int leftI = Float.floatToRawIntBits(frame[0]);
            int rightI = Float.floatToRawIntBits(frame[1]);


            int ptr = 0;

            // convert each channel to four little-endian bytes

            b[ptr++] = (byte) (0xff & (leftI));
            b[ptr++] = (byte) (0xff & (leftI >> 8));
            b[ptr++] = (byte) (0xff & (leftI >> 16));
            b[ptr++] = (byte) (0xff & (leftI >> 24));

            b[ptr++] = (byte) (0xff & (rightI));
            b[ptr++] = (byte) (0xff & (rightI >> 8));
            b[ptr++] = (byte) (0xff & (rightI >> 16));
            b[ptr++] = (byte) (0xff & (rightI >> 24));

            os.write(b);

        }


    }
}
