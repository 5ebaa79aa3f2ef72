/*
 * Passes the In signal through four cascaded one-pole stages, subtracts the last stage from the
 * input sample of three calls earlier, and scales the difference by a decibel gain. execute
 * recomputes the coefficient from Freq and the sample rate, and the gain from Gain, on every
 * sample, then shifts the three-sample delay line. init takes the sample rate and zeroes all
 * filter state, and addScripts emits the same arithmetic as script text with its own data, init
 * and exec sections.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.script.ComponentModel;
import dsp.script.Script;

public class HighPassFilter extends Component {
    public static final String HPF_TYPE_NAME = "High-pass filter";

    public static final String CONTROL_GAIN = "Gain";
    public static final String CONTROL_FREQ = "Freq";

    public static final String INPUT_SIGNAL = "In";
    public static final String OUTPUT_SIGNAL = "Out";

    double hf;
    /**
     * State of the four cascaded stages; each stage moves toward the one before it.
     */
    double f2p0;
    double f2p1;
    double f2p2;
    double f2p3;
    /**
     * Delay line holding the last three input samples; sdm3 is the oldest.
     */
    float sdm1;
    float sdm2;
    float sdm3;
    double hg;

    ControlPort gainPort;
    ControlPort freqPort;

    /**
     * Used only until init supplies the context rate.
     */
    double sampleRate = 44100.0;

    /**
     * About 2.3e-10, added to the first stage on every sample.
     */
    static final double vsa = (1.0 / 4294967295.0);


    public HighPassFilter(String assignedName) {
        super(HPF_TYPE_NAME, assignedName);

        defineInputPort(INPUT_SIGNAL).setDescription("Input signal");

        defineOutputPort(OUTPUT_SIGNAL).setDescription("Output signal");

        gainPort = defineControlPort(CONTROL_GAIN);
        // Gain is in decibels and is applied as 10^(gain/20), so the range -24 to 24 spans factors
        // of about 0.063 to 15.85.
        gainPort.setMinimumValue(-24);
        gainPort.setMaximumValue(24);
        gainPort.setDefaultValue(0);
        gainPort.setDescription("Gain");

        freqPort = defineControlPort(CONTROL_FREQ);
        freqPort.setMinimumValue(20);
        freqPort.setMaximumValue(16000);
        freqPort.setDefaultValue(5000);
        freqPort.setDescription("Cutoff frequency");

    }

    /**
     * Clears every stage and the delay line so a new run does not carry over state from the
     * previous one.
     */
    public void init(DspContext ctx) {
        sampleRate = ctx.getSampleRate();
        this.f2p0 = 0;
        this.f2p1 = 0;
        this.f2p2 = 0;
        this.f2p3 = 0;
        this.sdm1 = 0;
        this.sdm2 = 0;
        this.sdm3 = 0;
    }

    @Override
    public void execute() {
        this.hg = Math.pow(10., gainPort.getValue() / 20.f);
        double freq = freqPort.getValue();
        // The coefficient for 5000 Hz at 44100 Hz is 2 * sin(pi * 0.1134), about 0.70.
        this.hf = 2 * Math.sin(Math.PI * (freq / sampleRate));

        float sample = getInputValue(INPUT_SIGNAL);
        // The stages update in order, each using the value the stage before it has just taken in
        // this same call.
        this.f2p0 += ((this.hf * (sample - this.f2p0)) + vsa);
        this.f2p1 += (this.hf * (this.f2p0 - this.f2p1));
        this.f2p2 += (this.hf * (this.f2p1 - this.f2p2));
        this.f2p3 += (this.hf * (this.f2p2 - this.f2p3));
        // Subtracts the cascade output from the input of three samples back.
        double h = this.sdm3 - this.f2p3;
        setOutputValue(OUTPUT_SIGNAL, (float) (this.hg * h));

        // Shifted only after the output is computed, oldest slot first, so sdm3 is read before it
        // is overwritten.
        this.sdm3 = this.sdm2;
        this.sdm2 = this.sdm1;
        this.sdm1 = sample;
    }


    /**
     * Emits the same filter as script text; $sampleRate is not declared in the data section, and
     * vsa and pi get their values in the script's own init.
     */
    @Override
    protected void addScripts(ComponentModel m) {

        String pout = cify(OUTPUT_SIGNAL);
        String pgain = cify(CONTROL_GAIN);
        String pfreq = cify(CONTROL_FREQ);
        String pin = cify(INPUT_SIGNAL);

        m.setData(new Script("data",
                "\tdouble $hf; // Frequency\r\n" +
                        "\tdouble $f2p0; // Poles ...\r\n" +
                        "\tdouble $f2p1;\r\n" +
                        "\tdouble $f2p2;\r\n" +
                        "\tdouble $f2p3;\r\n" +
                        "\tfloat $sdm1; // Sample data minus 1\r\n" +
                        "\tfloat $sdm2; // 2\r\n" +
                        "\tfloat $sdm3; // 3\r\n" +
                        "\tdouble $hg; // low gain\r\n" +
                        "   double $vsa; // very small amount\r\n" +
                        "   double $mathpi; // very small amount\r\n"
        ));

        m.setInit(new Script("init",

                "$vsa = (1.0 / 4294967295.0);\r\n" +
                        "$mathpi = 3.1415926535897932384626433832795;\r\n" +
                        "$f2p0 = 0.;\r\n" +
                        "$f2p1 = 0.;\r\n" +
                        "$f2p2 = 0.;\r\n" +
                        "$f2p3 = 0.;\r\n" +
                        "$sdm1 = 0.f;\r\n" +
                        "$sdm2 = 0.f;\r\n" +
                        "$sdm3 = 0.f;\r\n"));


        // Mirrors execute step for step, including recomputing the gain and coefficient on every
        // sample.
        m.setExec(new Script("exec",
                "\t\t$hg = #math:pow(10., $" + pgain + " / 20.);\r\n" +
                        "\t\tdouble $vfreq = $" + pfreq + ";\r\n" +
                        "\t\t$hf = 2 * #math:sin( $mathpi * ($vfreq / $sampleRate));\r\n" +
                        "\t\tfloat $sample = $" + pin + ";\r\n" +
                        "\t\t$f2p0 += ($hf * ($sample - $f2p0)) + $vsa;\r\n" +
                        "\t\t$f2p1 += ($hf * ($f2p0 - $f2p1));\r\n" +
                        "\t\t$f2p2 += ($hf * ($f2p1 - $f2p2));\r\n" +
                        "\t\t$f2p3 += ($hf * ($f2p2 - $f2p3));\r\n" +
                        "\t\tdouble $h = $sdm3 - $f2p3;\r\n" +
                        "\t\t$" + pout + " = (float) ($hg * $h);\r\n" +
                        "\t\t$sdm3 = $sdm2;\r\n" +
                        "\t\t$sdm2 = $sdm1;\r\n" +
                        "\t\t$sdm1 = $sample;\r\n"));
    }
}
