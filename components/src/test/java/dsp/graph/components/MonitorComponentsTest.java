package dsp.graph.components;

import static dsp.graph.components.Bench.*;
import static dsp.graph.components.SignalComponentsTest.set;
import static org.junit.jupiter.api.Assertions.*;

import dsp.DspContext;
import dsp.Note;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MonitorComponentsTest {

    @Test
    void adsrAmpShapesItsOutputAndGoesInactiveAfterRelease() {
        AdsrAmp adsr = new AdsrAmp("adsr");
        init(adsr);
        run(10, adsr);
        assertEquals(0f, out(adsr, AdsrAmp.ACTIVITY));
        set(adsr, AdsrAmp.CONTROL_TRIGGER, 1f);
        run(4410, adsr); // attack 0.1 s
        assertEquals(1f, out(adsr, AdsrAmp.OUTPUT_SIGNAL), 1e-3);
        run(30870, adsr); // decay 0.7 s
        assertEquals(0.8f, out(adsr, AdsrAmp.OUTPUT_SIGNAL), 1e-3);
        set(adsr, AdsrAmp.CONTROL_TRIGGER, 0f);
        run(11025, adsr); // half the 0.5 s release
        assertEquals(0.4f, out(adsr, AdsrAmp.OUTPUT_SIGNAL), 1e-3);
        assertEquals(1f, out(adsr, AdsrAmp.ACTIVITY));
        run(11026, adsr);
        assertEquals(0f, out(adsr, AdsrAmp.OUTPUT_SIGNAL));
        assertEquals(0f, out(adsr, AdsrAmp.ACTIVITY));
    }

    @Test
    void monophonicKeyboardSoundsTheKeyThroughAnEnvelopeAtTheContextRate() {
        MonophonicKeyboard keys = new MonophonicKeyboard("keys");
        keys.init(new DspContext(22050, 2));
        keys.keyPressed(1, Note.A, 1f); // octave 1 above the Octave control's 3
        assertEquals(440f, out(keys, MonophonicKeyboard.FREQ_OUTPUT_SIGNAL), 1e-3);
        run(2205, keys); // attack 0.1 s at 22050 Hz
        assertEquals(1f, out(keys, MonophonicKeyboard.AMP_OUTPUT_SIGNAL), 1e-3);
        run(20000, keys);
        assertEquals(0.8f, out(keys, MonophonicKeyboard.AMP_OUTPUT_SIGNAL), 1e-3);
        keys.keyReleased(1, Note.A);
        run(11025, keys); // release 0.5 s
        assertEquals(0f, out(keys, MonophonicKeyboard.AMP_OUTPUT_SIGNAL), 1e-3);
    }

    @Test
    void vuReportsEachIntervalsPeakAndZeroAtTheEnd() {
        float[] l = new float[8000], r = new float[8000];
        l[10] = 0.8f;
        r[20] = -0.3f;
        Samples left = new Samples(l), right = new Samples(r);
        VU vu = new VU("vu");
        connect(left, "Out", vu, "InL");
        connect(right, "Out", vu, "InR");
        List<double[]> updates = new ArrayList<>();
        vu.setUpdater((a, b) -> updates.add(new double[] {a, b}));
        init(left, right, vu);
        run(7351, left, right, vu); // 44100 / 6 samples, plus one
        assertEquals(0.8f, vu.getInputValue("vuInLeft"));
        assertEquals(0.3f, vu.getInputValue("vuInRight"));
        run(7351, left, right, vu);
        assertEquals(0f, vu.getInputValue("vuInLeft")); // the next interval is silent
        vu.end(CTX);
        assertArrayEquals(new double[] {0.8f, 0.3f}, updates.get(0), 1e-9);
        assertArrayEquals(new double[] {0, 0}, updates.get(2));
    }

    @Test
    void scopeFillsZoomedBuffersOfItsTimeAndResizesOnChange() {
        ConstantSignal k = new ConstantSignal("k");
        set(k, "Value", 0.25f);
        SignalScope scope = new SignalScope("scope");
        connect(k, "Out", scope, "In1");
        set(scope, "Zoom 1", 2f);
        set(scope, "Time", 10f);
        List<float[]> full = new ArrayList<>();
        scope.setChannelListener(1, (channel, samples) -> full.add(samples));
        init(k, scope);
        run(441, k, scope); // 10 ms
        assertEquals(1, full.size());
        assertEquals(441, full.get(0).length);
        assertEquals(0.5f, full.get(0)[440]);

        set(scope, "Time", 20f);
        run(881, k, scope);
        assertEquals(1, full.size());
        run(1, k, scope);
        assertEquals(882, full.get(1).length);
    }

    @Test
    void spectrumAnalyserHandsPowerOfTwoBuffersAndSignalsItsEnd() {
        Samples in = new Samples(0.5f, 0.25f);
        SpectrumAnalyser sa = new SpectrumAnalyser("sa");
        connect(in, "Out", sa, SpectrumAnalyser.INPUT_SIGNAL_2);
        List<float[]> full = new ArrayList<>();
        sa.setChannelListener(2, (channel, samples) -> full.add(samples));
        boolean[] ended = {false};
        sa.setEndListener(() -> ended[0] = true);
        init(in, sa);
        assertEquals(4096, sa.getBufferSize());
        run(4096, in, sa);
        assertEquals(1, full.size());
        assertEquals(0.25f, full.get(0)[1]);
        sa.end(CTX);
        assertTrue(ended[0]);
    }
}
