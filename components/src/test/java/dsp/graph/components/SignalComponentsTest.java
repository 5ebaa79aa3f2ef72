/*
 * Steps small graphs of signal components one sample at a time and checks their outputs: a
 * constant feeding adders, gain, multiply, tanh and compressor shaping, the constants for gain,
 * frequency, note and rate, and the share of each period for which a metronome is high. Control
 * ports are set with the set helper, which SampleComponentsTest also imports, and outputs are read
 * with the Bench helpers.
 */
package dsp.graph.components;

import static dsp.graph.components.Bench.*;
import static org.junit.jupiter.api.Assertions.*;

import dsp.DspContext;
import dsp.graph.ControlPort;

import org.junit.jupiter.api.Test;

class SignalComponentsTest {

    /**
     * The cast throws ClassCastException when the named port is not a ControlPort, so this only
     * works on controls.
     */
    static void set(dsp.graph.Component c, String control, float value) {
        ((ControlPort) c.getPort(control)).setValue(value);
    }

    @Test
    void constantIntoAdderAddsNothingForAnUnconnectedB() {
        ConstantSignal k = new ConstantSignal("k");
        set(k, "Value", 0.25f);
        set(k, "Multi", 3f);
        Adder add = new Adder("add");
        connect(k, "Out", add, Adder.INPUT_ONE);
        run(1, k, add);
        // B is unconnected and counts as 0, so the sum is A's 0.75.
        assertEquals(0.75f, out(add, Adder.OUTPUT_SIGNAL));
        assertEquals("$a_b = $a + $b;", add.getComponentModel().getExec().getText()); // its script form

        Adder4 add4 = new Adder4("add4");
        connect(k, "Out", add4, Adder4.INPUT_ONE);
        // add4 gets 0.75 on its first input and 0.75 on its fourth, with the other two
        // unconnected, so its output is 1.5.
        connect(add, Adder.OUTPUT_SIGNAL, add4, Adder4.INPUT_FOUR);
        run(1, k, add, add4);
        assertEquals(1.5f, out(add4, Adder4.OUTPUT_SIGNAL));
    }

    @Test
    void ampMultiplierSigmoidAndCompressorShapeTheirInput() {
        ConstantSignal k = new ConstantSignal("k");
        set(k, "Value", 0.5f);
        AmpCell amp = new AmpCell("amp");
        Multiplier mul = new Multiplier("mul");
        Sigmoid sig = new Sigmoid("sig");
        LinearCompressor comp = new LinearCompressor("comp");
        connect(k, "Out", amp, AmpCell.INPUT_SIGNAL);
        connect(k, "Out", mul, Multiplier.INPUT_ONE);
        connect(k, "Out", sig, "In");
        connect(k, "Out", comp, "In");
        set(amp, AmpCell.INPUT_GAIN, 5f); // limited to the maximum of 2
        run(1, k, amp, mul, sig, comp);
        // 0.5 times the gain, which is limited to 2, gives 1.
        assertEquals(1f, out(amp, AmpCell.OUTPUT_SIGNAL));
        assertEquals(0.5f, out(mul, Multiplier.OUTPUT_SIGNAL)); // B unconnected: output equals A
        assertEquals((float) Math.tanh(0.5), out(sig, "Out"));
        // At 0.5 the compressor scales its input by 0.85/0.75; at -1, checked below, its output
        // equals its input.
        assertEquals(0.5f * 0.85f / 0.75f, out(comp, "Out"), 1e-6);

        set(k, "Value", -1f);
        run(1, k, comp);
        assertEquals(-1f, out(comp, "Out"), 1e-6);
    }

    @Test
    void constantsGiveGainFrequencyNoteAndRate() {
        ConstantGain gain = new ConstantGain("g");
        set(gain, "Value", -6f);
        ConstantFrequency f = new ConstantFrequency("f");
        set(f, "KHz", 2f);
        set(f, "Hz", 440f);
        ConstantNote n = new ConstantNote("n");
        set(n, "Note", dsp.Note.A.ordinal());
        set(n, "Octave", 4f);
        ConstantRate r = new ConstantRate("r");
        set(r, "Millis", 250f);
        // The rate constant is given its own 48000 Hz context, unlike the others, which are not
        // initialised here.
        r.init(new DspContext(48000, 2));
        run(1, gain, f, n, r);
        assertEquals(-6f, out(gain, "Out"));
        // The KHz and Hz controls add up: 2 kHz plus 440 Hz gives 2440 Hz.
        assertEquals(2440f, out(f, "Out"));
        // A in octave 4 is 440 Hz, as in Note.frequency.
        assertEquals(440f, out(n, "Out"), 1e-3);
        assertEquals(36000f, out(r, "Out"));
    }

    @Test
    void metronomePulsesForItsShareOfEachPeriod() {
        Metronome m = new Metronome("m");
        init(m);
        // 120 BPM in quarters at 44100 Hz: a period of 5512 samples, high for 20% of it.
        int high = 0, rises = 0;
        float previous = 0;
        // Two whole periods of 5512 samples give exactly two rising edges.
        for (int i = 0; i < 2 * 5512; i++) {
            m.execute();
            float v = out(m, Metronome.OUTPUT_SIGNAL);
            high += v == 1f ? 1 : 0;
            // A rise is counted only when the output goes from 0 to 1, so a pulse that stays high
            // for several samples counts once.
            rises += v == 1f && previous == 0f ? 1 : 0;
            previous = v;
        }
        // 1102 samples is 20% of 5512, rounded down, for each of the two periods.
        assertEquals(2 * 1102, high);
        assertEquals(2, rises);
    }
}
