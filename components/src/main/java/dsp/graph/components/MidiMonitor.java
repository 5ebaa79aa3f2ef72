/*
 * Declares a bench component named MidiMonitor that cannot leave the bench; its init and execute
 * do nothing.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;

public class MidiMonitor extends Component {
	public MidiMonitor(String assignedName) {
		super("MidiMonitor", assignedName);
		setBenchComponent(true);
		setCanChangeBenchState(false);
	}

	@Override
	public void init(DspContext ctx) {
	}

	@Override
	public void execute() {
		
	}

	
}
