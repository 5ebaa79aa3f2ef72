/*
 * Sums two inputs into one output. execute does the sum directly, and addScripts emits the same
 * sum as a single exec script line built from the port names passed through cify.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.script.ComponentModel;
import dsp.script.Script;

public class Adder extends Component {

    public static final String ADDER_TYPE_NAME = "Adder";

    public static final String INPUT_ONE = "A";
    public static final String INPUT_TWO = "B";

    public static final String OUTPUT_SIGNAL = "A+B";

    public Adder(String id)
    {
        super(ADDER_TYPE_NAME, id);

        defineInputPort(INPUT_ONE).setDescription("Adder input A");
        defineInputPort(INPUT_TWO).setDescription("Adder input B");
        defineOutputPort(OUTPUT_SIGNAL).setDescription("Adder output A+B");
    }

    public void init(DspContext context)
    {
    }

    public void execute() {
        // Each input is read with 0 supplied as its default. The sum is taken in double and
        // narrowed to float once, so A 0.25 and B 0.5 give 0.75.
        double a = getInputValue(INPUT_ONE, 0f);
        double b = getInputValue(INPUT_TWO, 0f);
        setOutputValue(OUTPUT_SIGNAL, (float) (a + b));
    }

    @Override
    protected void addScripts(ComponentModel m) {
        m.setExec( new Script( "exec",
                String.format( "$%s = $%s + $%s;", cify( OUTPUT_SIGNAL ), cify( INPUT_ONE ), cify( INPUT_TWO ) )
        ) );
    }
}
