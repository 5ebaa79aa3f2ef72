package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.midi.MidiDataType;
import dsp.midi.MidiMessageHelper;
import dsp.script.ComponentModel;
import dsp.script.Script;

import javax.sound.midi.ShortMessage;

/**
 * Turns one monophonic MIDI line, such as one MidiMuxer output, into control signals. Each value
 * holds between messages and is written on every tick.
 */
public class MidiSynthDriver extends Component {
	
	InputPort in;
	OutputPort trigger, velocity, frequency, aftertouch, program, mute; 

	float triggerValue = 0;
	float velocityValue = 0;
	float frequencyValue = 0;
	float aftertouchValue = 0;
	float pitchbendValue = 0;
	float programValue = 0;
	float muteValue = 0;
	
	// persistent over multiple execution rounds
	int midiNote = 0;

	MidiDataType midiDataType = new MidiDataType();
	
	public MidiSynthDriver(String assignedName) {
		super("Midi Synth Driver", assignedName);
		in = defineInputPort("MIDI in");
		in.setDescription("Input from MIDI Multiplexer");
		in.setDataType(new MidiDataType());
		trigger = defineOutputPort("Trigger");
		trigger.setDescription("Trigger signal for this monophonic line (1 key on, 0 key off)");
		frequency = defineOutputPort("Frequency");
		frequency.setDescription("Note frequency for this monophonic line (Hz)");
		velocity = defineOutputPort("Velocity");
		velocity.setDescription("Velocity for this monophonic line (0-1)");
		aftertouch = defineOutputPort("Aftertouch");
		aftertouch.setDescription("Aftertouch signal for this monophonic line  (0-1)");
		program = defineOutputPort("Program");
		program.setDescription("Program selector for this monophonic line (0-127, 0 is default preset)");
		mute = defineOutputPort("Mute");
		mute.setDescription("Mute all for this monophonic line (1 normal, 0 mute)");
	}

	@Override
	public void init(DspContext ctx) {
		// base values
		triggerValue = 0;
		velocityValue = 0;
		frequencyValue = 0;
		pitchbendValue = 0;
		programValue = 0;
		muteValue = 0;
		aftertouchValue = 0;
		midiNote = 0;
	}

	@Override
	public void execute() {
		float value = in.getValue();
		// Zero input carries no message; the held values are still written out below.
		if ( value != 0 ) {
			ShortMessage mm = midiDataType.convert(value);
			processMessage(mm, value);
		}
		
		trigger.setValue(triggerValue);
		velocity.setValue(velocityValue);
		frequency.setValue(frequencyValue);
		aftertouch.setValue(aftertouchValue);
		program.setValue(programValue);
		mute.setValue(muteValue);
	}
	

	// -----------------------------

	// MIDI events processing
	private void processMessage(ShortMessage mm, float value ) {
		// midi status operation 
		//
		//	we only hande CHANNEL messages which are 8..14
		//	
		/*
		* STATUS BYTE
		*   0  0-2  1
		* 	1-3  4-6  0,1..F
		* 	start message and identify group, 
		* 	// system exclusive and timing data are special
		* 	8	note off byte 1=key (0-127) btye 2=release vel
		* 	9	note on byte 1=key (0-127) btye 2=velocity
		* 	A	poly pressure byte 1=key (0-127) btye 2=pressure
		* 	B	control change byte 1=controller number btye 2=value
		* 	B 78 0 All Sound Off
		* 	B 79 0 Reset All Controllers
		* 	B 7A 0 local control 0 = local off (value=127 on)
		* 	B 7B 0 All notes off (also turns local control on)
		* 	B 7C 0 omni mode off
		* 	B 7D 0 omni mode on
		* 	B 7E M mono mode on (M-1 voices, or all channels less omitted if 0)
		* 	B 7F 0 poly mode on
		* 	C	program change byte 1=MIDI program (patch) - byte 2 not used
		* 	D	channel pressure byte 1=pressure - byte 2 not used
		* 	E	pitch bend byte1=1st 7 bits (01111111) byte2=2nd 7 bits (01111111)
		* 
		*/
		// now switch on the command - the status without its channel - indicates message type 
		switch ( mm.getCommand() ) {
		case ShortMessage.NOTE_OFF:
			// note off
			{
				// Only the trigger drops; frequency, velocity and the other values keep their last
				// setting.
				triggerValue = 0;
			}
			break;
		case ShortMessage.NOTE_ON:
		{
			// note on
			midiNote = 127 & mm.getData1();
			int velocity = 127 & mm.getData2();
			
			// new note - trigger it
			triggerValue = 1;
			// convert midi note to frequency
			frequencyValue = MidiMessageHelper.frequencyFromMidiNote(midiNote, pitchbendValue);
			// Scaled to 0..1; velocity 64 gives about 0.504.
			velocityValue = (float)(velocity / 127.);
			// unmute as well
			muteValue = 1;
			break;
		}
		case ShortMessage.POLY_PRESSURE:
			// poly pressure
			{
				int val = mm.getData2();
				// Scaled to 0..1; the key in data1 is not checked.
				aftertouchValue = (float)(val / 127.);
			}
			break;
		case ShortMessage.PROGRAM_CHANGE:
			// program change 
			{
				programValue = mm.getData1();
			}
			break;
		case ShortMessage.CHANNEL_PRESSURE:
			// channel pressure
			{
				int val = mm.getData1();
				// Scaled to 0..1, as poly pressure is.
				aftertouchValue = (float)(val / 127.);
			}
			break;
		case ShortMessage.PITCH_BEND:
			// pitch bend byte1=1st 7 bits (01111111) byte2=2nd 7 bits (01111111)
			{
				int b1 = mm.getData1();
				int b2 = mm.getData2();
				// 14-bit value with data2 as the high seven bits. For b1=0, b2=64, res is 8192,
				// and the bend comes out 0.
				int res = ( 0x7f & b2 ) << 7 | (  0x7f & b1 );
				// The range runs from -2.0 (res 0) to about 1.99976 (res 16383).
				pitchbendValue = (float) ( ( res - 8192. ) / 4096. );
				// pitch bend works also on frequency
				frequencyValue = MidiMessageHelper.frequencyFromMidiNote(midiNote, pitchbendValue);
			} 
			break;
		case ShortMessage.CONTROL_CHANGE:
			// we deal with Channel Mode Messages only
			// if it's the "All Sound Off" ( c = 120, v = 0) or "All Notes Off" (c = 123, v = 0) reset everything
			if ( ( mm.getData1() == 120 && mm.getData2() == 0 ) || ( mm.getData1() == 123 && mm.getData2() == 0 ) ) {
				// reset all values
				triggerValue = 0;
				velocityValue = 0;
				frequencyValue = 0;
				pitchbendValue = 0;
				programValue = 0;
				muteValue = 0;
				aftertouchValue = 0;
			}
			// else ... we have no use for the rest of the Channel Mode Messages
			break;
		default:
			// just ignore others
			break;
		}
	}

	/**
	 * The generated code mirrors execute and processMessage, but status values are compared
	 * without masking the channel.
	 */
	protected void addScripts(ComponentModel m) {
		
		m.setData(new Script( "data", 
				"	float $triggerValue ;\n" + 
				"	float $velocityValue;\n" + 
				"	float $frequencyValue;\n" + 
				"	float $aftertouchValue;\n" + 
				"	float $pitchbendValue;\n" + 
				"	float $programValue;\n" + 
				"	float $muteValue;\n" + 
				"	int $NOTE_ON;\n" + 
				"	int $NOTE_OFF;\n" + 
				"	int $POLY_PRESSURE;\n" + 
				"	int $PITCH_BEND;\n" + 
				"	int $PROGRAM_CHANGE;\n" + 
				"	int $CHANNEL_PRESSURE;\n" + 
				"	int $CONTROL_CHANGE;\n" + 
				"	int $midiNote;\n" + 
				"\n" + 
				";" 
				));

		m.setInit(new Script( "init", 
				"		$triggerValue = 0.f;\n" + 
				"		$velocityValue = 0.f;\n" + 
				"		$frequencyValue = 0.f;\n" + 
				"		$aftertouchValue = 0.f;\n" + 
				"		$pitchbendValue = 0.f;\n" + 
				"		$programValue = 0.f;\n" + 
				"		$muteValue = 0.f;\n" + 
				"	$NOTE_ON = 144;\n" + 
				"	$NOTE_OFF = 128;\n" + 
				"	$POLY_PRESSURE = 160;\n" + 
				"	$PITCH_BEND = 224;\n" + 
				"	$PROGRAM_CHANGE = 192;\n" + 
				"	$CHANNEL_PRESSURE = 208;\n" + 
				"	$CONTROL_CHANGE = 176;\n" + 
				"	$midiNote=0;\n" + 
				""));

		// Output variable names come from cify of the port names, so renaming a port changes the
		// generated names.
		m.setExec(new Script( "exec", 
				" if ( $midi_in != 0 ) {\n" + 
				" 	int $status = #midi:status($midi_in);\n" + 
				" 	int $data1 = #midi:data1($midi_in);\n" + 
				" 	int $data2 = #midi:data2($midi_in);\n" + 
				"	// now switch on status - indicates message type \n" + 
				"	if ( $status == $NOTE_ON ) {\n" + 
				"			$midiNote = $data1;\n" + 
				"			$triggerValue = 1;\n" + 
				"			$frequencyValue = #midi:frequencyWithBend($midiNote, $pitchbendValue);\n" + 
				"			$velocityValue = (float)($data2/127.);\n" + 
				"			$muteValue = 1;\n" + 
				"			\n" + 
				"	} else if ( $status == $NOTE_OFF ) {\n" + 
				"			$triggerValue = 0;\n" + 
				"	} else if ( $status == $POLY_PRESSURE ) {\n" + 
				"			$aftertouchValue = (float)($data2/127.);\n" + 
				"	} else if ( $status ==  $PITCH_BEND ) {\n" + 
				"			int $res = ( 0x7f & $data2 ) << 7 | (  0x7f & $data1 );\n" + 
				"			$pitchbendValue = (float) ( ( $res - 8192.f ) / 4096.f );\n" + 
				"			$frequencyValue = #midi:frequencyWithBend($midiNote, $pitchbendValue);\n" + 
				"	} else if ( $status ==  $PROGRAM_CHANGE ) {\n" +
				"			$programValue = $data1;\n" + 
				"	} else if ( $status == $CHANNEL_PRESSURE ) {\n" + 
				"			$aftertouchValue = (float)($data1/127.);\n" + 
				"	} else if ( $status == $CONTROL_CHANGE ) {\n" + 
				"			if ( ( $data1 == 120 && $data2 == 0 ) || ( $data1 == 123 && $data2 == 0 ) ) {\n" + 
				"				$triggerValue = 0;\n" + 
				"				$velocityValue = 0;\n" + 
				"				$frequencyValue = 0;\n" + 
				"				$pitchbendValue = 0;\n" + 
				"				$programValue = 0;\n" + 
				"				$muteValue = 0;\n" + 
				"				$aftertouchValue = 0;\n" + 
				"			}\n" + 
				"	}\n" + 
				" }\n" + 
				"	$" + cify(trigger.getName()) + " = $triggerValue;\n" + 
				"	$" + cify(velocity.getName()) + "= $velocityValue;\n" + 
				"	$" + cify(frequency.getName()) + "= $frequencyValue;\n" + 
				"	$" + cify(aftertouch.getName()) + "= $aftertouchValue;\n" + 
				"	$" + cify(program.getName()) + "= $programValue;\n" + 
				"	$" + cify(mute.getName()) + " = $muteValue;\n" 
				));

		m.setEnd(new Script( "end", 
				""));
	}	
	
	
	
}
