/*
 * Checks scripted logic and arithmetic components against fixed inputs through Rig. Gates are
 * driven by every 0/1 input pair, and the arithmetic components share one source and step
 * together. The delay, hold and soft-change components are traced sample by sample. Components
 * sharing a source see the same values in a step because the source is listed first in each run.
 */
package dsp.graph.components.scripted;

import static dsp.graph.components.scripted.Rig.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LogicAndArithmeticTest {

    /**
     * Rows in truth-table order 00, 01, 10, 11, read as InA and InB.
     */
    static final float[][] PAIRS = {row(0, 0), row(0, 1), row(1, 0), row(1, 1)};

    static float[] gate(dsp.graph.Component gate) {
        Source s = new Source(2, PAIRS);
        feed(s, gate, "InA", "InB");
        return outputs(s, gate, "out");
    }

    @Test
    void logicGatesFollowTheirTruthTables() {
        assertArrayEquals(new float[] {0, 0, 0, 1}, gate(new AndScriptedComponent("and")));
        assertArrayEquals(new float[] {0, 1, 1, 1}, gate(new OrScriptedComponent("or")));
        assertArrayEquals(new float[] {0, 1, 1, 0}, gate(new XorScriptedComponent("xor")));
        // Not turns 0 and 0.5 into 1, but 0.9 into 0.
        Source s = new Source(1, row(0), row(0.5f), row(0.9f));
        NotScriptedComponent not = new NotScriptedComponent("not");
        feed(s, not, "In");
        assertArrayEquals(new float[] {1, 1, 0}, outputs(s, not, "out"));
    }

    @Test
    void arithmeticComponentsComputeTheirFormula() {
        // The first step feeds -3 and 2, the second 1 and 0; abs, inv and sin read only the first
        // input.
        Source s = new Source(2, row(-3, 2), row(1, 0));
        AbsScriptedComponent abs = new AbsScriptedComponent("abs");
        InverterScriptedComponent inv = new InverterScriptedComponent("inv");
        SubtractorScriptedComponent sub = new SubtractorScriptedComponent("sub");
        DividerScriptedComponent div = new DividerScriptedComponent("div");
        TestComponentScriptedComponent sin = new TestComponentScriptedComponent("sin");
        feed(s, abs, "In");
        feed(s, inv, "in");
        feed(s, sub, "a", "b");
        feed(s, div, "A", "B");
        feed(s, sin, "In");
        init(s, abs, inv, sub, div, sin);
        run(1, s, abs, inv, sub, div, sin);
        assertEquals(3f, out(abs, "out"));
        assertEquals(3f, out(inv, "out"));
        // a - b = -3 - 2, and on the next line A / B = -3 / 2.
        assertEquals(-5f, out(sub, "Out"));
        assertEquals(-1.5f, out(div, "Out"));
        assertEquals((float) Math.sin(-3), out(sin, "Out"));
        // Only the source and div step here, so B becomes 0.
        run(1, s, div);
        assertEquals(10000f, out(div, "Out"), 1e-2); // B near 0 divides by 0.0001
    }

    @Test
    void axPlusNScalesByItsType() {
        Source s = new Source(1, row(1));
        aXplusNScriptedComponent axn = new aXplusNScriptedComponent("axn");
        feed(s, axn, "X");
        set(axn, "a", 0.5f);
        set(axn, "n", 0.25f);
        set(axn, "Type", 0f);
        // Type 0 gives 0.5 × 1 + 0.25 = 0.75.
        assertEquals(0.75f, outputs(s, axn, "Out")[0]);
        set(axn, "Type", 2f);
        // Type 2 gives the same value times 44100, the rig's sample rate.
        assertEquals(0.75f * 44100, outputs(s, axn, "Out")[0]);
    }

    @Test
    void mixerSwitchAndPassThroughs() {
        Source s = new Source(4, row(1, 2, 3, 4));
        MixerScriptedComponent mix = new MixerScriptedComponent("mix");
        // The inputs are 1, 2, 3 and 4. With Vol2 at 0.5 the sum is 1 + 1 + 3 + 4, so the other
        // volumes default to 1.
        feed(s, mix, "In1", "In2", "In3", "In4");
        set(mix, "Vol2", 0.5f);
        SwitchScriptedComponent sw = new SwitchScriptedComponent("sw");
        feed(s, sw, "In");
        VstiOutputScriptedComponent vsti = new VstiOutputScriptedComponent("vsti");
        // InL, InR and InAct take 1, 2 and 3, and these reappear on Right and Activity.
        feed(s, vsti, "InL", "InR", "InAct");
        NullSourceScriptedComponent zero = new NullSourceScriptedComponent("zero");
        // sink is fed and executed but has no output to check.
        NullSinkScriptedComponent sink = new NullSinkScriptedComponent("sink");
        feed(s, sink, "In");
        init(s, mix, sw, vsti, zero, sink);
        run(1, s, mix, sw, vsti, zero, sink);
        assertEquals(1 + 1 + 3 + 4, out(mix, "Out"));
        assertEquals(1f, out(sw, "Out")); // on by default
        assertEquals(2f, out(vsti, "Right"));
        assertEquals(3f, out(vsti, "Activity"));
        assertEquals(0f, out(zero, "Out"));
        set(sw, "OnOff", 0f);
        run(1, s, sw);
        assertEquals(0f, out(sw, "Out"));
    }

    @Test
    void delaysHoldsAndSoftChanges() {
        // Each row is (in, trigger), fed as the two inputs in that order.
        Source s = new Source(2, row(1, 0), row(2, 1), row(3, 0), row(4, 1));
        SingleDelayScriptedComponent delay = new SingleDelayScriptedComponent("delay");
        SampleAndHoldScriptedComponent hold = new SampleAndHoldScriptedComponent("hold");
        feed(s, delay, "in");
        feed(s, hold, "In", "Trigger");
        init(s, delay, hold);
        float[] d = new float[4], h = new float[4];
        for (int i = 0; i < 4; i++) {
            run(1, s, delay, hold);
            d[i] = out(delay, "out");
            h[i] = out(hold, "Out");
        }
        // The delay outputs the previous input, starting from 0.
        assertArrayEquals(new float[] {0, 1, 2, 3}, d);
        // Hold takes In on the second and fourth rows, where Trigger is 1, keeps 2 across the
        // third row and starts at 0.
        assertArrayEquals(new float[] {0, 2, 2, 4}, h);

        float[][] step = new float[600][];
        java.util.Arrays.fill(step, row(1));
        step[0] = row(0);
        Source st = new Source(1, step);
        SoftChangeScriptedComponent soft = new SoftChangeScriptedComponent("soft");
        feed(st, soft, "In");
        float[] y = outputs(st, soft, "Out");
        assertEquals(0f, y[0]);
        assertEquals(1f / 502, y[1], 1e-6); // Soft 0.5 spreads the change over 502 steps
        // The 600 rows exceed the 502-step spread, so the output has settled on 1.
        assertEquals(1f, y[599], 1e-6);
        step[0] = row(0);
        // outputs re-initialises the source and soft, so this run starts again from 0 and steps up
        // to 300.
        java.util.Arrays.fill(step, 1, step.length, row(300));
        y = outputs(st, soft, "Out");
        assertEquals(300f, y[599]); // the ramp stops at In
    }
}
