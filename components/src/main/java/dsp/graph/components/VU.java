/*
 * Tracks the peak absolute amplitude of a left and a right input, one sample per execute call, and
 * publishes both peaks to two auto-exported control ports once per refresh window. init must run
 * first, because it derives the window length from the context's sample rate. The running peaks
 * and the counter persist between execute calls and are cleared after each publish. An optional
 * updater receives the same peaks, and a final zero pair at end. addScripts emits script code with
 * the same logic.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.graph.InputPort;
import dsp.script.ComponentModel;
import dsp.script.Script;

/**
 * VU component measures the peak absolute amplitude of the input signal over
 * each refresh interval, and dumps it into separate control ports.
 *
 * Displaying the output of the VU is optional.
 */
public class VU extends Component {

    private final static String TYPE_NAME = "VU";
    InputPort inl;
    InputPort inr;
    ControlPort hiddenL;
    ControlPort hiddenR;
    // Number of refreshes per second
    int fps = 6;
    // Maximum amplitude from left and right
    double mL, mR;
    // Incrementing counter until next refresh
    int counter;

    int samplesPerRefresh = 4410;
    private VuUpdater updater;

    public VU(String assignedName) {
        super(TYPE_NAME, assignedName);
        setBenchComponent(false);
        setCanChangeBenchState(true);
        inl = defineInputPort("InL");
        inl.setDescription("Signal to monitor - Left channel");
        inr = defineInputPort("InR");
        inr.setDescription("Signal to monitor - Right channel");
        hiddenL = defineControlPort("vuInLeft");
        hiddenL.setDisplayMode(ControlPort.DisplayMode.AUTOEXPORT);
        hiddenR = defineControlPort("vuInRight");
        hiddenR.setDisplayMode(ControlPort.DisplayMode.AUTOEXPORT);
    }

    @Override
    public void init(DspContext ctx) {
        counter = 0;
        // For example, a 44100 Hz rate with fps 6 gives 7350; the int cast truncates any fraction.
        samplesPerRefresh = (int) (ctx.getSampleRate() / fps);
    }

    @Override
    public void execute() {
        double l = Math.abs(inl.getValue());
        double r = Math.abs(inr.getValue());

        if (l > mL) {
            mL = l;
        }
        if (r > mR) {
            mR = r;
        }

        counter++;
        // The strict comparison publishes after samplesPerRefresh + 1 samples, so after 7351
        // samples when the window length is 7350.
        if (counter > samplesPerRefresh) {
            hiddenL.setValue((float) mL);
            hiddenR.setValue((float) mR);
            if ( updater != null ) {
                updater.update(mL, mR);
            }
            counter = 0;
            // Zero is a valid reset because inputs are taken as absolute values, so any sample in
            // the next window is at least zero.
            mL = 0;
            mR = 0;
        }
    }

    @Override
    public void end(DspContext ctx) {
        if ( updater != null ) {
            // Reporting zeros lets a listener drop its display to rest once processing stops.
            updater.update(0, 0);
        }
    }

    // A hook that is triggered when VU levels are refreshed.
    public interface VuUpdater {
        void update(double left, double right);
    }

    public void setUpdater(VuUpdater updater) {
        this.updater = updater;
    }

    @Override
    protected void addScripts(ComponentModel m) {

        m.setData(new Script("data", "" +
                        "\tint $refresh;\r\n" +
                        "\tint $counter;\r\n" +
                        "\tfloat $ml;\r\n" +
                        "\tfloat $mr;\r\n"
        ));

        m.setInit(new Script("init", "" +
                "\t$counter = 0;\r\n" +
                "\t$refresh = " + samplesPerRefresh + ";\r\n" +
                "\t$ml = 0;\r\n" +
                "\t$mr = 0;\r\n"
        ));

        m.setExec(new Script("exec", "" +
                "\t$counter = $counter + 1;\r\n" +
                String.format("\tfloat $l = #math:abs( $%s ); \r\n", cify(inl.getName())) +
                String.format("\tfloat $r = #math:abs( $%s ); \r\n", cify(inr.getName())) +
                "\tif ( $l > $ml ) $ml = $l;\r\n" +
                "\tif ( $r > $mr ) $mr = $r;\r\n" +
                "\tif ( $counter > $refresh ) { \r\n" +
                "\t\t" + String.format("$%s = $ml;\n", cify(hiddenL.getName())) +
                "\t\t" + String.format("$%s = $mr;\n", cify(hiddenR.getName())) +
                "\t\t$counter = 0;\r\n" +
                "\t\t$ml = 0;\r\n" +
                "\t\t$mr = 0;\r\n" +
                "\t}"
        ));
    }
}
