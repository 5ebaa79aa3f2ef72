/*
 * Sums four inputs into one output. execute computes it directly, and addScripts registers the
 * same sum as the component's exec script.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.script.ComponentModel;
import dsp.script.Script;

public class Adder4 extends Component {

    public static final String ADDER_TYPE_NAME = "Adder4";

    public static final String INPUT_ONE = "A";
    public static final String INPUT_TWO = "B";
    public static final String INPUT_THREE = "C";
    public static final String INPUT_FOUR = "D";
    public static final String OUTPUT_SIGNAL = "A+B+C+D";

    public Adder4(String name)
    {
        super(ADDER_TYPE_NAME, name);
        defineInputPort(INPUT_ONE).setDescription("Adder input A");
        defineInputPort(INPUT_TWO).setDescription("Adder input B");
        defineInputPort(INPUT_THREE).setDescription("Adder input C");
        defineInputPort(INPUT_FOUR).setDescription("Adder input D");
        defineOutputPort(OUTPUT_SIGNAL).setDescription("Adder output A+B+C+D");
    }

    public void init(DspContext context)
    {

    }

    @Override
    public void execute() {
        // Each input is read with 0 supplied as its default and widened to double. All four are
        // added before a single narrowing to float, so the result is rounded only once.
        double a = getInputValue(INPUT_ONE, 0f);
        double b = getInputValue(INPUT_TWO, 0f);
        double c = getInputValue(INPUT_THREE, 0f);
        double d = getInputValue(INPUT_FOUR, 0f);
        setOutputValue(OUTPUT_SIGNAL, (float) (a + b + c + d));
    }

    @Override
    protected void addScripts(ComponentModel m) {
        // The five placeholders are filled in order: the output name first, then A, B, C and D,
        // each passed through cify. This gives one assignment line of the output to the sum of the
        // four inputs.
        m.setExec( new Script( "exec",
                String.format( "$%s = $%s + $%s + $%s + $%s;",
                        cify( OUTPUT_SIGNAL ), cify( INPUT_ONE ), cify( INPUT_TWO ), cify( INPUT_THREE ), cify( INPUT_FOUR )
                )
        ) );
    }
}
