/*
 * Checks that an audio Resource resolves to the absolute path of its file. Decoding must keep the
 * file's channel count, sample rate and interleaved samples scaled to floats. A resource with no
 * existing file must be refused with FileNotFoundException and keep a null runtime version.
 */
package dsp.res;

import static org.junit.jupiter.api.Assertions.*;

import dsp.DspContext;
import dsp.runtime.buffer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceTest {

    @TempDir
    Path dir;

    @Test
    void transformedResourceDecodesWithItsChannelsRateAndLength() throws Exception {
        File wav = dir.resolve("tone.wav").toFile();
        // Five stereo frames of 16-bit samples take 5 × 2 × 2 = 20 bytes.
        byte[] frames = new byte[5 * 4];
        // Little-endian, to match the format below, whose last argument says not big-endian.
        ByteBuffer.wrap(frames).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(new short[] {16384, -16384, 8192, 0, 0, 0, 0, 0, 0, 0});
        AudioFormat pcm = new AudioFormat(22050, 16, 2, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(frames), pcm, 5), AudioFileFormat.Type.WAVE, wav);

        Resource r = new Resource(Resource.ResourceType.Audio, "sound", wav.getPath());
        ResourceContext context = new DspContext(44100, 2).getResourceContext();
        buffer b = ResourceManager.getResourceAudio(context, r);
        assertEquals(wav.getAbsolutePath(), r.getRuntimeVersion());
        assertEquals(2, b.channels);
        // The context runs at 44100, yet the buffer keeps the file's 22050, and len counts all 10
        // interleaved samples.
        assertEquals(22050, b.sampleRate);
        assertEquals(10, b.len);
        // 16384 / 32768 = 0.5 and 8192 / 32768 = 0.25.
        assertEquals(0.5f, b.buffer[0], 1e-4);
        assertEquals(-0.5f, b.buffer[1], 1e-4);
        assertEquals(0.25f, b.buffer[2], 1e-4);
    }

    @Test
    void resourceWithoutAFileIsRefused() {
        Resource r = new Resource(Resource.ResourceType.Audio, "sound", dir.resolve("none.wav").toString());
        assertThrows(FileNotFoundException.class, () -> new ResourceContext().transform(r));
        assertNull(r.getRuntimeVersion());
        assertThrows(FileNotFoundException.class,
                () -> new ResourceContext().transform(new Resource(Resource.ResourceType.Audio, "sound", "")));
    }
}
