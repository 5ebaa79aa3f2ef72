/*
 * Tests the component graph through a small Node component: connecting and disconnecting ports
 * with Junction, input fallbacks, control ranges and change listeners, the cify naming of script
 * variables, and note frequencies. Each test builds fresh components, so no state is shared
 * between tests.
 */
package dsp.graph;

import static org.junit.jupiter.api.Assertions.*;

import dsp.DspContext;
import dsp.Note;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class GraphTest {

    /** A component with one input, one control and one output, as the components define them. */
    static class Node extends Component {
        final InputPort in = defineInputPort("In");
        final ControlPort gain = defineControlPort("Gain");
        final OutputPort out = defineOutputPort("Out");

        Node(String name) {
            super("Node", name);
        }

        @Override
        public void init(DspContext ctx) {
        }

        @Override
        public void execute() {
            // The output is In times Gain, and an unconnected In reads as the 5 given here.
            setOutputValue("Out", getInputValue("In", 5f) * getInputValue("Gain"));
        }

        @Override
        protected void addScripts(ComponentModel m) {
            // The variable names come from cify, so the text is "$out = $in;".
            m.setExec(new Script("exec", "$" + cify("Out") + " = $" + cify("In") + ";"));
        }
    }

    @Test
    void connectingAndDisconnectingTellsBothPortsListeners() {
        Node a = new Node("a"), b = new Node("b"), c = new Node("c");
        List<String> told = new ArrayList<>();
        a.out.addPortConnectListener(p -> told.add("a." + p.getName()));
        b.in.addPortConnectListener(p -> told.add("b." + p.getName()));
        c.out.addPortConnectListener(p -> told.add("c." + p.getName()));

        Junction.connect(a.out, b.in);
        assertSame(a.out.getJunction(), b.in.getJunction());
        assertEquals(List.of(b.in), List.copyOf(a.out.getJunction().getDrains()));
        assertEquals(List.of("a.Out", "b.In"), told);

        told.clear();
        // Listeners hear a.Out and b.In as the old connection ends, then c.Out and b.In as the new
        // one forms.
        Junction.connect(c.out, b.in); // an input has one source: it leaves a first
        assertNull(a.out.getJunction());
        assertSame(c.out, b.in.getJunction().getSource());
        assertEquals(List.of("a.Out", "b.In", "c.Out", "b.In"), told);

        told.clear();
        Junction.disconnect(a.out, b.in); // not connected: nothing happens
        assertTrue(told.isEmpty());
        Junction.disconnect(c.out, b.in);
        assertNull(b.in.getJunction());
        assertNull(c.out.getJunction());
        assertEquals(List.of("c.Out", "b.In"), told);
    }

    @Test
    void inputValueFollowsConnectionAndControlsAlwaysGiveTheirValue() {
        Node a = new Node("a"), b = new Node("b");
        b.gain.setValue(2f);
        a.out.setValue(3f);
        b.execute();
        // Gain 2 times the fallback 5; a.out's 3 is not used because nothing is connected yet.
        assertEquals(10f, b.out.getValue()); // unconnected In falls back to 5
        assertEquals(7f, b.getInputValue("Nothing", 7f));

        Junction.connect(a.out, b.in);
        b.execute();
        // 3 from a.out times gain 2.
        assertEquals(6f, b.out.getValue());

        Junction.connect(a.out, b.gain); // a connected control gives its source's value
        a.out.setValue(4f);
        b.execute();
        // a.out's 4 now feeds both In and Gain, giving 4 × 4.
        assertEquals(16f, b.out.getValue());

        b.undefinePort(b.in);
        assertNull(b.getPort("In"));
        // Removing a port also removes it from its junction's drains.
        assertEquals(List.of(b.gain), List.copyOf(a.out.getJunction().getDrains()));
    }

    @Test
    void controlDefaultRangeAndChangeListeners() {
        Node n = new Node("n");
        ControlPort c = n.gain;
        List<Float> seen = new ArrayList<>();
        c.addControlChangeListener(p -> seen.add(p.getValue()));

        // With no range set, the default is taken as the value exactly as given.
        c.setDefaultValue(384f); // no range yet: not limited
        assertEquals(384f, c.getValue());
        c.setMinimumValue(16f);
        c.setMaximumValue(100f);
        assertEquals(100f, c.getValue()); // limited when read, stored as given
        c.setValue(2f);
        assertEquals(16f, c.getValue());
        c.setValue(2f);
        c.setValue(50f);
        assertEquals(50f, c.getValue());
        // The 384 comes from setDefaultValue, setting the range fires nothing, and the repeated
        // setValue(2f) fires nothing because the value did not change.
        assertEquals(List.of(384f, 16f, 50f), seen); // once per change
        assertEquals(384f, c.getDefaultValue());
    }

    @Test
    void cifyAndScriptForm() {
        assertEquals("midi_in", Util.cify("MIDI in"));
        assertEquals("a_b_c_d", Util.cify("A+B+C+D"));
        assertEquals("l_out", Util.cify("L-Out"));
        assertEquals("$out = $in;", new Node("n").getComponentModel().getExec().getText());
        assertNull(new Node("n").getComponentModel().getInit());
    }

    @Test
    void notesAreEqualTemperedFromA4() {
        assertEquals(440.0, Note.A.frequency(4), 1e-9);
        // C4 is nine semitones below A4: 440 × 2^(-9/12) ≈ 261.6256.
        assertEquals(261.6256, Note.C.frequency(4), 1e-4);
        assertEquals(Note.Cs, Note.fromInt(13));
    }
}
