/*
 * Outputs the frequency of a note chosen by two switch controls, the note name and an octave from
 * 0 to 8. execute asks Note for the frequency. The generated script instead computes it from the A
 * of octave 4 in steps of the twelfth root of two.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.Note;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.graph.OutputPort;
import dsp.script.ComponentModel;
import dsp.script.Script;

import java.util.ArrayList;

public class ConstantNote extends Component {
	
	public final static String TYPE_NAME="Const N";
	
	final static String OUTPUT_PORT = "Out";
	final static String NOTE_PORT = "Note";
	final static String OCTAVE_PORT = "Octave";

	transient OutputPort out = null;
	transient ControlPort cNote = null;
	transient ControlPort cOctave = null;
	
	public ConstantNote(String assignedName) {
		super(TYPE_NAME , assignedName ) ;
		setDescription ("Generate constant value in the frequency scale: Hz+KHz*1000");
		
		out = defineOutputPort(OUTPUT_PORT);
		out.setDescription("Frequency of the selected note");
		cNote = defineControlPort(NOTE_PORT);
		// The range spans Note's ordinals, so each switch position maps to one enum constant.
		cNote.setMinimumValue(Note.values()[0].ordinal());
		cNote.setMaximumValue(Note.values()[Note.values().length-1].ordinal());
		cNote.setDefaultValue(Note.C.ordinal());
		cNote.setPreferredDisplayMode(ControlPort.DisplayMode.SWITCH);
		cNote.setDisplayMode(ControlPort.DisplayMode.SWITCH);
		ArrayList<String> states = new ArrayList<String> () ;
		for( int i = 0 ; i < Note.values().length ; ++i ) { // replace s with # in the note names
			states.add(Note.values()[i].toString().replace('s', '#'));
		}
		// State names follow the enum order, so they match the control's ordinal values.
		cNote.setStateNames(states);
		cNote.setDescription("Note");
		
		cOctave = defineControlPort(OCTAVE_PORT);
		cOctave.setMinimumValue(0);
		cOctave.setMaximumValue(8);
		cOctave.setDefaultValue(0);
		cOctave.setValue(0f);
		cOctave.setPreferredDisplayMode(ControlPort.DisplayMode.SWITCH);
		cOctave.setDisplayMode(ControlPort.DisplayMode.SWITCH);
		ArrayList<String> names = new ArrayList<String> () ;
		for( int i = 0 ; i <= 8 ; ++i ) {
			names.add(Integer.toString(i));
		}
		cOctave.setStateNames(names);
		cOctave.setDescription("Note octave");
	}

	@Override
	public void init(DspContext ctx) {
		
	}

	@Override
	public void execute() {
		
		// Control values are truncated to ints before the enum and octave lookups.
		Note n = Note.fromInt((int)cNote.getValue());
		// octave 0 .. 8 - get the note frequency
		out.setValue( (float)n.frequency((int)cOctave.getValue()));		
	}

	@Override
	protected void addScripts( ComponentModel m ) {		
		m.setData ( new Script ( "data" , 
				"float $a;\n" +
				"float $a4f;\n" +
				"int $a4n;\n" +
				"int $n;\n" ) ) ;
		// $a is the twelfth root of two; $a4n is A's semitone index in octave 4, which lies 4*12 =
		// 48 semitones above octave 0.
		m.setInit ( new Script ( "init" , 
				 "$a = 1.0594630943f;\n" +
				 "$a4f = " + Note.A.frequency(4) + "f;\n" + 
						 "$a4n = " + Note.A.ordinal() + " + 48;\n" ) ) ;
		// $n counts semitones as 12*octave plus the note ordinal; the output is $a4f times $a
		// raised to the distance from A4, e.g. one semitone above gives $a4f*1.0595.
		m.setExec ( new Script ( "exec", 
				"$n = (int)( 12*((int)($"+cify(OCTAVE_PORT)+") ) + (int) ( $"+cify(NOTE_PORT)+" ) );\n" +
				"$"+ cify(OUTPUT_PORT) + " = $a4f * #math:pow( $a , $n - $a4n );") );

	}

}
