package dsp.graph.components;

import static dsp.graph.components.Bench.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileComponentsTest {

    @TempDir
    Path dir;

    static float[] ramp(int n, float scale) {
        float[] r = new float[n];
        for (int i = 0; i < n; i++) {
            r[i] = scale * i / n;
        }
        return r;
    }

    /** Writes 100 stereo frames through FileSink: left rises from 0, right falls from 0. */
    File write(String name) throws IOException {
        File file = dir.resolve(name).toFile();
        Samples left = new Samples(ramp(100, 1f)), right = new Samples(ramp(100, -1f));
        FileSink sink = new FileSink("sink");
        sink.setFile(file);
        connect(left, "Out", sink, FileSink.LEFT);
        connect(right, "Out", sink, FileSink.RIGHT);
        init(left, right, sink);
        run(100, left, right, sink);
        sink.end(CTX);
        finishHeader(file);
        return file;
    }

    /**
     * FileSink streams: its header keeps a RIFF size of 0 and a guessed data size, which
     * javax.sound.sampled refuses. This fills both in, as a writer that finishes a stream does.
     */
    static void finishHeader(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(4);
            raf.writeInt(Integer.reverseBytes((int) raf.length() - 8));
            raf.seek(40);
            raf.writeInt(Integer.reverseBytes((int) raf.length() - 44));
        }
    }

    @Test
    void wavWrittenByFileSinkPlaysBackThroughFileSource() throws Exception {
        File file = write("out.wav");
        FileSource source = new FileSource("source");
        source.setAttribute("filepath", file.getPath());
        init(source);
        for (int i = 0; i < 100; i++) { // the last frame too
            run(1, source);
            assertEquals(i / 100f, out(source, FileSource.LEFT), 1e-7);
            assertEquals(-i / 100f, out(source, FileSource.RIGHT), 1e-7);
        }
        run(1, source);
        assertEquals(0f, out(source, FileSource.LEFT)); // past the end
    }

    @Test
    void stereoProgressAndSeekCountFrames() throws Exception {
        FileSource source = new FileSource("source");
        source.setFile(write("seek.wav"), 44100);
        run(99, source);
        int end = source.getPlaybackProgress().getPercent();
        assertTrue(end >= 98 && end <= 100, "progress at the end: " + end);

        source.seekTo(50);
        run(1, source);
        assertEquals(0.5f, out(source, FileSource.LEFT), 1e-7);
        assertEquals(50, source.getPlaybackProgress().getPercent());

        // Seven minutes of stereo: 60% of its 37 million samples is past the int range
        File longer = dir.resolve("long.wav").toFile();
        int frames = 18_500_000;
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[4 * frames]),
                new AudioFormat(44100, 16, 2, true, false), frames), AudioFileFormat.Type.WAVE, longer);
        source.setFile(longer, 44100);
        source.seekTo(60);
        run(1, source);
        assertEquals(60, source.getPlaybackProgress().getPercent());
    }

    @Test
    void fileSinkWritesLeftAndRightForAMonoContext() throws IOException {
        File file = dir.resolve("mono.wav").toFile();
        FileSink sink = new FileSink("sink");
        sink.setFile(file);
        sink.init(new dsp.DspContext(44100, 1));
        run(10, sink);
        sink.end(CTX);
        assertEquals(44 + 10 * 8, file.length());
    }

    @Test
    void fileSinkAndSourceAskOnTheConsoleWhenNoFileIsSet() {
        File file = dir.resolve("asked.wav").toFile();
        InputStream stdin = System.in;
        System.setIn(new ByteArrayInputStream((file.getPath() + "\n").getBytes(StandardCharsets.UTF_8)));
        try {
            FileSink sink = new FileSink("sink");
            sink.init(CTX);
            assertEquals(file, sink.getFile());
            sink.end(CTX);
            assertTrue(file.length() >= 44);

            System.setIn(new ByteArrayInputStream(new byte[0])); // end of input: no file
            FileSink none = new FileSink("none");
            none.init(CTX);
            assertNull(none.getFile());

            System.setIn(new ByteArrayInputStream("\n".getBytes(StandardCharsets.UTF_8))); // prompt cancelled
            FileSource source = new FileSource("source");
            init(source);
            run(1, source);
            assertEquals(0f, out(source, FileSource.LEFT));
            assertEquals(0f, out(source, FileSource.RIGHT));
            source.seekTo(50); // nothing loaded: nothing to seek

            System.setIn(new ByteArrayInputStream("\n".getBytes(StandardCharsets.UTF_8)));
            Sample sample = new Sample("sample");
            init(sample);
            sample.seekTo(50);
            run(1, sample);
            assertEquals(0f, out(sample, "Left"));
        } finally {
            System.setIn(stdin);
        }
    }
}
