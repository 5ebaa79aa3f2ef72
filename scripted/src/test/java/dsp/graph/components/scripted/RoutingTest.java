/*
 * Checks the routing and counting components through the Rig helpers: a Source row feeds named
 * inputs, controls are set, and named outputs are read after each run. Controls change between
 * runs of the same components, so each assertion depends on the state that earlier steps left.
 */
package dsp.graph.components.scripted;

import static dsp.graph.components.scripted.Rig.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RoutingTest {

    @Test
    void multiplexersPickAPairByTheirControls() {
        Source s = new Source(8, row(1, 2, 3, 4, 5, 6, 7, 8));
        MultiplexerScriptedComponent mux = new MultiplexerScriptedComponent("mux");
        // The assertions rely on feed wiring channels in order, so pair A carries 1,2 and pair B
        // 3,4, and mux4's pairs A to D carry (1,2), (3,4), (5,6), (7,8).
        feed(s, mux, "InAL", "InAR", "InBL", "InBR");
        Multiplexer4ScriptedComponent mux4 = new Multiplexer4ScriptedComponent("mux4");
        feed(s, mux4, "InAL", "InAR", "InBL", "InBR", "InCL", "InCR", "InDL", "InDR");
        init(s, mux, mux4);
        run(1, s, mux, mux4);
        // With Control at 0 the two-way mux picks pair B, while mux4 with both controls at 0 picks
        // pair A.
        assertEquals(3f, out(mux, "OutL"));
        assertEquals(1f, out(mux4, "OutL"));
        set(mux, "Control", 1f);
        set(mux4, "Control1", 1f);
        run(1, s, mux, mux4);
        assertEquals(2f, out(mux, "OutR"));
        assertEquals(5f, out(mux4, "OutL"));
        set(mux4, "Control0", 1f);
        run(1, s, mux4);
        // The pair index is Control1 * 2 + Control0: 1,0 gave pair C (5), and 1,1 gives pair D,
        // whose right value is 8.
        assertEquals(8f, out(mux4, "OutR"));
    }

    @Test
    void demultiplexersSendTheInputToOnePairAndZeroToTheRest() {
        Source s = new Source(2, row(1, 2));
        DemultiplexerScriptedComponent demux = new DemultiplexerScriptedComponent("demux");
        feed(s, demux, "InL", "InR");
        Demultiplexer4ScriptedComponent demux4 = new Demultiplexer4ScriptedComponent("demux4");
        feed(s, demux4, "InL", "InR");
        set(demux4, "Control0", 1f);
        init(s, demux, demux4);
        run(1, s, demux, demux4);
        // Control 0 sends the input to pair B and zeros A; demux4 with only Control0 set picks
        // index 1, which is also B.
        assertEquals(1f, out(demux, "OutBL"));
        assertEquals(0f, out(demux, "OutAL"));
        assertEquals(2f, out(demux4, "OutBR"));
        assertEquals(0f, out(demux4, "OutAR"));
        set(demux, "Control", 1f);
        set(demux4, "Control1", 1f);
        run(1, s, demux, demux4);
        assertEquals(2f, out(demux, "OutAR"));
        assertEquals(0f, out(demux, "OutBR"));
        // Both demux4 controls at 1 give index 3, pair D, so B, the earlier target, drops to 0.
        assertEquals(1f, out(demux4, "OutDL"));
        assertEquals(0f, out(demux4, "OutBL"));
    }

    @Test
    void countersCountRisingClockEdgesInBinary() {
        float[][] clock = new float[12][];
        for (int i = 0; i < clock.length; i++) {
            // The clock alternates 0,1,0,1, so within the first ten rows it rises at rows 1, 3, 5,
            // 7 and 9.
            clock[i] = row(i % 2);
        }
        Source s = new Source(1, clock);
        CounterScriptedComponent two = new CounterScriptedComponent("two");
        Counter4ScriptedComponent four = new Counter4ScriptedComponent("four");
        feed(s, two, "clock");
        feed(s, four, "clock");
        set(two, "enable", 1f);
        init(s, two, four);
        run(10, s, two, four); // five rising edges
        assertEquals(1f, out(two, "out0")); // 5 mod 4 = 1
        assertEquals(0f, out(two, "out1"));
        assertEquals(1f, out(four, "out0"));
        assertEquals(0f, out(four, "out1"));
        assertEquals(1f, out(four, "out2"));
        set(four, "enable", 0f);
        // Rows 10 and 11 hold one more rising edge; counting it would have made 6, binary 110, so
        // out0 would read 0.
        run(2, s, four);
        assertEquals(1f, out(four, "out0")); // disabled: holds
    }
}
