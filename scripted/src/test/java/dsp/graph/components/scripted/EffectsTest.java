/*
 * Runs the scripted effect components through Rig at 44100 Hz with made-up signals and checks
 * their outputs. It covers band-pass selectivity and stability, FIR taps, multitap echo timing,
 * chorus delay, noise range, and the power-on mute's silence and fade. Most checks use
 * Rig.outputs, which records one output value per input row.
 */
package dsp.graph.components.scripted;

import static dsp.graph.components.scripted.Rig.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EffectsTest {

    /**
     * One-input rows of a unit sine at hz, sampled at 44100 Hz.
     */
    static float[][] sine(float hz, int n) {
        float[][] rows = new float[n][];
        for (int i = 0; i < n; i++) {
            rows[i] = row((float) Math.sin(2 * Math.PI * hz * i / 44100));
        }
        return rows;
    }

    /**
     * Two-input rows that are 1 on both inputs at sample at and 0 everywhere else.
     */
    static float[][] impulseAt(int at, int n) {
        float[][] rows = new float[n][];
        for (int i = 0; i < n; i++) {
            rows[i] = row(i == at ? 1f : 0f, i == at ? 1f : 0f);
        }
        return rows;
    }

    /**
     * Searches only the second half, so the start of a run does not count toward the peak.
     */
    static float peakOfSecondHalf(float[] y) {
        float peak = 0;
        for (int i = y.length / 2; i < y.length; i++) {
            peak = Math.max(peak, Math.abs(y[i]));
        }
        return peak;
    }

    @Test
    void bandPassKeepsItsBandAndCutsFarFrequencies() {
        float[] centre = new float[0], far = new float[0];
        for (float hz : new float[] {2000, 100}) {
            // 8820 samples are 0.2 s, and each frequency gets a new component so no state carries
            // over between them.
            Source s = new Source(1, sine(hz, 8820));
            BandPassScriptedComponent bp = new BandPassScriptedComponent("bp");
            feed(s, bp, "In");
            float[] y = outputs(s, bp, "Out");
            if (hz == 2000) {
                centre = y;
            } else {
                far = y;
            }
        }
        assertTrue(peakOfSecondHalf(centre) > 0.5f, "2000 Hz passes: " + peakOfSecondHalf(centre));
        // The 100 Hz peak must stay under a fifth of the 2000 Hz peak.
        assertTrue(peakOfSecondHalf(far) < 0.2f * peakOfSecondHalf(centre), "100 Hz is cut: " + peakOfSecondHalf(far));

        Source high = new Source(1, sine(15000, 8820));
        BandPassScriptedComponent wide = new BandPassScriptedComponent("wide");
        set(wide, "Q", 0.5f);
        set(wide, "Freq", 15000);
        // 15000 Hz lies above 44100 / 4 = 11025, and with Q 0.5 a unit sine must not grow past 2.
        feed(high, wide, "In");
        float peak = peakOfSecondHalf(outputs(high, wide, "Out"));
        assertTrue(peak < 2f, "Q 0.5 above a quarter of the rate stays stable: " + peak);
    }

    @Test
    void firFilterSumsItsCoefficientsFromItsAttributes() {
        Source s = new Source(1, row(1));
        FIRFilterScriptedComponent fir = new FIRFilterScriptedComponent("fir");
        fir.setAttribute("num-coefs", "3");
        fir.setAttribute("coefs", "0.5, 0.25,0.125");
        feed(s, fir, "In");
        init(s, fir);
        // After one sample only the first coefficient has seen the constant 1; after four samples
        // the output is 0.5 + 0.25 + 0.125 = 0.875.
        run(1, s, fir);
        assertEquals(0.5f, out(fir, "Out"));
        run(3, s, fir);
        assertEquals(0.875f, out(fir, "Out")); // a constant 1 weighs every coefficient

        Source impulse = new Source(1, row(1), row(0));
        feed(impulse, fir, "In");
        // Re-initialising fir must clear its history, since the first output is 0.5 again.
        init(impulse, fir);
        for (float expected : new float[] {0.5f, 0.25f, 0.125f, 0f}) {
            run(1, impulse, fir);
            assertEquals(expected, out(fir, "Out")); // an impulse gives the coefficients in order
        }
    }

    @Test
    void multitapEchoesAtItsTaps() {
        // 4411 samples, so that index 4410, which is 0.1 s at 44100 Hz, exists.
        Source s = new Source(2, impulseAt(0, 4411));
        MultitapScriptedComponent taps = new MultitapScriptedComponent("taps");
        feed(s, taps, "inl", "inr");
        float[] y = outputs(s, taps, "outl");
        assertEquals(0.6f, y[0], 1e-6); // dry
        // No echo arrives before the first tap.
        assertEquals(0f, y[4409]);
        assertEquals(0.1f * 0.4f, y[4410], 1e-6); // Tap1 0.1 s, Feed1 0.1, Wet 0.4
    }

    @Test
    void chorusDelaysItsInputByItsRate() {
        for (float depth : new float[] {1.3f, 0f}) {
            // The impulse sits at sample 1, and both depths must put it at exactly sample 351.
            Source s = new Source(2, impulseAt(1, 400));
            ChorusScriptedComponent chorus = new ChorusScriptedComponent("chorus");
            set(chorus, "Depth", depth);
            feed(s, chorus, "L-In", "R-In");
            float[] y = outputs(s, chorus, "L-Out");
            assertEquals(0f, y[1]); // fully wet: the dry impulse does not pass
            assertEquals(1f, y[351], 1e-6, "Depth " + depth); // 350 samples later
        }
    }

    @Test
    void noiseStaysWithinItsAmplitude() {
        NoiseScriptedComponent noise = new NoiseScriptedComponent("noise");
        set(noise, "Amp", 0.5f);
        init(noise);
        float min = 1, max = -1;
        for (int i = 0; i < 1000; i++) {
            run(1, noise);
            min = Math.min(min, out(noise, "out"));
            max = Math.max(max, out(noise, "out"));
        }
        // Over 1000 samples the output must stay inside ±0.5 and pass ±0.4 on both sides.
        assertTrue(min >= -0.5f && min < -0.4f && max <= 0.5f && max > 0.4f, min + ".." + max);
    }

    @Test
    void powerOnMuteIsSilentForItsTimeThenFadesIn() {
        float[][] ones = new float[9000][];
        // Every row is the same array; Source only reads rows, so sharing it changes nothing.
        java.util.Arrays.fill(ones, row(1, 1));
        Source s = new Source(2, ones);
        PowerOnMuteScriptedComponent mute = new PowerOnMuteScriptedComponent("mute");
        feed(s, mute, "L-In", "R-In");
        float[] y = outputs(s, mute, "L-Out");
        assertEquals(0f, y[4400]); // Time 100 ms
        assertTrue(y[4420] > 0f && y[4420] < 1f, "fading: " + y[4420]);
        // 4410 silent samples, then 2205 of the 4410 fade samples, which is 50 of 100 ms.
        assertEquals(0.5f, y[4410 + 2205], 0.01f); // halfway through Fade 100 ms
        assertEquals(1f, y[8999]);
    }
}
