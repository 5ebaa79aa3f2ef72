/*
 * Acts as a bench generator whose output each step is the value of its Control port. The Control
 * port's minimum and maximum are set from the ports that the output feeds. Every connection change
 * on the output triggers setFromTarget, which scans the drains. A drain on a Passthrough is
 * resolved through that Passthrough's own targets, and this controller subscribes to the
 * Passthrough's output so that later changes there also trigger a rescan.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.ControlPort;
import dsp.graph.Generator;
import dsp.graph.InputPort;
import dsp.graph.Junction;
import dsp.graph.OutputPort;
import dsp.graph.Port;
import dsp.graph.PortConnectListener;

import java.util.Set;

public class RangeController extends Generator implements PortConnectListener {
	public static final String TYPE_NAME = "Auto range";
	public static final String OUTPUT_PORT = "Out";
	public static final String CONTROL_PORT = "Control";

	transient OutputPort out = null;
	transient ControlPort control = null;

	boolean dirty = true;
	boolean initialised = false;

	public RangeController(String id) {
		super(TYPE_NAME, id);
		setBenchComponent(true);
		setCanChangeBenchState(false);
		out = defineOutputPort(OUTPUT_PORT);
		out.setValue(0f);
		out.setDescription("Output signal");
		out.addPortConnectListener(this);

		control = defineControlPort(CONTROL_PORT);
		control.setDescription("Main control, allowing auto-adjusted range");
	}

	@Override
	public void init(DspContext ctx) {
	}

	@Override
	public void execute() {
		setOutputValue(OUTPUT_PORT, control.getValue());
	}

	public void setFromTarget() {

		Junction j = out.getJunction();
		if (j == null) {
			return;
		}

		float tmpmin = Float.MAX_VALUE;
		float tmpmax = -Float.MAX_VALUE;
		Set<InputPort> drains = j.getDrains();
		if (drains.size() == 0) {
			return;
		}
		int portsScanned = 0;
		// Drains that are not ControlPorts are not counted.
		for (Port port : drains) {
			// For a Passthrough drain, this controller first subscribes to the Passthrough's
			// output and then lets it recompute its input range. If the Passthrough found no
			// targets, the drain is skipped. Otherwise the drain, which is the Passthrough's input
			// ControlPort, falls through and contributes the downstream range it now carries.
			if (port.getParentComponent() instanceof Passthrough) {
				Passthrough passthrough = (Passthrough) port.getParentComponent();
				
				passthrough.addOutputConnectListener(this);
				if (0 == passthrough.setFromTarget()) {
					continue;
				}
			} 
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
		// If no control drain was found, the Control range keeps its previous limits.
		if (portsScanned > 0) {
			control.setMinimumValue(tmpmin);
			control.setMaximumValue(tmpmax);
		}
	}

	@Override
	public void connectionStateChanged(Port port) {
		setFromTarget();
	}
}
