/*
 * Outputs a constant frequency: the kHz switch, taken as a whole number, times 1000 plus the Hz
 * control. Both execute and the generated exec script compute this same sum.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.graph.OutputPort;
import dsp.script.ComponentModel;
import dsp.script.Script;

import java.util.ArrayList;

/**
 * 
 * Constant frequency built from two ControlPorts - Hz [0..1000] and KHz [0..20];
 * KHz is multiplied by 1000 and added to Hz to get the output value
 *
 */
public class ConstantFrequency extends Component {
	
	public final static String TYPE_NAME="Const F";
	
	final static String OUTPUT_PORT = "Out";
	final static String VALUE_PORT = "Hz";
	final static String KILO_PORT = "KHz";

	transient OutputPort out = null;
	transient ControlPort cValue = null;
	transient ControlPort cKilo = null;
	
	public ConstantFrequency(String assignedName) {
		super(TYPE_NAME , assignedName ) ;
		setDescription ("Generate constant value in the frequency scale: Hz+KHz*1000");
		
		out = defineOutputPort(OUTPUT_PORT);
		out.setDescription("Sum - Hz+KHz*1000");
		cValue = defineControlPort(VALUE_PORT);
		cValue.setMinimumValue(0);
		cValue.setMaximumValue(1000);
		cValue.setDefaultValue(0);
		cValue.setValue(0f);
		cValue.setDescription("Value in Hz");
		
		cKilo = defineControlPort(KILO_PORT);
		cKilo.setMinimumValue(0);
		cKilo.setMaximumValue(20);
		cKilo.setDefaultValue(0);
		cKilo.setValue(0f);
		cKilo.setPreferredDisplayMode(ControlPort.DisplayMode.SWITCH);
		cKilo.setDisplayMode(ControlPort.DisplayMode.SWITCH);
		ArrayList<String> names = new ArrayList<String> () ;
		// Twenty-one state names, 0 through 20, one for each switch position of the KHz control.
		for( int i = 0 ; i <= 20 ; ++i ) {
			names.add(Integer.toString(i));
		}
		cKilo.setStateNames(names);
		cKilo.setDescription("Value in KHz");
	}

	@Override
	public void init(DspContext ctx) {
		
	}

	@Override
	public void execute() {
		// The kHz value is truncated before scaling; e.g. KHz 2.7 and Hz 440 give 2000 + 440 =
		// 2440.
		out.setValue((int)cKilo.getValue() * 1000 + cValue.getValue() ); 
	}

	@Override
	protected void addScripts( ComponentModel m ) {		
		// Generates the same formula with port names passed through cify, so the script matches
		// execute.
		m.setExec ( new Script ( "exec", 
								String.format("$%s = ((int)( $%s )) * 1000 + $%s ;", 
												cify(OUTPUT_PORT),
												cify(KILO_PORT),
												cify(VALUE_PORT)						 
									 ) ) ) ;
	}

}
