/*
 * Gates an audio signal. Each sample is clamped and stored in a 256-sample window, and the sum of
 * absolute values over that window decides whether the gate should be open. A four-state machine
 * (off, rampup, on, rampdown) moves a gain linearly between 0 and 1 at rates set by Attack and
 * Decay. The output is the clamped input times that gain. init must run before execute because it
 * allocates the window and sets the sample rate; addScripts emits a script form of the same
 * algorithm with its own init and end steps.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.script.ComponentModel;
import dsp.script.Script;

/**
 * A primitive noise gate that will suppress low signals.
 * The window algorithm will ignore short transient sounds.
 * 
 */
public class NoiseGate extends Component {
	
	public static final String NOISE_GATE_TYPE_NAME = "Noise Gate";
	
	public static final String INPUT_SIGNAL = "In";
	public static final String CONTROL_SENSE = "Sense";
	public static final String CONTROL_ATTACK = "Attack";
	public static final String CONTROL_DECAY = "Decay";
	
	
	public static final String OUTPUT_SIGNAL = "Out";

	
	/**
	 * Lowest attack or decay time in seconds, which keeps the ramp step finite.
	 */
	private static final float SMALL_FLOAT = 1.f / 192000.f;
	
	double sampleRate;
	
	double amp; // output amplitude gate
	
	/**
	 * Circular buffer of the latest clamped inputs; windowPos is the slot the next sample
	 * overwrites.
	 */
	int windowSize;
	int windowPos;
	float[] window;
	
	/**
	 * Gate phase; it persists across execute calls and decides how amp changes on each sample.
	 */
	enum state { off, rampup, on, rampdown };
	state mystate;
	

	public NoiseGate(String assignedName) {
		super(NOISE_GATE_TYPE_NAME, assignedName);
		
		/*
		 *  Define IO and attach documentation.
		 */
		defineInputPort(INPUT_SIGNAL).setDescription("Signal input");

		ControlPort sense = defineControlPort(CONTROL_SENSE);
		ControlPort attack = defineControlPort(CONTROL_ATTACK);
		ControlPort decay = defineControlPort(CONTROL_DECAY);
		
		defineOutputPort(OUTPUT_SIGNAL).setDescription("Signal output");
		

		// Define control port default values and attach documentation.
		sense.setMinimumValue(0);
		sense.setMaximumValue(1);
		sense.setDefaultValue(0.5f);
		sense.setDescription("Sense defines energy threshold required for Noise Gate to open");
		sense.setValue(0.5f);
		
		attack.setMinimumValue(0);
		attack.setMaximumValue(1);
		attack.setDefaultValue(0.1f);
		attack.setDescription("Attack defines how quick Noise Gate is to open");
		attack.setValue(0.1f);
		
		decay.setMinimumValue(0);
		decay.setMaximumValue(1);
		decay.setDefaultValue(0.5f);
		decay.setDescription("Decay (seconds) defines how quick Noise Gate is to close");
		decay.setValue(0.5f);
		
	}

	/**
	 * 
	 * @see dsp.graph.Component#init(DspContext).
	 */
	@Override
	public void init(DspContext ctx) {
		sampleRate = ctx.getSampleRate();
		
		mystate = state.off;
		
		windowSize = 256;
		window = new float[windowSize];
		windowPos = 0;
		
		amp = 0;
	}
 
	/**
	 * 
	 * @see dsp.graph.Component#execute().
	 */
	@Override
	public void execute() {
		float in = getInputValue(INPUT_SIGNAL, 0);
		float sense = getInputValue(CONTROL_SENSE, 0.5f);
		float attack = getInputValue(CONTROL_ATTACK, 0.1f);
		float decay =  getInputValue(CONTROL_DECAY, 1.f);
		
		
		
		// The clamp keeps each window slot below 1, so the window sum stays below 256.
		if ( in > 0.99999f )
			in = 0.99999f;
		if ( in < -0.99999f )
			in = -0.99999f;

		// The Attack control's 0 to 1 becomes 0 to 0.1 seconds of ramp time.
		attack = 0.1f * attack; // normalized (sort of)
		
		
		// ignore small signal transients
		window[windowPos] = in;
		// The oldest slot is overwritten, so the sum covers the last 256 samples, with zeros in
		// slots not yet filled since init.
		windowPos = (windowPos + 1 ) % windowSize;
		double sum = 0;
		for ( int i = 0 ; i < windowSize ; i++ ) {
			sum += Math.abs( window[i] );
		}
		
		// Example: Sense 0.5 needs a window sum above 1.5, an average magnitude of about 0.0059
		// over 256 samples.
		boolean trigger = sum > 3.f * sense;
		
		switch (mystate) {
		// off and on hold amp fixed and only watch the trigger; the ramps begin on the next
		// sample.
		case off:
			if ( trigger )
				mystate = state.rampup;
			amp = 0;
			break;
		case on:
			if ( !trigger )
				mystate = state.rampdown;
			amp = 1;
			break;
		case rampup:
			// make sure we don't divide by zero
			if ( attack < SMALL_FLOAT ) 
				attack = SMALL_FLOAT;
			// Example: Attack 0.1 gives 0.01 s, and at 44100 Hz each sample adds about 0.00227, so
			// the gate opens in about 441 samples.
			amp += 1./(attack * sampleRate);
			if ( amp > 1. ) {
				amp = 1;
				mystate = state.on;
			}
			// Checked after the ramp, so a lost trigger sends the gate to rampdown even on the
			// sample where it reaches 1.
			if ( !trigger )
				mystate = state.rampdown;
			break;
		case rampdown:
			if ( decay < SMALL_FLOAT ) 
				decay = SMALL_FLOAT;
			// Example: Decay 0.5 at 44100 Hz subtracts 1/22050 per sample, closing from full gain
			// in half a second.
			amp -= 1./(decay * sampleRate);
			if ( amp < 0 ) {
				amp = 0;
				mystate = state.off;
			}
			// A returning trigger turns the gate back to rampup from its current level, even on
			// the sample where it reached 0.
			if ( trigger ) {
				mystate = state.rampup;
			}
			break;
		}
		
		setOutputValue(OUTPUT_SIGNAL, (float)amp * in);
	}
	
	@Override
	protected void addScripts(ComponentModel m) {
		// The data script declares the states as ints 0 to 3 in place of the enum, plus adjAttack,
		// so that the scaled attack leaves $attack unchanged.
		m.setData(new Script("data", ""
				+ "\tdouble $amp;\r\n"
				+ "\tint $windowSize;\r\n"
				+ "\tint $windowPos;\r\n"
				+ "\tfloat[] $window;\r\n"
				+ "\tint $state_off;\r\n"
				+ "\tint $state_rampup;\r\n"
				+ "\tint $state_on;\r\n"
				+ "\tint $state_rampdown;\r\n"
				+ "\tint $mystate;\r\n"
				+ " float $SMALL_FLOAT;\r\n"
				+ " float $adjAttack;\r\n"
				+ ""
				));
		
		// Init sets the state codes, allocates the window with #makeFloat and zero-fills it.
		m.setInit(new Script("init", "" 
				+ "\t\t$amp = 0.;\r\n"
				+ "\t\t$state_off = 0;\r\n"
				+ "\t\t$state_rampup = 1;\r\n"
				+ "\t\t$state_on = 2;\r\n"
				+ "\t\t$state_rampdown=3;\r\n"
				+ " \t$SMALL_FLOAT = 1.f/192000.f;\r\n"
				+ "\r\n"
				+ "\t\t$windowSize = 256;\r\n"
				+ "\t\t$window = #makeFloat( $windowSize);\r\n"
				+ "\t\t$windowPos = 0;\r\n"
				+ "\t\t$mystate = $state_off;\r\n"
				+ "\t\tfor ( int $i = 0 ; $i < $windowSize ; $i++ ) {\r\n"
				+ "\t\t\t$window[$i] = 0.f;\r\n"
				+ "\t\t}\r\n"
				));
		
		// Exec follows execute step by step: clamp, window update, trigger test, then the
		// four-state ramp.
		m.setExec(new Script("exec", "" 
				+ "\t\tif ( $in > .99999f ) $in = .99999f;\r\n"
				+ "\tif ( $in < -.99999f ) $in = -.99999f;\r\n"
				+ "\t$adjAttack = 0.1f * $attack;\r\n"
				+ "\t\r\n"
				+ "\t$window[$windowPos] = $in;\r\n"
				+ "\t$windowPos = ($windowPos+1) % $windowSize;\r\n"
				+ "\tdouble $sum = 0.;\r\n"
				+ "\tfor ( int $i = 0 ; $i < $windowSize ; $i ++ ) {\r\n"
				+ "\t\t$sum += #math:abs( $window[$i]);\r\n"
				+ "\t}\r\n"
				+ "\tint $trigger = ($sum > 3. * $sense) ? 1 : 0;\r\n"
				+ "\r\n"
				+ "\tif ( $mystate == $state_off ) {\r\n"
				+ "\t\tif ( $trigger == 1) {\r\n"
				+ "\t\t\t$mystate = $state_rampup;\r\n"
				+ "\t\t}\r\n"
				+ "\t\t$amp = 0;\r\n"
				+ "\t}\r\n"
				+ "\telse if ( $mystate == $state_on ) {\r\n"
				+ "\t\tif ( $trigger == 0 ) {\r\n"
				+ "\t\t\t$mystate = $state_rampdown;\r\n"
				+ "\t\t}\r\n"
				+ "\t\t$amp = 1;\r\n"
				+ "\t}\r\n"
				+ "\telse if ( $mystate == $state_rampup ) {\r\n"
				+ "\t\t// make sure we don't divide by zero\r\n"
				+ "\t\tif ( $adjAttack < $SMALL_FLOAT ) \r\n"
				+ "\t\t\t$adjAttack = $SMALL_FLOAT;\r\n"
				+ "\t\t$amp += 1/($adjAttack * $sampleRate);\r\n"
				+ "\t\tif ( $amp > 1. ) {\r\n"
				+ "\t\t\t$amp = 1;\r\n"
				+ "\t\t\t$mystate = $state_on;\r\n"
				+ "\t\t}\r\n"
				+ "\t\tif ( $trigger == 0 ) {\r\n"
				+ "\t\t\t$mystate = $state_rampdown;\r\n"
				+ "\t\t}\r\n"
				+ "\t}\r\n"
				+ "\telse if ( $mystate == $state_rampdown ) {\r\n"
				+ "\t\tif ( $decay < $SMALL_FLOAT ) \r\n"
				+ "\t\t\t$decay=$SMALL_FLOAT;\r\n"
				+ "\t\t$amp -= 1/($decay * $sampleRate);\r\n"
				+ "\t\tif ( $amp < 0 ) {\r\n"
				+ "\t\t\t$amp = 0;\r\n"
				+ "\t\t\t$mystate = $state_off;\r\n"
				+ "\t\t}\r\n"
				+ "\t\tif ( $trigger == 1 ) {\r\n"
				+ "\t\t\t$mystate = $state_rampup;\r\n"
				+ "\t\t}\r\n"
				+ "\t}\r\n"
				+ "\t$out = (float) ($amp * $in);\r\n"
				));
		
		// Frees the window allocated in the init script.
		m.setEnd(new Script("end", "" 
				+ "#makeFree($window);\n"
				));
	}

}
