/*
 * Turns key events into a frequency output and an envelope-shaped amplitude output. keyPressed
 * sets Freq, shifted by the Octave control, and restarts the Adsr with the key down. keyReleased
 * only changes the key state, and execute writes one envelope value to Amp per call. The four
 * envelope controls are copied into the Adsr in init and again through valueChanged whenever one
 * changes.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.Note;
import dsp.graph.Component;
import dsp.graph.ControlChangeListener;
import dsp.graph.ControlPort;
import dsp.graph.OutputPort;
import dsp.math.Adsr;

import java.util.ArrayList;

/**
 * A monophonic keyboard that outputs the frequency of the pressed key
 * and an ADSR shaped amplitude.
 */
public class MonophonicKeyboard extends Component implements ControlChangeListener, KeyboardComponent {

	public static final String MONOKEY_TYPE_NAME = "Monophonic Keyboard";
	
	public static final String CONTROL_ATTACK = "Attack";
	public static final String CONTROL_DECAY = "Decay";
	public static final String CONTROL_SUSTAIN = "Sustain";
	public static final String CONTROL_RELEASE = "Release";
	
	public static final String FREQ_OUTPUT_SIGNAL = "Freq";
	public static final String AMP_OUTPUT_SIGNAL = "Amp";

	private static final String CONTROL_OCTAVE = "Octave";


	
	OutputPort outFrequency;
	OutputPort outAmp;
	
	ControlPort cAttack;
	ControlPort cDecay;
	ControlPort cSustain;
	ControlPort cRelease;
	ControlPort cOctave;
	
	
	/**
	 * Replaced by the context's rate in init.
	 */
	double sampleRate = 44100;
	Adsr adsr = new Adsr();

	
	public MonophonicKeyboard(String assignedName) {
		super(MONOKEY_TYPE_NAME, assignedName);

		setBenchComponent(true);
		setCanChangeBenchState(false);
		// Define IO and attach documentation
		outFrequency = defineOutputPort(FREQ_OUTPUT_SIGNAL);
		outAmp = defineOutputPort(AMP_OUTPUT_SIGNAL);
		outFrequency.setDescription("Output - frequency");
		outAmp.setDescription("Output - amplitude");
		
		cAttack = defineControlPort(CONTROL_ATTACK);
		cAttack.setMinimumValue(0);
		cAttack.setMaximumValue(1);
		cAttack.setDefaultValue(0.1f);
		cAttack.addControlChangeListener(this);
		cAttack.setDescription("Attack time in seconds");
		
		cDecay = defineControlPort(CONTROL_DECAY);
		cDecay.setMinimumValue(0);
		cDecay.setMaximumValue(1);
		cDecay.setDefaultValue(0.7f);
		cDecay.addControlChangeListener(this);
		cDecay.setDescription("Decay time in seconds");
		
		cSustain = defineControlPort(CONTROL_SUSTAIN);
		cSustain.setMinimumValue(0);
		cSustain.setMaximumValue(1);
		cSustain.setDefaultValue(0.8f);
		cSustain.addControlChangeListener(this);
		cSustain.setDescription("Sustain value");
		
		cRelease = defineControlPort(CONTROL_RELEASE);
		cRelease.setMinimumValue(0);
		cRelease.setMaximumValue(1);
		cRelease.setDefaultValue(0.5f);
		cRelease.addControlChangeListener(this);
		cRelease.setDescription("Release time in seconds");
		
		
		// Octave has no listener; keyPressed reads it on every key.
		cOctave = defineControlPort(CONTROL_OCTAVE);
		cOctave.setMinimumValue(0);
		cOctave.setMaximumValue(5);
		cOctave.setDefaultValue(3);
		cOctave.setDisplayMode(ControlPort.DisplayMode.SWITCH);
		cOctave.setDescription("Octave of the leftmost C note");
		ArrayList<String> cOctStates = new ArrayList<>();
		// Names 0 to 5, one per octave value.
		for (int i = (int)cOctave.getMinimumValue(); i < cOctave.getMaximumValue() + 1; i++)
			cOctStates.add("" + i);
		cOctave.setStateNames(cOctStates);
		
	}
	
	

	@Override
	public void init(DspContext ctx) {
		// The Adsr gets the sample rate together with the current control values, so settings made
		// before init take effect.
		sampleRate = ctx.getSampleRate();	
		adsr.setSampleRate(sampleRate);
		adsr.setAttack(cAttack.getValue());
		adsr.setDecay(cDecay.getValue());
		adsr.setSustainLevel(cSustain.getValue());
		adsr.setRelease(cRelease.getValue());
	}
 
	

	@Override
	public void execute() {
		// Each call writes the envelope's next value to Amp.
		outAmp.setValue((float)adsr.process());
	}


	@Override
	public void keyPressed(int octave, Note note, float velocity) {
		// Example: a key in octave 1 with Octave at 3 sounds in octave 4.
		octave = octave + (int)cOctave.getValue();
		outFrequency.setValue((float) note.frequency(octave));
		// Amp is zeroed and the envelope reset before the key-down, so each press starts a fresh
		// envelope rather than continuing the previous one.
		outAmp.setValue(0);	// reset output amplitude
		adsr.reset();
		adsr.keyStateChange(true);
	}

	
	@Override
	public void keyReleased(int octave, Note note) {
		// Only the envelope is told; Freq keeps the last pressed note's frequency while the
		// release plays out.
		adsr.keyStateChange(false);
	}



	/**
	 * Pressure and pitch bend have no effect on this component.
	 */
	@Override
	public void keyModified(int octave, Note note, float pressure) {
		
	}



	@Override
	public void pitchBendChange(float value) {
		
	}



	@Override
	public void valueChanged(ControlPort p) {
		// Routes each control to its Adsr setter by identity; Octave never arrives here because no
		// listener was registered for it.
		if (p == cAttack) {
			adsr.setAttack(p.getValue());
		} else if (p == cDecay) {
			adsr.setDecay(p.getValue());
		} else if (p == cSustain) {
			adsr.setSustainLevel(p.getValue());
		} else if (p == cRelease) {
			adsr.setRelease(p.getValue());
		}
		

	}

}
