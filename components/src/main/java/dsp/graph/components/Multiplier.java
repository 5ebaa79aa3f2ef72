/*
 * Multiplies inputs A and B into AxB, in Java through execute and as generated script text through
 * addScripts.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.script.ComponentModel;
import dsp.script.Script;

/**
 * Multiplies input A by input B.
 */
public class Multiplier extends Component {

	public static final String MULTIPLIER_TYPE_NAME = "Multiplier";
	public static final String INPUT_ONE = "A";
	public static final String INPUT_TWO = "B";
	public static final String OUTPUT_SIGNAL = "AxB";

	public Multiplier(String id) {
		super(MULTIPLIER_TYPE_NAME, id);

		/*
		 * Define IO and attach documentation.
		 */
		defineInputPort(INPUT_ONE).setDescription("Input A");
		defineInputPort(INPUT_TWO).setDescription("Input B");
		defineOutputPort(OUTPUT_SIGNAL).setDescription("Output A * B");
	}

	/**
	 * 
	 * @see dsp.graph.Component#init(dsp.DspContext).
	 */
	@Override
	public void init(DspContext ctx) {

	}
	
	/**
	 * 
	 * @see dsp.graph.Component#execute().
	 */
	@Override
	public void execute() {
		// A is read with 0 and B with 1 as default values, so with B unconnected AxB equals A.
		double in1 = getInputValue(INPUT_ONE, 0);
		double in2 = getInputValue(INPUT_TWO, 1);

		setOutputValue(OUTPUT_SIGNAL, (float) (in1 * in2));
	}
	
	/**
	 * 
	 * @see dsp.graph.Component#addScripts(dsp.script.ComponentModel).
	 */
	@Override
	protected void addScripts(ComponentModel m) {
		// Each port name passes through cify before use after the $ sign, giving an exec line of
		// the form out = A * B.
		m.setExec(new Script("exec",
				String.format("$%s = $%s * $%s;", cify(OUTPUT_SIGNAL),
						cify(INPUT_ONE), cify(INPUT_TWO))));

	}

}
