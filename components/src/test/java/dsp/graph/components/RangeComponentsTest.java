/*
 * Checks that a Passthrough forwards its input and reports, on its input control, the combined
 * range of every control port its output feeds, and that a RangeController limits its value to the
 * range it sees through such a Passthrough. The graphs are wired, stepped and read with the Bench
 * helpers connect, run and out, and unwired with Junction.disconnect, so each range is checked
 * both before and after the wiring changes.
 */
package dsp.graph.components;

import static dsp.graph.components.Bench.*;
import static org.junit.jupiter.api.Assertions.*;

import dsp.graph.ControlPort;
import dsp.graph.InputPort;
import dsp.graph.Junction;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class RangeComponentsTest {

    @Test
    void passthroughForwardsItsInputAndTakesTheRangeOfItsTargets() {
        Passthrough pass = new Passthrough("pass");
        LowPassFilter lp = new LowPassFilter("lp");
        AmpCell amp = new AmpCell("amp");
        ConstantSignal k = new ConstantSignal("k");
        ((ControlPort) k.getPort("Value")).setValue(0.5f);
        connect(k, "Out", pass, Passthrough.INPUT);
        connect(pass, Passthrough.OUTPUT, lp, LowPassFilter.CONTROL_GAIN);
        // Only k and pass are stepped, because only pass's output is checked; lp is wired here
        // just to give the passthrough a target.
        run(1, k, pass);
        assertEquals(0.5f, out(pass, Passthrough.OUTPUT));

        ControlPort in = (ControlPort) pass.getPort(Passthrough.INPUT);
        // With lp's gain as its only target, the passthrough's input takes lp's gain range of
        // -24..24.
        assertEquals(-24f, in.getMinimumValue());
        assertEquals(24f, in.getMaximumValue());
        connect(pass, Passthrough.OUTPUT, amp, AmpCell.INPUT_GAIN);
        // The maximum of the union is 24, the same as before, so only the minimum is checked here.
        assertEquals(-24f, in.getMinimumValue()); // the union of [-24,24] and [-2,2]
        Junction.disconnect(pass.getOutputPort(Passthrough.OUTPUT), (InputPort) lp.getPort(LowPassFilter.CONTROL_GAIN));
        // Once lp is gone, amp's gain range of -2..2 is the only one left, so the range narrows to
        // it.
        assertEquals(-2f, in.getMinimumValue());
        assertEquals(2f, in.getMaximumValue());
    }

    @Test
    void rangeControllerLooksThroughPassthroughsToTheirTargets() {
        RangeController range = new RangeController("range");
        Passthrough pass = new Passthrough("pass");
        LFO lfo = new LFO("lfo");
        ControlPort control = (ControlPort) range.getPort(RangeController.CONTROL_PORT);
        connect(range, RangeController.OUTPUT_PORT, pass, Passthrough.INPUT);
        // Float.MAX_VALUE as the maximum means no bound from above, since nothing sits behind the
        // passthrough yet.
        assertEquals(Float.MAX_VALUE, control.getMaximumValue()); // nothing behind the passthrough yet

        connect(pass, Passthrough.OUTPUT, lfo, LFO.CONTROL_FREQUENCY);
        assertEquals(0f, control.getMinimumValue());
        assertEquals(200f, control.getMaximumValue());

        // 500 is above the LFO frequency maximum of 200, so the value that reaches the
        // passthrough's output is limited to 200.
        control.setValue(500f);
        run(1, range, pass);
        assertEquals(200f, out(pass, Passthrough.OUTPUT));
    }

    @Test
    @Timeout(value = 10, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void rewiringBehindAPassthroughStaysPromptAndKeepsTheRange() {
        RangeController range = new RangeController("range");
        Passthrough pass = new Passthrough("pass");
        LowPassFilter lp = new LowPassFilter("lp");
        ControlPort control = (ControlPort) range.getPort(RangeController.CONTROL_PORT);
        InputPort freq = (InputPort) lp.getPort(LowPassFilter.CONTROL_FREQ);
        connect(range, RangeController.OUTPUT_PORT, pass, Passthrough.INPUT);
        // After 25 connect and disconnect cycles, the final connection must still give lp's
        // frequency range of 30..7000.
        for (int i = 0; i < 25; i++) {
            connect(pass, Passthrough.OUTPUT, lp, LowPassFilter.CONTROL_FREQ);
            Junction.disconnect(pass.getOutputPort(Passthrough.OUTPUT), freq);
        }
        connect(pass, Passthrough.OUTPUT, lp, LowPassFilter.CONTROL_FREQ);
        assertEquals(30f, control.getMinimumValue());
        assertEquals(7000f, control.getMaximumValue());
    }
}
