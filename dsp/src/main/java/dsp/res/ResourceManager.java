/*
 * Decodes audio files into buffer objects through javax.sound.sampled, converting whatever the
 * file holds into float samples.
 */
package dsp.res;

import dsp.runtime.buffer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Loads resources for running.
 */
public final class ResourceManager {

    private ResourceManager() {
    }

    /** Decodes the audio file at the runtime version into interleaved floats at its own rate. */
    public static buffer getResourceAudio(String runtimeVersion) throws IOException, UnsupportedAudioFileException {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(runtimeVersion))) {
            AudioFormat source = in.getFormat();
            // The target is 32-bit little-endian float PCM at the file's rate and channel count,
            // four bytes per sample per channel; AudioSystem throws IllegalArgumentException when
            // it can't convert.
            AudioFormat floats = new AudioFormat(AudioFormat.Encoding.PCM_FLOAT, source.getSampleRate(), 32,
                    source.getChannels(), 4 * source.getChannels(), source.getSampleRate(), false);
            byte[] bytes = AudioSystem.getAudioInputStream(floats, in).readAllBytes();
            buffer b = new buffer();
            // Four bytes per float, so one second of 44100 Hz stereo gives 88200 floats, and len
            // equals that count.
            b.buffer = new float[bytes.length / 4];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(b.buffer);
            b.len = b.buffer.length;
            b.channels = source.getChannels();
            // The rate is truncated to an int.
            b.sampleRate = (int) source.getSampleRate();
            return b;
        }
    }

    /** Transforms the resource in the context, then decodes its runtime version. */
    public static buffer getResourceAudio(ResourceContext context, Resource resource) throws IOException, UnsupportedAudioFileException {
        // A missing file fails here with FileNotFoundException before any decoding starts.
        context.transform(resource);
        return getResourceAudio(resource.getRuntimeVersion());
    }
}
