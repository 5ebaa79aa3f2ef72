/*
 * Turns keyboard key events and pitch-bend control changes into MIDI messages, packs each one into
 * a float and queues it. execute hands one queued value to the MIDI output per call and outputs 0
 * when the queue is empty. Channel, octave offset and velocity come from control ports, read at
 * the time of each event. The concurrent queue lets events be added while execute polls. The
 * component is fixed to the bench.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.Note;
import dsp.graph.Component;
import dsp.graph.ControlChangeListener;
import dsp.graph.ControlPort;
import dsp.graph.OutputPort;
import dsp.midi.MidiDataType;
import dsp.midi.MidiMessageHelper;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.ShortMessage;

public class MidiKeysEmulator extends Component implements KeyboardComponent, ControlChangeListener {
	OutputPort out;
	ControlPort velocity;
	ControlPort pitchBend;
	ControlPort channel;
	ControlPort octave;
	
	/**
	 * When several events arrive between execute calls, they are emitted one per call in arrival
	 * order.
	 */
	ConcurrentLinkedQueue<Float> messages = new ConcurrentLinkedQueue<Float>();
	
	public MidiKeysEmulator(String assignedName) {
		super("Midi Keys Emulator", assignedName);
		
		out = defineOutputPort("MIDI out");
		out.setDataType(new MidiDataType());
		
		velocity = defineControlPort("Velocity");
		velocity.setMinimumValue(0);
		velocity.setMaximumValue(1);
		velocity.setDefaultValue(1);
		
		pitchBend = defineControlPort("P Bend");
		pitchBend.setMinimumValue(-1);
		pitchBend.setMaximumValue(1);
		pitchBend.setDefaultValue(0);
		pitchBend.addControlChangeListener(this);

		octave = defineControlPort("Octave");
		octave.setDisplayMode(ControlPort.DisplayMode.SWITCH);
		octave.setMinimumValue(0);
		octave.setMaximumValue(6);
		octave.setDefaultValue(0);
		// Seven steps, matching the state names "0" to "6".
		octave.setSteps(7);
		ArrayList<String> ch = new ArrayList<String>();
		for (int i = 0; i < 7; i++) {
			ch.add("" + (i));
		}
		octave.setStateNames(ch);

		channel = defineControlPort("Channel");
		channel.setDisplayMode(ControlPort.DisplayMode.SWITCH);
		channel.setMinimumValue(0);
		channel.setMaximumValue(15);
		channel.setDefaultValue(0);
		channel.setSteps(16);
		ArrayList<String> chx = new ArrayList<String>();
		for (int i = 0; i < 16; i++) {
			chx.add("" + (i));
		}
		channel.setStateNames(chx);
		
		setBenchComponent(true);
		setCanChangeBenchState(false);
	}

	@Override
	public void init(DspContext ctx) {
		messages.clear();
	}
	
	@Override
	public void execute() {
		// fire and forget approach
		Float f = messages.poll();
		if ( f==null ) {
			out.setValue(0);
		} else {
			out.setValue(f.floatValue());
		}
	}

	@Override
	public void keyPressed(int octave, Note note, float velocity) {
		try {
			// The note's octave is the key's octave plus the Octave control, truncated to int. The
			// velocity comes from the Velocity control, not from the velocity argument. If
			// building the message throws, the stack trace is printed and nothing is queued.
			ShortMessage sm = MidiMessageHelper.noteOn(getChannel(), (int)(octave + this.octave.getValue()), note, getVelocity());
			messages.add(MidiMessageHelper.makeFloatFromMessage(sm));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void keyModified(int octave, Note note, float pressure) {
	}

	@Override
	public void keyReleased(int octave, Note note) {
		try {
			ShortMessage sm = MidiMessageHelper.noteOff(getChannel(), (int)(octave + this.octave.getValue()), note, getVelocity());
			messages.add(MidiMessageHelper.makeFloatFromMessage(sm));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void pitchBendChange(float value) {
		// The value argument is not used; valueChanged reads the control's value itself.
		valueChanged(pitchBend);
	}

	@Override
	public void valueChanged(ControlPort p) {
		if(p==pitchBend){
			try {
				// Maps -1..1 onto the 14-bit bend range around its center of 8192: -1 gives 1, 0
				// gives 8192 and 1 gives 16383.
				ShortMessage sm = MidiMessageHelper.pitchBend(getChannel(), (int)(8192.0 + 8191.0 * p.getValue()));
				messages.add(MidiMessageHelper.makeFloatFromMessage(sm));
			} catch (InvalidMidiDataException e) {
				e.printStackTrace();
			}
		}
	}
	
	private byte getChannel(){
		// The cast truncates the control's float value; its 0 to 15 range fits a MIDI channel.
		return (byte) channel.getValue();
	}
	
	private byte getVelocity(){
		// Scales 0..1 to 0..127 with truncation, so 0.5 gives 63.
		return (byte) (127.0f * velocity.getValue());
	}
	
}
