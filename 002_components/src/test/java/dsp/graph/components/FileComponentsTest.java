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
        for (int i = 0; i < 99; i++) {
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
        } finally {
            System.setIn(stdin);
        }
    }
}
