/*
 * Copies the single control input to the output on each execution step, both in the Java execute
 * and in the generated exec script. When the output's connections change, the input's minimum and
 * maximum are set to the widest range covered by the control ports that the output feeds. A range
 * controller upstream can then read that range from this component's input. The component listens
 * to both of its own ports. A controller that registers through addOutputConnectListener is also
 * attached to the output, and it is detached again when the input loses its junction.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.graph.InputPort;
import dsp.graph.Junction;
import dsp.graph.OutputPort;
import dsp.graph.Port;
import dsp.graph.PortConnectListener;
import dsp.script.ComponentModel;
import dsp.script.Script;

import java.util.Set;

public class Passthrough extends Component implements PortConnectListener {
	public static final String PASSTHROUGH_TYPE_NAME = "Passthrough";
	public static final String INPUT = "In";
	public static final String OUTPUT = "Out";

	ControlPort input = defineControlPort(INPUT);
	OutputPort output;
	PortConnectListener rangeController;

	public Passthrough(String id) {
		super(PASSTHROUGH_TYPE_NAME, id);
		input.setDisplayMode(ControlPort.DisplayMode.PORT);
		input.setPreferredDisplayMode(ControlPort.DisplayMode.PORT);
		input.setDescription("Input signal");
		// The range starts unbounded and is only narrowed once setFromTarget finds control-port
		// drains.
		input.setMinimumValue(-Float.MAX_VALUE);
		input.setMaximumValue(Float.MAX_VALUE);

		output = defineOutputPort(OUTPUT);
		output.setValue(0f);
		input.setValue(0f);
		output.setDescription("Output signal");
		input.addPortConnectListener(this);
		output.addPortConnectListener(this);
		setBenchComponent(false);
		setDescription("Passthrough utility component, supporting input range transfer");
	}

	@Override
	public void init(DspContext ctx) {
	}

	@Override
	public void execute() {
		// Does the same copy as the exec script built in addScripts, so the two must be kept in
		// step.
		setOutputValue(OUTPUT, getInputValue(INPUT, 0));
	}

	/**
	 * Returns how many ControlPort drains were scanned. It returns 0, and leaves the input range
	 * as it was, when the output has no junction, has no drains, or feeds no ControlPort. Example:
	 * drains with ranges [0,1] and [-5,2] give an input range of [-5,2] and a return value of 2.
	 */
	public int setFromTarget() {
		Junction j = output.getJunction();
		if (j == null) {
			return 0;
		}

		// The limits start inverted, so the first scanned port replaces both of them.
		float tmpmin = Float.MAX_VALUE;
		float tmpmax = -Float.MAX_VALUE;
		Set<InputPort> drains = j.getDrains();
		if (drains.size() == 0) {
			return 0;
		}
		int portsScanned = 0;
		for (Port port : drains) {
			if (port instanceof ControlPort) {
				ControlPort cp = (ControlPort) port;
				if (tmpmin > cp.getMinimumValue()) {
					tmpmin = cp.getMinimumValue();
				}
				if (tmpmax < cp.getMaximumValue()) {
					tmpmax = cp.getMaximumValue();
				}
				portsScanned++;
			}
		}
		if (portsScanned > 0) {
			input.setMaximumValue(tmpmax);
			input.setMinimumValue(tmpmin);
		}
		return portsScanned;
	}

	@Override
	protected void addScripts(ComponentModel m) {
		m.setExec(new Script("exec", String.format("$%s = $%s;", cify(OUTPUT), cify(INPUT))));
	}

	@Override
	public void connectionStateChanged(Port port) {
		// Only a disconnect of the input drops the controller listener; a new input connection
		// changes nothing here.
		if (port == input) {
			if (port.getJunction() == null) {
				removeOutputConnectListener();
				rangeController = null;
			}
		} else if (port == output) {
			setFromTarget();
		}
	}

	/**
	 * The field holds only the most recent controller, and removeOutputConnectListener detaches
	 * only that one.
	 */
	public void addOutputConnectListener(PortConnectListener rangeController) {
		this.rangeController = rangeController;
		output.addPortConnectListener(rangeController);
	}

	public void removeOutputConnectListener() {
		if (rangeController != null) {
			output.removePortConnectListener(rangeController);
		}
	}
}
