package dsp.graph.components;

import static dsp.graph.components.Bench.*;
import static dsp.graph.components.SignalComponentsTest.set;
import static org.junit.jupiter.api.Assertions.*;

import dsp.audio.AudioManager;
import dsp.audio.AudioSystem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Plays and records through the stand-in sound card of stubs/. */
class AudioComponentsTest {

    static final AudioFormat PCM = new AudioFormat(44100, 16, 2, true, false);

    @TempDir
    Path dir;

    @BeforeEach
    void useTheStandInSoundCard() {
        System.setProperty("javax.sound.sampled.SourceDataLine", "#" + stubs.audio.VirtualSoundCard.NAME);
        System.setProperty("javax.sound.sampled.TargetDataLine", "#" + stubs.audio.VirtualSoundCard.NAME);
    }

    @AfterEach
    void forgetTheFiles() {
        System.clearProperty(stubs.audio.VirtualSoundCard.OUTPUT_FILE_PROPERTY);
        System.clearProperty(stubs.audio.VirtualSoundCard.INPUT_FILE_PROPERTY);
    }

    static short[] samples(File wav) throws Exception {
        byte[] bytes = javax.sound.sampled.AudioSystem.getAudioInputStream(wav).readAllBytes();
        short[] s = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }

    @Test
    void sinePlayedThroughAudioSinkReachesTheSoundCardClipped() throws Exception {
        File played = dir.resolve("played.wav").toFile();
        System.setProperty(stubs.audio.VirtualSoundCard.OUTPUT_FILE_PROPERTY, played.getPath());
        LFO lfo = new LFO("lfo");
        ConstantSignal loud = new ConstantSignal("loud");
        set(loud, "Value", 0.75f);
        set(loud, "Multi", 2f);
        AudioSink sink = new AudioSink("sink");
        connect(lfo, LFO.OUTPUT_SIGNAL, sink, "CH0");
        connect(loud, "Out", sink, "CH1");
        init(lfo, loud, sink);
        assertNull(AudioManager.getInstance().getActiveAudioSystem().getOutput()); // not started yet
        float[] sine = new float[441];
        for (int i = 0; i < sine.length; i++) {
            run(1, lfo, loud, sink);
            sine[i] = out(lfo, LFO.OUTPUT_SIGNAL);
        }
        sink.end(CTX);
        assertNull(AudioManager.getInstance().getActiveAudioSystem().getOutput());

        short[] s = samples(played);
        assertEquals(2 * 441, s.length);
        for (int i = 0; i < sine.length; i++) {
            assertEquals(Math.max(-0.9999f, Math.min(sine[i], 0.9999f)) * 32767, s[2 * i], 1f);
            assertEquals(Math.round(0.9999f * 32767), s[2 * i + 1]); // 1.5 clipped to 0.9999
        }
    }

    @Test
    void audioSinkWithoutAWorkingSoundCardFails() {
        AudioSink sink = new AudioSink("sink"); // the stand-in has no file to play into
        init(sink);
        RuntimeException e = assertThrows(RuntimeException.class, sink::execute);
        assertTrue(e.getMessage().startsWith("Audio system not initialised"));
        sink.end(CTX);
    }

    @Test
    void wavGivenToTheSoundCardComesOutOfAudioSource() throws Exception {
        File recorded = dir.resolve("recorded.wav").toFile();
        byte[] frames = new byte[3 * 4];
        ByteBuffer.wrap(frames).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(new short[] {16384, -8192, -32768, 0, 1, 2});
        javax.sound.sampled.AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(frames), PCM, 3),
                AudioFileFormat.Type.WAVE, recorded);
        System.setProperty(stubs.audio.VirtualSoundCard.INPUT_FILE_PROPERTY, recorded.getPath());
        AudioSource source = new AudioSource("source");
        AudioSystem audio = AudioManager.getInstance().getActiveAudioSystem();
        init(source);
        assertNull(audio.getInput());
        run(1, source);
        assertEquals(0.5f, out(source, "CH0"));
        assertEquals(-0.25f, out(source, "CH1"));
        run(1, source);
        assertEquals(-1f, out(source, "CH0"));
        run(2, source);
        assertEquals(0f, out(source, "CH1")); // silence after the recording
        source.end(CTX);
        assertNull(audio.getInput());
    }
}
