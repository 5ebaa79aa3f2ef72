/*
 * Low-pass filters the input through four identical one-pole stages in series, then scales the
 * result by a decibel gain. init takes the sample rate and clears the four stage states. execute
 * recomputes the coefficient and gain from the controls on every sample, so control changes take
 * effect at once, and it carries the stage states across calls. addScripts writes the same filter
 * as data, init and exec script blocks.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.script.ComponentModel;
import dsp.script.Script;

public class LowPassFilter extends Component {
	public static final String LPF_TYPE_NAME = "Low-pass filter";
	public static final String CONTROL_GAIN = "Gain";
	public static final String CONTROL_FREQ = "Freq";
	public static final String INPUT_SIGNAL = "In";
	public static final String OUTPUT_SIGNAL = "Out";
	/**
	 * lf is the per-stage coefficient, f1p0 to f1p3 are the outputs of the four stages kept
	 * between samples, and lg is the linear gain.
	 */
	double lf,f1p0,f1p1,f1p2,f1p3, lg;
	
	ControlPort gainPort, freqPort;
	double sampleRate = 44100;
	
	static final double vsa = (1.0 / 4294967295.0);
	
	public LowPassFilter(String assignedName) {
		super(LPF_TYPE_NAME, assignedName);
		
		defineInputPort(INPUT_SIGNAL).setDescription("Input signal");
		defineOutputPort(OUTPUT_SIGNAL).setDescription("Output signal");
		
		gainPort = defineControlPort(CONTROL_GAIN);
		gainPort.setMinimumValue(-24);
		gainPort.setMaximumValue(24);
		gainPort.setDefaultValue(0);
		gainPort.setDescription("Gain");
		
		freqPort = defineControlPort(CONTROL_FREQ);
		freqPort.setMinimumValue(30);
		freqPort.setMaximumValue(7000);
		freqPort.setDefaultValue(880);
		freqPort.setDescription("Cutoff frequency");
	}

	@Override
	public void init(DspContext ctx) {
		// Until init runs the rate stays at 44100, and that rate sets how Freq maps to the
		// coefficient.
		sampleRate = ctx.getSampleRate();
		f1p0 = 0.;
		f1p1 = 0.;
		f1p2 = 0.;
		f1p3 = 0.;
	}

	@Override
	public void execute() {
		// Converts decibels to linear amplitude: 0 dB gives 1, -24 dB gives about 0.063, and +24
		// dB gives about 15.85.
		lg = java.lang.Math.pow(10.0,gainPort.getValue()/20.0f);
		double lowFreq = freqPort.getValue();
		// At 880 Hz and 44100 Hz, sin(π · 0.01995) ≈ 0.0627, so lf ≈ 0.125.
		lf = 2 * java.lang.Math.sin( Math.PI * ( lowFreq / sampleRate));
	
		float sample = getInputValue(INPUT_SIGNAL);
		// Each stage moves lf of the way toward its input. The stages update in order, so each one
		// reads the value its predecessor computed for this same sample. The small constant vsa is
		// added to the first stage only.
		f1p0  += ( lf * ( sample   - f1p0)) + vsa;
		f1p1  += ( lf * ( f1p0 - f1p1));
		f1p2  += ( lf * ( f1p1 - f1p2));
		f1p3  += ( lf * ( f1p2 - f1p3));
		
		// The output is the last stage, scaled by the gain.
		setOutputValue(OUTPUT_SIGNAL, (float)( f1p3 * lg));
	}
	
	@Override
	protected void addScripts(ComponentModel m) {
		String pout = cify(OUTPUT_SIGNAL);
		String pgain = cify(CONTROL_GAIN);
		String pfreq = cify(CONTROL_FREQ);
		String pin = cify(INPUT_SIGNAL);

		m.setData(new Script("data",
				"\tdouble $lf; // Frequency\r\n" + 
				"\tdouble $f1p0; // Poles ...\r\n" + 
				"\tdouble $f1p1;\r\n" + 
				"\tdouble $f1p2;\r\n" + 
				"\tdouble $f1p3;\r\n" + 
				"\tdouble $lg; // low gain\r\n" + 
				"   double $vsa; // very small amount\r\n" + 
				"   double $mathpi; // very small amount\r\n" 
				
		));
		
		// Besides clearing the stages, the script init sets the constants that the Java class
		// takes from a static field and Math.PI.
		m.setInit(new Script("init",
				"$vsa = (1.0 / 4294967295.0);\r\n" + 
				"$mathpi = 3.1415926535897932384626433832795;\r\n" + 
				"$f1p0 = 0.;\r\n" + 
				"$f1p1 = 0.;\r\n" + 
				"$f1p2 = 0.;\r\n" + 
				"$f1p3 = 0.;\r\n"
		));

		m.setExec(new Script("exec", 
		"\t\t$lg = #math:pow(10, $"+pgain+" / 20);\r\n" + 
		"\t\tdouble $lowFreq = $"+pfreq+";\r\n" + 
		"\t\t$lf = 2 * #math:sin( $mathpi * ( $lowFreq / $sampleRate));\r\n" + 
		"\t\tfloat $sample = $"+pin+";\r\n" + 
		"\t\t$f1p0  += ( $lf * ( $sample   - $f1p0)) + $vsa;\r\n" + 
		"\t\t$f1p1  += ( $lf * ( $f1p0 - $f1p1));\r\n" + 
		"\t\t$f1p2  += ( $lf * ( $f1p1 - $f1p2));\r\n" + 
		"\t\t$f1p3  += ( $lf * ( $f1p2 - $f1p3));\r\n" + 
		"\t\t$"+pout+" = (float)( $f1p3 * $lg);\r\n")
		);
	}

}
