/*
 * Generates a sine wave by accumulating phase: each execute adds TAU times Freq divided by the
 * sample rate to phi and outputs Amp times the sine of phi. init takes the sample rate from the
 * context and resets t, and addScripts emits the same steps as script text.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.ControlPort;
import dsp.graph.Generator;
import dsp.graph.OutputPort;
import dsp.script.ComponentModel;
import dsp.script.Script;

/**
 * A low-frequency oscillator which generates a sine wave signal.
 */
public class LFO extends Generator {
    public static final String LFO_TYPE_NAME = "LFO";

    public static final String CONTROL_FREQUENCY = "Freq";
    public static final String CONTROL_AMPLITUDE = "Amp";

    public static final String OUTPUT_SIGNAL = "Out";

    OutputPort out = null;

    ControlPort freq = null;
    ControlPort amp = null;

    final static double TAU = 2. * Math.PI;

    transient double t = 0;
    transient double sampleRate = 44100.;
    /**
     * Starts from the 44100 default; init recomputes it once the context rate is known.
     */
    transient double deltat = 1. / sampleRate;
    double phi = 0;

    public LFO(String humanName) {
        super(LFO_TYPE_NAME, humanName);

        freq = defineControlPort(CONTROL_FREQUENCY);
        amp = defineControlPort(CONTROL_AMPLITUDE);

        freq.setMinimumValue(0);
        freq.setMaximumValue(200);
        freq.setDefaultValue(100);
        freq.setDescription("Oscillator frequency");

        amp.setMinimumValue(0);
        amp.setMaximumValue(1);
        amp.setDefaultValue(1);
        amp.setDescription("Output amplitude");

        out = defineOutputPort(OUTPUT_SIGNAL);
        out.setDescription("Output signal");
    }

    public void init(DspContext ctx) {
        this.sampleRate = ctx.getSampleRate();
        deltat = 1. / sampleRate;
        t = 0;
    }

    public void execute() {
        float ampV = amp.getValue();
        float freqV = freq.getValue();
        t += deltat;
        // At 100 Hz and 44100 Hz the phase grows by about 0.01425 rad per sample and wraps after
        // about 441 samples.
        phi += TAU * freqV * deltat;

        // A single subtraction is enough while each step is below TAU, that is while Freq is below
        // the sample rate; the 200 Hz maximum keeps it there.
        if (phi > TAU) {
            phi -= TAU;
        }

        out.setValue((float) (ampV * Math.sin(phi)));
    }

    @Override
    protected void addScripts(ComponentModel m) {

        m.setData(new Script("data",
                "\tdouble $TAU;\r\n" +
                        "\tdouble $t;\r\n" +
                        "\tdouble $deltat;\r\n" +
                        "\tdouble $phi;\r\n"));

        // The script init mirrors init, deriving $deltat from the script's $sampleRate.
        m.setInit(new Script("init",
                "\t$TAU = 6.283185307179586476925286766559;\r\n" +
                        "\t$t = 0;\r\n" +
                        "\t$deltat = 1/$sampleRate;\r\n" +
                        "\t$phi = 0.;\r\n"));

        m.setExec(new Script("exec",
                "\t\t\t$t += $deltat;\r\n" +
                        "\t\t$phi += $TAU * $" + cify(CONTROL_FREQUENCY) + " * $deltat;\r\n" +
                        "\t\tif( $phi > $TAU ) { $phi -= $TAU; }\r\n" +
                        "\t\t$" + cify(OUTPUT_SIGNAL) + " = (float)( $" + cify(CONTROL_AMPLITUDE) + " * #math:sin($phi));\r\n"));
    }

}
