/*
 * Pins the envelope code to hand-worked numbers. LADSR.adsr is a pure function of sample counts
 * since key-on and key-off. Adsr is stepped one process() call per sample through key changes and
 * a reset. The test also fixes FFT's log2 rounding and the numbering of its window values.
 */
package dsp.math;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EnvelopeTest {

    /** LADSR at 100 Hz with attack 0.1 s, decay 0.2 s, sustain 0.3 s at 0.5, release 0.4 s. */
    static float at(int tOn, int tOff) {
        // At 100 Hz the stages last 10, 20, 30 and 40 samples. tOff counts samples since key-off,
        // and a tOff past tOn stands for a key still held.
        return LADSR.adsr(tOn, tOff, 0.1f, 0.2f, 0.3f, 0.5f, 0.4f, 100);
    }

    @Test
    void ladsrHeldReleasedAndFinished() {
        // held: tOff = tOn + 1
        assertEquals(0.5f, at(5, 6), 1e-6);    // half way up the attack
        assertEquals(0.75f, at(20, 21), 1e-6); // half way down the decay
        assertEquals(0.5f, at(45, 46), 1e-6);  // sustained
        // Sustain ends at sample 60, so sample 80 is 20 of the 40 release samples down from 0.5.
        assertEquals(0.25f, at(80, 81), 1e-6); // sustain time over: releasing
        assertEquals(0f, at(200, 201));
        // released at the sustain level (key off 45 samples in), 20 samples ago
        assertEquals(0.25f, at(65, 20), 1e-6);
        // released during the attack at 0.5
        assertEquals(0.375f, at(15, 10), 1e-6);
        // Key-off came 45 samples in and 41 samples have passed since, more than the 40-sample
        // release.
        assertEquals(0f, at(86, 41));
    }

    @Test
    void adsrFollowsKeyChangesAndResets() {
        Adsr adsr = new Adsr();
        adsr.setSampleRate(100);
        adsr.setAttack(0.1);
        adsr.setDecay(0.1);
        adsr.setSustainLevel(0.5);
        adsr.setRelease(0.5);
        assertEquals(0.0, adsr.process());
        adsr.keyStateChange(false); // releasing a silent envelope does nothing
        assertEquals(0.0, adsr.process());

        adsr.keyStateChange(true);
        for (int i = 0; i < 5; i++) {
            adsr.process();
        }
        assertEquals(0.6, adsr.process(), 1e-9); // 6 of 10 attack samples
        // These 30 calls finish the last 4 attack samples and all 10 decay samples, leaving the
        // envelope at the sustain level.
        for (int i = 0; i < 30; i++) {
            adsr.process();
        }
        assertEquals(0.5, adsr.process(), 1e-9); // sustained
        adsr.keyStateChange(false);
        assertEquals(0.49, adsr.process(), 1e-9); // 50 release samples from 0.5
        for (int i = 0; i < 49; i++) {
            adsr.process();
        }
        assertEquals(0.0, adsr.process(), 1e-9);

        adsr.keyStateChange(true);
        adsr.process();
        adsr.reset();
        assertEquals(0.0, adsr.process());
    }

    @Test
    void log2RoundsDown() {
        // 4410 lies between 4096 and 8192, so it rounds down to 12.
        assertEquals(12, FFT.log2Rounded(4410));
        assertEquals(12, FFT.log2Rounded(4096));
        assertEquals(0, FFT.log2Rounded(1));
        assertEquals(1, FFT.FftWindow.hanning.intValue());
        assertEquals(3, FFT.FftWindow.maxValue());
    }
}
