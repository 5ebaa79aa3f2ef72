/*
 * Defines a bench-only component with a single input port and empty init and execute methods, so
 * it does no processing of its own during a step.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.InputPort;

public class Readout extends Component {
	public static final String TYPE_NAME = "Readout";
	static final String INPUT_PORT = "In";

	transient InputPort in = null;

	public Readout(String assignedName) {
		super(TYPE_NAME, assignedName);
		setBenchComponent(true);
		setCanChangeBenchState(false);
		in = defineInputPort(INPUT_PORT);

	}

	@Override
	public void init(DspContext ctx) {

	}

	@Override
	public void execute() {

	}

}
