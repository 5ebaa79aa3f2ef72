package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.midi.MidiDataType;
import dsp.script.ComponentModel;
import dsp.script.Script;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

import javax.sound.midi.ShortMessage;

/**
 * Routes one packed MIDI stream to `polyphony` outputs so that every message about one note lands
 * on the same output. Note messages follow their note's port, and channel-wide messages go to all
 * ports.
 */
public class MidiMuxer extends Component {
	
	

	InputPort in;
	int polyphony = 4;
	MidiDataType midiDataType = new MidiDataType();
	
	/**
	 * Maps a MIDI note to the port that took its note on. Note off and poly pressure look the note
	 * up here to reach that same port.
	 */
	HashMap<Integer, OutputPort> activeChannels = new HashMap<Integer, OutputPort>(); // midinote = key
	
	public MidiMuxer(String assignedName) {
		super("Midi Multiplex", assignedName);
		in = defineInputPort("MIDI in");
		in.setDescription("Input for packed MIDI messages");
		in.setDataType(midiDataType);
		setPolyphony(polyphony);
	}

	/**
	 * Ports are found by the name "Out"+index, so outputs must stay named Out0..Out(n-1). Removal
	 * therefore runs from the highest index down. The value is also stored as the "polyphony"
	 * attribute.
	 */
	private void setPolyphony(int newPolyphony) {
		if ( newPolyphony == outputs.size() )
			return; // same
		if ( newPolyphony > outputs.size() ) {
			// add outputs
			int startedWith = outputs.size();
			for ( int i = startedWith; i < newPolyphony; i++ ) {
				OutputPort np = defineOutputPort("Out"+i);
				np.setDataType(midiDataType);
				np.setDescription("Multiplexed output "+i);
			}
		}
		else {
			// remove outputs
			int startedWith = outputs.size();
			for ( int i = startedWith-1; i >= newPolyphony; i-- ) {
				OutputPort op = getOutputPort("Out"+i);
				undefinePort(op);
			}
		}
		setAttribute("polyphony", ""+newPolyphony);
	}

	/**
	 * @return the polyphony
	 */
	public int getPolyphony() {
		return polyphony;
	}

	@Override
	public void init(DspContext ctx) {
		// Fresh maps, so note-to-port assignments never carry over from a previous run.
		activeChannels = new HashMap<Integer, OutputPort>();
		history = new LinkedList<OutputPort>();
	}

	@Override
	public void execute() {
		float value = in.getValue();

		// reset output array to zero
		for ( OutputPort p : outputs ) {
			p.setValue(0);
		}
		
		// Zero input carries no message and is never converted.
		if ( value != 0 ) {
			ShortMessage mm = midiDataType.convert(value);
			multiplex(mm, value);
		}
	}
	
	@Override
	public void end(DspContext ctx) {
		// nothing needed 
	}
	
	// -----------------------------

	// MIDI events processing
	private void multiplex(ShortMessage mm, float original ) {
		// find a target port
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
				int midiNote = mm.getData1();
				// A note off for a note with no assigned port is dropped.
				OutputPort target = findActivePort(midiNote);
				if ( target != null ) {
					target.setValue(original); // send to the correct midi port 
					releasePort(midiNote, target);
				}
			}
			break;
		case ShortMessage.NOTE_ON:
		{
			// note on
			int midiNote = mm.getData1();
			// Note on always gets a port, either a free one or the oldest one taken over.
			OutputPort target = nextPort(midiNote);
			// new note - send to the midi port for this one
			target.setValue(original);
			break;
		}
		case ShortMessage.POLY_PRESSURE:
			// poly pressure
			{
				 int midiNote = mm.getData1();
				 OutputPort target = findActivePort(midiNote);
				 if ( target != null ) {
					 target.setValue(original); // send to the correct midi port
				 }
			}
			break;
		case ShortMessage.PROGRAM_CHANGE:
		case ShortMessage.CHANNEL_PRESSURE:
		case ShortMessage.PITCH_BEND:
			// program change, channel pressure, pitch bend - send to all outputs
			for ( OutputPort p : outputs ) p.setValue(original); 
			break;
		case ShortMessage.CONTROL_CHANGE:
			// we deal with Channel Mode Messages only
			// if it's the "All Sound Off" ( c = 120, v = 0) or "All Notes Off" (c = 123, v = 0) send to all active channels
			if ( ( mm.getData1() == 120 && mm.getData2() == 0 ) || ( mm.getData1() == 123 && mm.getData2() == 0 ) ) {
				// send to all
				for ( OutputPort p : outputs ) p.setValue(original); 
				// and clear
				activeChannels.clear();
				history.clear();
			}
			// else ... we have no use for the rest of the Channel Mode Messages
			break;
		default:
			// just ignore others
			break;
		}
	}
	
	/**
	 * Ports in the order they were assigned, oldest at the head; used to take a port over when
	 * none is free.
	 */
	LinkedList<OutputPort> history = new LinkedList<OutputPort>();
	
	/**
	 * Picks the first port, in output order, that no note holds. With polyphony 4 and Out0..Out3
	 * held, the next note takes Out0, the oldest in history.
	 */
	private OutputPort nextPort(int midiNote) {
		OutputPort port = null;
		// scan for first free port 
		Collection<OutputPort> active = activeChannels.values();
		for ( OutputPort p : outputs ) {
			if ( !active.contains(p) ) {
				port = p; 
				break;
			}
		}
		if ( port == null ) {
			// we get first of the older, remove first
			port = history.removeFirst();
		}
		activeChannels.put(midiNote, port);
		// Appended at the tail so the head stays the oldest assignment.
		history.add(port); // at the end
		return port;
	}

	/**
	 * Forgets the note and drops its port from the takeover order.
	 */
	private void releasePort(int midiNote, OutputPort target) {
		activeChannels.remove(midiNote);
		history.remove(target);
	}

	private OutputPort findActivePort(int midiNote) {
		return activeChannels.get(midiNote);
	}

	@Override
	protected void addScripts(ComponentModel m) {
		
		// $notemap is indexed by MIDI note 0..127 and holds an output index, or -1 when the note
		// is unassigned.
		m.setData(new Script( "data", 
				" int $poly;\n" + 
				" int $pos;\n" + 
				" // which notes are on? - index is midi note value is output\n" +
				" // this is because note on / note off must be sent to same output\n" +
				" int[] $notemap;\n" +
				"	int $NOTE_ON;\n" + 
				"	int $NOTE_OFF;\n" + 
				"	int $POLY_PRESSURE;\n" + 
				"	int $PITCH_BEND;\n" + 
				"	int $PROGRAM_CHANGE;\n" + 
				"	int $CHANNEL_PRESSURE;\n" + 
				"	int $CONTROL_CHANGE;\n" + 
				" // this helps script generator\n" +
				" float[] $OUTPUTS;\n" +
				""));

		m.setInit(new Script( "init", 
				" $pos = 0;\n" +
				" $poly = 4;\n" +
				" $notemap = #makeInt(128);\n" +
				" $OUTPUTS = #makeFloat( $poly );\n" +
				"	$NOTE_ON = 144;\n" + 
				"	$NOTE_OFF = 128;\n" + 
				"	$POLY_PRESSURE = 160;\n" + 
				"	$PITCH_BEND = 224;\n" + 
				"	$PROGRAM_CHANGE = 192;\n" + 
				"	$CHANNEL_PRESSURE = 208;\n" + 
				"	$CONTROL_CHANGE = 176;\n" + 
				"	for ( int $i = 0 ; $i < 128 ; $i++ ) $notemap[$i] = -1;\n"
				));
		
		// The generated code assigns ports differently: a new note takes $pos, which advances
		// every tick. With 4 outputs, a note on at tick 6 lands in $OUTPUTS[2].
		StringBuilder sb = new StringBuilder();
		sb.append(" // reset output array to zero \n");
		sb.append(" for ( int $i = 0 ; $i < $poly ; $i++ ) $OUTPUTS[$i] = 0;\n");
		sb.append(" if ( $midi_in != 0 ) {\n");
		sb.append(" 	int $status = #midi:status($midi_in);\n");
		sb.append(" 	int $data1 = #midi:data1($midi_in);\n");
		sb.append(" 	int $data2 = #midi:data2($midi_in);\n");
		sb.append("	  // now switch on status - indicates message type \n");
		sb.append("	  if ( $status == $NOTE_ON ) {\n");
		sb.append("			// Trigger !");
		sb.append("			// midi coded note in data1");
		sb.append("			// find the target output\n");
		sb.append("			//   do we already have this note?\n");
		sb.append("			int $target = -1; \n");
		// A repeated note on for a sounding note reuses its output.
		sb.append("			if ( $notemap[$data1] != -1 ) {\n");
		sb.append("				// reuse \n");
		sb.append("				$target = $notemap[ $data1 ]; \n");
		sb.append("			} else {\n");
		sb.append("				// find a free slot \n");
		sb.append("				// todo - we can be smarter with this \n");
		sb.append("				$target = $pos; \n");
		sb.append("			}\n");
		sb.append("			// remember this note (data1) is here (target) \n");
		sb.append("			$notemap[$data1] = $target;\n");
		sb.append("			$OUTPUTS[$target] = $midi_in;\n");
		sb.append("		}\n");
		sb.append("		else if ( $status == $NOTE_OFF ) {\n");
		sb.append("			// Un-trigger - we have to know the channel to untrigger \n");
		sb.append("			int $target = -1; \n");
		sb.append("			$target = $notemap[ $data1 ]; \n");
		sb.append("			if ( $target != -1 ) {\n");
		sb.append("				// get the target \n");
		sb.append("				$OUTPUTS[$target] = $midi_in;\n");
		sb.append("				// remove the mapping \n");
		sb.append("				$notemap[ $data1 ] = -1; \n");
		sb.append("			} \n");
		sb.append("		}\n");
		sb.append("		else if ( $status ==  $POLY_PRESSURE ) {\n");
		sb.append("			// this has note in byte1 and value in byte2 so applies to one note\n");
		sb.append("			int $target = -1; \n");
		sb.append("			$target = $notemap[ $data1 ]; \n");
		sb.append("			if ( $target != -1 ) {\n");
		sb.append("				// get the target \n");
		sb.append("				$OUTPUTS[$target] = $midi_in;\n");
		sb.append("			} \n");
		sb.append("		}\n");
		sb.append("		else if ( $status ==  $PITCH_BEND \n");
		sb.append("			 || $status == $PROGRAM_CHANGE \n");
		sb.append("			 || $status == $CHANNEL_PRESSURE ) {\n");
		sb.append("			// send to all outputs\n");
		sb.append("			for ( int $i = 0 ; $i < $poly ; $i++ ) $OUTPUTS[$i] = $midi_in;\n");
		sb.append("		}\n");
		sb.append("		else if ( $status ==   $CONTROL_CHANGE ) {\n");
		sb.append("			// we deal with Channel Mode Messages only\n");
		sb.append("			// if it's the \"All Sound Off\" ( c = 120, v = 0) or \"All Notes Off\" (c = 123, v = 0) send to all active channels\n");
		sb.append("			if ( ( $data1 == 120 && $data2 == 0 ) ||  ( $data1 == 123 && $data2 == 0 ) ) { ;\n");
		sb.append("				// send to all \n");
		sb.append("				for ( int $i = 0 ; $i < $poly ; $i++ ) $OUTPUTS[$i] = $midi_in;\n");
		sb.append("				// clear all \n");
		sb.append("				for ( int $i = 0 ; $i < 128 ; $i++ ) $notemap[$i] = -1;\n");
		sb.append("			};\n");
		sb.append("		}\n");
		sb.append("	  }\n");		
		
		// write the outputs one at a time 
		sb.append("  // write outputs \n");
		// One assignment is emitted per output, $out0..; `polyphony`, the script's $poly (4) and
		// the output count must agree, or $OUTPUTS is indexed past its size.
		for ( int i = 0 ; i < polyphony; i++ ) {
			sb.append("  $out");
			sb.append(i);
			sb.append(" = $OUTPUTS[" + i + "];\n");
		}
		
		sb.append("  // move on to next \n");
		// Advances once per tick, whether or not a message arrived.
		sb.append("  $pos = ( $pos + 1 ) % $poly;\n");
		m.setExec(new Script( "exec", sb.toString()));

		// Frees the arrays made in init.
		m.setEnd(new Script( "end", 
				"#makeFree($OUTPUTS);\n" + 
				"#makeFree($notemap);\n" + 
				""));
	}	
}
