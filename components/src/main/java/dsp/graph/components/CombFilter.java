/*
 * Feedback comb filter whose delay is swept by a sine. Each sample it reads the buffer a modulated
 * distance behind the write position, stores the input plus gain times that value, and outputs the
 * input plus the read value. init sizes the one-second buffer to the sample rate and raises the
 * delay maximum to match, so it must come before execute. addScripts expresses the same state and
 * per-sample steps as data, init, exec and end scripts for the script model.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.script.ComponentModel;
import dsp.script.Script;

public class CombFilter extends Component
{
	public static final String COMB_TYPE_NAME = "Comb filter";
	public static final String INPUT_SIGNAL = "X";
	public static final String CONTROL_DELAY = "D";
	public static final String CONTROL_GAIN = "G";
	public static final String CONTROL_MODULATEDELAY = "M";
	public static final String CONTROL_MODULATEFREQ="MF";
	public static final String OUTPUT_SIGNAL = "Y";

	public CombFilter(String assignedName)
	{
		super(CombFilter.COMB_TYPE_NAME, assignedName);

		defineInputPort(CombFilter.INPUT_SIGNAL).setDescription("Signal input");
		ControlPort delay = defineControlPort(CombFilter.CONTROL_DELAY);
		ControlPort gain = defineControlPort(CombFilter.CONTROL_GAIN);
		ControlPort moddelay = defineControlPort(CombFilter.CONTROL_MODULATEDELAY);
		ControlPort modfreq =  defineControlPort(CombFilter.CONTROL_MODULATEFREQ);
		defineOutputPort(CombFilter.OUTPUT_SIGNAL).setDescription("Signal output");

		delay.setMinimumValue(1);
		delay.setMaximumValue(44100); // max value will be modified when initialized
		delay.setDefaultValue(500);
		delay.setDescription("Delay");

		gain.setMinimumValue(0.0f);
		gain.setMaximumValue(1.0f);
		gain.setDefaultValue(0.7f);
		gain.setDescription("Gain");
		
		moddelay.setMinimumValue(0.f);
		moddelay.setMaximumValue(5.f);
		moddelay.setDefaultValue(0.1f);
		moddelay.setDescription("Modulation amount (%)");
		
		modfreq.setMinimumValue(0.f);
		modfreq.setMaximumValue(10.f);
		modfreq.setDefaultValue(1.f);
		modfreq.setDescription("Modulation frequency");
	}

	float buf[];
	int pos = 0;
	double t;
	double dt;
	
	@Override
	public void init(DspContext ctx)
	{
		// Initialisation of the maximum capacity
		ControlPort delay = (ControlPort) getPort(CombFilter.CONTROL_DELAY);
		
		// init depends on the D port defined in the constructor; without it the delay limit cannot
		// be set.
		if ( delay == null ) {
			throw new RuntimeException("CombFilter has not been constructed correctly - missing ControlPort");
		}
		
		delay.setMaximumValue((float)ctx.getSampleRate());
				
		// One second of samples, so a delay at its maximum equals the buffer length.
		buf = new float[(int)ctx.getSampleRate()];		
		t = 0;
		// Time moves forward one sample period per execute and feeds the modulation sine.
		dt = 1. / ctx.getSampleRate();
	}

	// y[t] = x[t] + a*y[t-d]
	// 		d - delay
	// 		x - input
	// 		y - output
	// 		a - gain
	@Override
	public void execute()
	{
		// The second arguments are the fallbacks passed to getInputValue for each port.
		float in = getInputValue(INPUT_SIGNAL, 0f);
		float gain = getInputValue(CONTROL_GAIN, 0.5f);
		float delay = getInputValue(CONTROL_DELAY, 500f);
		float modCtrl = getInputValue(CONTROL_MODULATEDELAY, 1f);
		float mf = getInputValue (CONTROL_MODULATEFREQ, 1f );
		int bufLen = buf.length ;		
		// Modulation swings the delay by M percent of D; e.g. M 0.1 and D 500 give plus or minus
		// 0.5 samples, cycling MF times per second, with 6.28 standing for 2π.
		float modVal = (float) ( 0.01 * modCtrl * delay * Math.sin(6.28 *  mf * t ) );
		t += dt;
		// 2*bufLen keeps the sum positive before %, even when delay+modVal exceeds pos; e.g.
		// bufLen 44100, pos 10, delay 500 gives 43610. The int cast drops the fractional delay, and
		// the delay is held at bufLen, where modulation near the one-second maximum would wrap.
		int readpoint = (int) ( 2*bufLen + pos - Math.min(delay+modVal, bufLen) ) % bufLen;  
		// The buffer holds the recirculating signal, while the output adds the dry input to the
		// delayed value without applying gain.
		buf[pos] = in + gain * buf[ readpoint];
		setOutputValue(OUTPUT_SIGNAL, in + buf[readpoint] );
		pos = ( pos + 1 ) % bufLen;
	}
	
	@Override
	protected void addScripts( ComponentModel m ) 
	{
		// Names with $ are script variables; exec refers to the ports directly as $x, $g, $d, $m,
		// $mf and $y.
		m.setData (new Script ( "data" , 
					 "float [] $buf;\r\n" +
					 "int $pos;\r\n" +
					 "int $bufLen;\r\n" +
					 "double $t;\r\n" +
					 "double $dt;\r\n" ) ) ;
		
		m.setInit ( new Script ( "init" , 
				     "$pos = 0;\r\n" +
					 "$bufLen = (int) $sampleRate;\r\n" +
					 "$buf = #makeFloat( $bufLen );\r\n" +
					 "$t = 0;\r\n" +
					 "$dt = 1. / $sampleRate;\r\n" ) ) ;
		m.setExec ( new Script ( "exec", 
						"		float $modVal = (float) ( 0.01 * $m * $d * #math:sin(6.28 * $mf * $t) );\r\n" +
						"		$t += $dt;\n" +
						"		int $readpoint = ((int)( 2*$bufLen + $pos - #math:min($d+$modVal, $bufLen) )) % $bufLen;\r\n" +
						"		$buf[ $pos ] = $x + $g * $buf[ $readpoint ];\n" +
						"		$y = $x + $buf[ $readpoint ] ;\r\n" +
						"		$pos = ( $pos + 1 ) % $bufLen ;\n" ) ) ;
		// The end script releases the buffer allocated by the init script.
		m.setEnd(new Script ( "end", "#makeFree($buf);\n" ) ) ;
	}
}
