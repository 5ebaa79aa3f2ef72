/*
 * Outputs a constant equal to the sample rate times a duration given as seconds plus milliseconds,
 * which turns a time into a sample count. The constructor defines the output port and two bounded
 * control ports. init replaces the placeholder rate with the context's rate, and execute
 * recomputes the value on every call. addScripts emits the same formula as a script.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.graph.OutputPort;
import dsp.script.ComponentModel;
import dsp.script.Script;

public class ConstantRate extends Component {
	
	public final static String TYPE_NAME="Const SR";
	
	final static String OUTPUT_PORT = "Out";
	final static String SECS_PORT = "Secs";
	final static String MILLIS_PORT = "Millis";

	/**
	 * Transient, so Java serialization skips these port references; the constructor sets them and
	 * execute reads them directly.
	 */
	transient OutputPort out = null;
	transient ControlPort cSeconds = null;
	transient ControlPort cMillis = null;
	/**
	 * Placeholder used until init() reads the context's rate.
	 */
	transient double sampleRate = 44100;
	
	public ConstantRate(String assignedName) {
		super(TYPE_NAME , assignedName ) ;
		setDescription ("Generate constant value in the sample rate range: sampleRate*(Sec+Millis/1000)");
		
		out = defineOutputPort(OUTPUT_PORT);
		out.setDescription("sampleRate*(Sec+Millis/1000)");
		cSeconds = defineControlPort(SECS_PORT);
		cSeconds.setMinimumValue(0);
		cSeconds.setMaximumValue(1);
		cSeconds.setDefaultValue( 0.5f );
		// Setting the current value as well as the default makes the output 22050 at 44100 Hz
		// before any change.
		cSeconds.setValue(0.5f);
		cSeconds.setDescription("Value in seconds");
		cMillis = defineControlPort(MILLIS_PORT);
		cMillis.setMinimumValue(0);
		cMillis.setMaximumValue(1000);
		cMillis.setDefaultValue( 0 );
		cMillis.setValue(0);
		cMillis.setDescription("Value in milliseconds");
	}

	@Override
	public void init(DspContext ctx) {
		sampleRate = ctx.getSampleRate();
	}

	@Override
	public void execute() {
		// E.g. 0.5 s plus 250 ms at 44100 Hz gives 33075. The maximum is two seconds' worth of
		// samples.
		out.setValue( (float)(sampleRate * (cSeconds.getValue() + (cMillis.getValue()/1000f))) ); 		
	}

	/**
	 * Only an exec script is set, so the generated code holds no state of its own.
	 */
	@Override
	protected void addScripts( ComponentModel m ) {		
		// $sampleRate is read from the script context; the formula must match execute().
		m.setExec ( new Script ( "exec", String.format("$%s = (float)( $sampleRate * ( $%s + $%s / 1000.f) );", 
						cify(OUTPUT_PORT),										
						cify(SECS_PORT),
						cify(MILLIS_PORT)
						 ) ) ) ;
	}

}
