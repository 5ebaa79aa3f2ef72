/*
 * Outputs a constant in the signal range, the Value control times a whole-number multiplier. Both
 * execute and the generated exec script compute this same product.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.graph.OutputPort;
import dsp.script.ComponentModel;
import dsp.script.Script;

import java.util.ArrayList;

public class ConstantSignal extends Component {
	
	public final static String TYPE_NAME="Const Signal";
	
	final static String OUTPUT_PORT = "Out";
	final static String VALUE_PORT = "Value";
	final static String MULT_PORT = "Multi";

	transient OutputPort out = null;
	transient ControlPort cValue = null;
	transient ControlPort cMultiplier = null;
	
	public ConstantSignal(String assignedName) {
		super(TYPE_NAME , assignedName ) ;
		setDescription ("Generate constant value in the signal range: Val*Multiplier");
		
		out = defineOutputPort(OUTPUT_PORT);
		out.setDescription("Val*Multiplier");
		cValue = defineControlPort(VALUE_PORT);
		cValue.setMinimumValue(-1);
		cValue.setMaximumValue(1);
		cValue.setDefaultValue(0f);
		cValue.setValue(0f);
		cValue.setDescription("Value");
		cMultiplier = defineControlPort(MULT_PORT);
		cMultiplier.setMinimumValue(0);
		cMultiplier.setMaximumValue(100);
		cMultiplier.setDefaultValue(1);
		cMultiplier.setValue(1f);
		cMultiplier.setPreferredDisplayMode(ControlPort.DisplayMode.SWITCH);
		cMultiplier.setDisplayMode(ControlPort.DisplayMode.SWITCH);
		cMultiplier.setDescription("Multiplier");
		ArrayList<String> names = new ArrayList<String> () ;
		// 101 names, 0 through 100, one for each switch state of the multiplier.
		for( int i = 0 ; i <= 100 ; ++i ) {
			names.add(Integer.toString(i));
		}
		cMultiplier.setStateNames(names);
	}

	@Override
	public void init(DspContext ctx) {
		
	}

	@Override
	public void execute() {
		
		// Multiplier is truncated but Value is not; e.g. Multi 3.6 and Value -0.5 give 3 * -0.5 =
		// -1.5.
		out.setValue((int)cMultiplier.getValue() * cValue.getValue()); 
		
	}

	@Override
	protected void addScripts( ComponentModel m ) {		
		// Same truncation and product as execute, written with cified port names.
		m.setExec ( new Script ( "exec", String.format("$%s = ((int) $%s ) * $%s;", 
						cify(OUTPUT_PORT),										
						cify(MULT_PORT),
						cify(VALUE_PORT)
						 ) ) ) ;
	}

}
