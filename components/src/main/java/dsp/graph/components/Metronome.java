/*
 * Produces a pulse train whose output is 1 for the first part of each period and 0 for the rest,
 * with the period set by tempo and note subdivision. init and end reset the sample counter t.
 * execute recomputes the period and pulse length from the controls on every sample, compares t
 * against them and advances t by one. addScripts emits the same logic as script blocks, with the
 * state held in script data fields.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.graph.OutputPort;
import dsp.script.ComponentModel;
import dsp.script.Script;

import java.util.ArrayList;

public class Metronome extends Component {
	public static final String TEMPO_TYPE_NAME = "Metronome";
	public static final String CONTROL_TEMPO = "Tempo";
	public static final String CONTROL_EMIT = "Emit";
	public static final String CONTROL_PULSE = "Pulse";

	public static final String OUTPUT_SIGNAL = "Out";

	double sampleRate = 44100;

	OutputPort out;
	ControlPort cEmit;
	ControlPort cTempo;
	ControlPort cPulseWidth;
	
	/**
	 * Counts samples since the current period started; starting at 0 means the first pulse begins
	 * on the first sample.
	 */
	long t = 0;
	int emit;
	float bpm;
	int periodInSamples;
	int pulseEnd;
	
	public Metronome(String assignedName) {
		super(TEMPO_TYPE_NAME, assignedName);
		
		setDescription("Emits a pulse at regular intervals");

		out = defineOutputPort(OUTPUT_SIGNAL);
		out.setDescription("Output signal");
		
		cTempo = defineControlPort(CONTROL_TEMPO);
		cTempo.setDescription("Tempo in BPM");
		cTempo.setMinimumValue(10f);
		cTempo.setMaximumValue(240f);
		cTempo.setDefaultValue(120f);
		cTempo.setValue(120f);
		
		cEmit = defineControlPort(CONTROL_EMIT);
		cEmit.setDescription("Fractional notes to emit");
		cEmit.setMinimumValue(0);
		cEmit.setMaximumValue(4);
		cEmit.setDefaultValue(2);
		cEmit.setDisplayMode(ControlPort.DisplayMode.SWITCH);
		// The Emit value indexes these names and is also used as a power of two that divides the
		// beat.
		ArrayList<String> cEmitStates = new ArrayList<String>();
		cEmitStates.add("1/1"); // 2^0
		cEmitStates.add("1/2"); // 2^1
		cEmitStates.add("1/4"); // 2^2
		cEmitStates.add("1/8"); // 2^3
		cEmitStates.add("1/16"); // 2^4
		cEmit.setStateNames(cEmitStates);
		cEmit.setValue(2);
		
		cPulseWidth = defineControlPort(CONTROL_PULSE);
		cPulseWidth.setDescription("Control pulse width in %");
		cPulseWidth.setMinimumValue(0);
		cPulseWidth.setMaximumValue(100);
		cPulseWidth.setDefaultValue(20);
		cPulseWidth.setValue(20);
	}

	@Override
	public void init(DspContext ctx) {
		sampleRate = ctx.getSampleRate();
		t = 0;
	}

	@Override
	public void execute() {
		emit = (int)cEmit.getValue();
		bpm = cTempo.getValue();		
		// calculate period based on emit and bpm
		periodInSamples = (int) (sampleRate * 60 / bpm / (1 << emit));
		// With a 20 % width this is 0.2 · 5512 = 1102.4, truncated to 1102 samples high. A width
		// of 0 gives a pulseEnd of 0, so the output stays 0.
		pulseEnd = (int) ( cPulseWidth.getValue() / 100f * periodInSamples );
		
		// Because the period is recomputed on every sample, raising the tempo or Emit can leave t
		// past the new period; this check then restarts the cycle.
		if(t >= periodInSamples) {
			t=0;
			// The test below sets the final value for this sample, so this 1 only holds when
			// pulseEnd is above 0.
			out.setValue(1);
		}
		if ( t < pulseEnd ) {
				out.setValue(1);
		} else {
				out.setValue(0);
		}
		t++;
	}

	@Override
	public void end(DspContext ctx) {
		t = 0;
	}
	
	@Override
	protected void addScripts(ComponentModel m) {
		m.setData(new Script("data",
		"    \tlong $t;\r\n" + 
		"\tint $emitt;\r\n" + 
		"\tfloat $bpm;\r\n" + 
		"\tint $periodInSamples;\r\n" +
		"\tint $pulseEnd;\r\n" 
		)
		);
		m.setInit(new Script("init", 
		"\t$t = 0;\r\n")
		);

		String pout = cify(OUTPUT_SIGNAL);
		String ptempo = cify(CONTROL_TEMPO);
		String pemit = cify(CONTROL_EMIT);
		String ppulse = cify(CONTROL_PULSE);

		// The exec script mirrors execute, with $emitt holding the integer Emit value.
		m.setExec(new Script("exec", 
		"\t\t$emitt = (int)($"+pemit+");\r\n" + 
		"\t\t$bpm = $"+ptempo+";\r\n" + 		
		"\t\t$periodInSamples = (int) (($sampleRate*60 / $bpm) / (1<<$emitt));\r\n" + 
		"\t\t$pulseEnd = (int) (($"+ppulse+"/100) * $periodInSamples);\r\n" +
		
		"\t\tif($t >= $periodInSamples) {\r\n" + 
		"\t\t\t$t=0;\r\n" + 
		"\t\t\t$"+pout+" = 1;\r\n" + 
		"\t\t} \r\n" + 
		
		"\t\tif ( $t < $pulseEnd ) {\r\n" + 
		"\t\t\t\t$"+pout+" = 1;\r\n" + 
		"\t\t} else {\r\n" + 
		"\t\t\t\t$"+pout+" = 0;\r\n" + 
		"\t\t}\r\n" + 
		"\t\t$t++;\r\n")
		);
	}

}
