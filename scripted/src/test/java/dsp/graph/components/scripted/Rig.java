/*
 * Does the host's part for component tests, with one DspContext at 44100 Hz shared by every test.
 * Source replays rows on numbered outputs, and feed joins them to named inputs. init and run call
 * init and execute in the order given, and out and set read an output or write a control. The
 * source must be listed first so that each step delivers its row before the components that read
 * it.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.graph.InputPort;
import dsp.graph.Junction;
import dsp.graph.OutputPort;

/** Test helpers that do the host's part: sources of made-up input, connect, init, execute. */
final class Rig {

    static final DspContext CTX = new DspContext(44100, 2);

    private Rig() {
    }

    /** A source whose outputs Out0.. play the given rows, one row per sample, then hold the last. */
    static class Source extends Component {
        /**
         * The rows are kept as given, not copied, so tests may fill or change them after
         * construction and later runs see the change.
         */
        final float[][] rows;
        /**
         * Index of the next row; init sets it back to 0.
         */
        int pos;

        Source(int outputs, float[]... rows) {
            super("Source", "source");
            for (int i = 0; i < outputs; i++) {
                defineOutputPort("Out" + i);
            }
            this.rows = rows;
        }

        @Override
        public void init(DspContext ctx) {
            pos = 0;
        }

        @Override
        public void execute() {
            // pos is clamped to the last row, so with 2 rows the third and later calls repeat
            // rows[1].
            float[] row = rows[Math.min(pos++, rows.length - 1)];
            // Only as many outputs as the row has values are written.
            for (int i = 0; i < row.length; i++) {
                getOutputPort(i).setValue(row[i]);
            }
        }
    }

    static float[] row(float... values) {
        return values;
    }

    /** Connects the source's outputs, in order, to the named inputs of c. */
    static void feed(Source source, Component c, String... inputs) {
        for (int i = 0; i < inputs.length; i++) {
            Junction.connect(source.getOutputPort(i), (InputPort) c.getPort(inputs[i]));
        }
    }

    static void run(int samples, Component... graph) {
        for (int i = 0; i < samples; i++) {
            for (Component c : graph) {
                c.execute();
            }
        }
    }

    static void init(Component... graph) {
        for (Component c : graph) {
            c.init(CTX);
        }
    }

    static float out(Component c, String output) {
        OutputPort port = c.getOutputPort(output);
        return port.getValue();
    }

    static void set(Component c, String control, float value) {
        ((ControlPort) c.getPort(control)).setValue(value);
    }

    /** Runs source and c over every row of the source and returns the output after each. */
    static float[] outputs(Source source, Component c, String output) {
        // Re-initialising here lets a test call outputs again on the same pair after changing
        // controls or rows.
        init(source, c);
        float[] y = new float[source.rows.length];
        for (int i = 0; i < y.length; i++) {
            run(1, source, c);
            y[i] = out(c, output);
        }
        return y;
    }
}
