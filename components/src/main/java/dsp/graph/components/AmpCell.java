/*
 * Multiplies an input signal by a Gain control in the range -2 to 2, so a negative gain also
 * inverts the signal. execute does this directly, and addScripts emits the same product as one
 * script line.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.script.ComponentModel;
import dsp.script.Script;

public class AmpCell extends Component {

    public static final String AMP_TYPE_NAME = "Amp";

    public static final String INPUT_GAIN = "Gain";
    public static final String INPUT_SIGNAL = "In";
    public static final String OUTPUT_SIGNAL = "Out";

    public AmpCell(String name) {
        super(AMP_TYPE_NAME, name);

        defineInputPort(INPUT_SIGNAL).setDescription("Signal input");

        ControlPort cp = defineControlPort(INPUT_GAIN);
        cp.setMinimumValue(-2f);
        cp.setMaximumValue(2f);
        cp.setDefaultValue(1f);
        cp.setDescription("Gain");

        defineOutputPort(OUTPUT_SIGNAL).setDescription("Signal output");
    }

    @Override
    public void init(DspContext context) {

    }

    @Override
    public void execute() {
        float in = getInputValue(INPUT_SIGNAL, 0f);
        // Gain is read with 1 as its default and the signal with 0, so an unset gain passes the
        // input through unchanged. The product is taken in double and then narrowed, so 0.5 times
        // -2 gives -1.
        float gain = getInputValue(INPUT_GAIN, 1f);
        double multiplier = gain;
        setOutputValue(OUTPUT_SIGNAL, (float) (multiplier * in));
    }

    @Override
    protected void addScripts(ComponentModel m) {
        m.setExec( new Script( "exec",
                String.format( "$%s = $%s * $%s;", cify( OUTPUT_SIGNAL ), cify( INPUT_GAIN ), cify( INPUT_SIGNAL ) )
        ) );
    }
}
