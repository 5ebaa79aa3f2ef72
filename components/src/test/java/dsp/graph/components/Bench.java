package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.InputPort;
import dsp.graph.Junction;
import dsp.graph.OutputPort;

/** Test helpers that do the host's part: connect ports, init, execute per sample. */
final class Bench {

    static final DspContext CTX = new DspContext(44100, 2);

    private Bench() {
    }

    static void connect(Component from, String output, Component to, String input) {
        Junction.connect(from.getOutputPort(output), (InputPort) to.getPort(input));
    }

    static void init(Component... graph) {
        for (Component c : graph) {
            c.init(CTX);
        }
    }

    /** Executes the graph, in the order given, once per sample. */
    static void run(int samples, Component... graph) {
        for (int i = 0; i < samples; i++) {
            for (Component c : graph) {
                c.execute();
            }
        }
    }

    static float out(Component c, String output) {
        return c.getOutputPort(output).getValue();
    }

    /** The largest magnitude on an output over the given samples. */
    static float peak(int samples, Component probe, String output, Component... graph) {
        float peak = 0;
        for (int i = 0; i < samples; i++) {
            run(1, graph);
            peak = Math.max(peak, Math.abs(out(probe, output)));
        }
        return peak;
    }

    /** A source that plays the given samples on Out, then 0. */
    static class Samples extends Component {
        final OutputPort out = defineOutputPort("Out");
        final float[] samples;
        int pos;

        Samples(float... samples) {
            super("Samples", "samples");
            this.samples = samples;
        }

        @Override
        public void init(DspContext ctx) {
            pos = 0;
        }

        @Override
        public void execute() {
            out.setValue(pos < samples.length ? samples[pos] : 0f);
            pos++;
        }
    }

    static float[] impulse() {
        return new float[] {1f};
    }
}
