/*
 * Writes a mono WAV of 1000 samples at a constant half scale to a temporary directory, plays it
 * through Sample and through Sampler after one trigger edge, and counts the output samples near
 * 0.5 to measure how long playback lasts. One run is at the base pitch and one is an octave up,
 * where playback should take about half as long. A last test loads the file through Sample's
 * "sound" resource, seeks to the middle of it and checks the playback progress it reports.
 */
package dsp.graph.components;

import static dsp.graph.components.Bench.*;
import static dsp.graph.components.SignalComponentsTest.set;
import static org.junit.jupiter.api.Assertions.*;

import dsp.Note;
import dsp.graph.Component;
import dsp.res.Resource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SampleComponentsTest {

    @TempDir
    Path dir;

    /** A mono WAV of 1000 samples at half scale. */
    File wav() throws Exception {
        // The file is written into the per-test temporary directory, so each test gets a fresh
        // copy.
        File file = dir.resolve("half.wav").toFile();
        short[] s = new short[1000];
        // 16384 is half of the 32768 full scale of signed 16-bit samples, so every decoded sample
        // is 0.5.
        java.util.Arrays.fill(s, (short) 16384);
        byte[] bytes = new byte[2 * s.length];
        // The little-endian byte order matches the AudioFormat below, whose last argument is false
        // (not big-endian).
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(s);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), new AudioFormat(44100, 16, 1, true, false), s.length),
                AudioFileFormat.Type.WAVE, file);
        return file;
    }

    /** Plays after one rising edge of Trigger and counts the samples that sound on Left. */
    static int played(Component sampler, Samples trigger) {
        // The trigger is initialised before each count, so the second call to played on the same
        // sampler again starts with the rise from 0 to 1.
        trigger.init(CTX);
        int sounding = 0;
        // 1100 steps are more than the 1000 samples of the file, so the whole playback fits in the
        // loop with room to spare.
        for (int i = 0; i < 1100; i++) {
            run(1, trigger, sampler);
            float v = out(sampler, "Left");
            assertEquals(v, out(sampler, "Right")); // mono goes to both
            // A sample counts as sounding only when it is within 0.05 of 0.5, so silence before
            // and after playback is not counted.
            sounding += Math.abs(v - 0.5f) < 0.05f ? 1 : 0;
        }
        return sounding;
    }

    void playsItsFileAtTheTargetOverBaseRatio(Component sampler) throws Exception {
        Samples trigger = new Samples(0f, 1f);
        connect(trigger, "Out", sampler, "Trigger");
        // Sample and Sampler each have their own setFile, so the cast picks the right one.
        if (sampler instanceof Sample) {
            ((Sample) sampler).setFile(wav(), CTX);
        } else {
            ((Sampler) sampler).setFile(wav(), CTX);
        }
        int atBase = played(sampler, trigger);
        // The lower bound of 950 leaves room for a few samples lost around the trigger edge and
        // the end of the file.
        assertTrue(atBase > 950 && atBase < 1000, "plays the whole file: " + atBase);

        set(sampler, "Target", (float) Note.C.frequency(4)); // an octave up: twice as fast
        int octaveUp = played(sampler, trigger);
        // At twice the speed, the 1000 samples should sound for about 500 steps, so the bounds are
        // 450..502.
        assertTrue(octaveUp > 450 && octaveUp < 502, "plays half as long: " + octaveUp);
    }

    @Test
    void samplePlaysAWavFile() throws Exception {
        playsItsFileAtTheTargetOverBaseRatio(new Sample("sample"));
    }

    @Test
    void samplerPlaysAWavFile() throws Exception {
        playsItsFileAtTheTargetOverBaseRatio(new Sampler("sampler"));
    }

    @Test
    void sampleLoadsItsSoundResourceSeeksAndReportsProgress() throws Exception {
        Sample sample = new Sample("sample");
        Resource sound = sample.getResource("sound");
        sound.setDesignLocation(wav().getPath());
        sample.readResources();
        Samples trigger = new Samples(0f, 1f);
        connect(trigger, "Out", sample, "Trigger");
        init(trigger, sample);
        assertEquals(sound.getDesignLocation(), sample.getFile().getPath());
        // The progress is fetched before the run, so it can be read after the seek.
        dsp.util.Progress progress = sample.getPlaybackProgress(); // reported once asked for
        run(2, trigger, sample);
        sample.seekTo(50);
        run(1, trigger, sample);
        // One step after seeking to 50, the progress should be within 1 of 50 percent, and the
        // output is still the file's level of 0.5.
        assertEquals(50, progress.getPercent(), 1);
        assertEquals(0.5f, out(sample, "Left"), 0.05f);
    }
}
