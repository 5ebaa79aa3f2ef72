/*
 * Outputs the Value control unchanged every sample and emits a matching one-line exec script.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.graph.OutputPort;
import dsp.script.ComponentModel;
import dsp.script.Script;

public class ConstantGain extends Component {
	
	public final static String TYPE_NAME="Const Gain";
	
	final static String OUTPUT_PORT = "Out";
	final static String VALUE_PORT = "Value";

	transient OutputPort out = null;
	transient ControlPort cValue = null;
	
	public ConstantGain(String assignedName) {
		super(TYPE_NAME , assignedName ) ;
		setDescription ("Generate constant value in the signal range: Val");
		
		out = defineOutputPort(OUTPUT_PORT);
		out.setDescription("Val");
		cValue = defineControlPort(VALUE_PORT);
		cValue.setMinimumValue(-120);
		cValue.setMaximumValue(120);
		cValue.setDefaultValue(0f);
		cValue.setValue(0f);
		cValue.setDescription("Value (dB)");
	}

	@Override
	public void init(DspContext ctx) {
		
	}

	@Override
	public void execute() {
		// No conversion is applied: the control's value, within -120 to 120, goes straight to the
		// output.
		out.setValue(cValue.getValue());
	}

	@Override
	protected void addScripts( ComponentModel m ) {		
		// The script assigns the cified value port to the cified output port, mirroring execute.
		m.setExec ( new Script ( "exec", String.format("$%s = $%s;", 
						cify(OUTPUT_PORT),										
						cify(VALUE_PORT)
						 ) ) ) ;
	}

}
