/*
 * Emits MIDI note messages on the Midi output. It steps through the intervals of the chosen Chord
 * above the base Note, across the octaves from OctLo to OctHi. The constructor defines the trigger
 * input and the controls, and execute watches Trg for rising edges. On each edge it sends either a
 * note-on for the next arpeggio step or a note-off for the held note, as the division counter
 * selects. The step state (notecnt, octcnt, prevdir, notep) persists between calls, while the
 * octave range is re-read from the controls on every call.
 */
package dsp.graph.components;

import dsp.Chord;
import dsp.DspContext;
import dsp.Note;
import dsp.graph.Component;
import dsp.graph.ControlChangeListener;
import dsp.graph.ControlPort;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.midi.MidiDataType;
import dsp.midi.MidiMessageHelper;

import java.util.ArrayList;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.ShortMessage;

/**
 * A Midi source that arpeggiates the notes of a chord over a range of octaves,
 * stepping on each rising edge of the trigger input.
 */
public class MidiTester extends Component {

	public static final String ARP_TYPE_NAME = "MidiTester";
	public static final String INPUT_TRG = "Trg";
	public static final String CTRL_DIV = "Div";
	public static final String CTRL_CHORD = "Chord";
	public static final String CTRL_DIR = "Dir";
	public static final String CTRL_NOTE = "Note";
	public static final String CTRL_FROM_OCTAVE = "OctLo";
	public static final String CTRL_TO_OCTAVE = "OctHi";
	public static final String OUTPUT = "Midi";

	/**
	 * Largest division, and also the number of Div steps and state names, so the names run 1 to
	 * 16.
	 */
	int MAX = 16;

	InputPort trg;
	ControlPort div;
	ControlPort chord;
	ControlPort dir;
	ControlPort note;
	ControlPort fromOct;
	ControlPort toOct;
	OutputPort midi;

	/**
	 * divcnt counts rising edges modulo Div, and only the edge where it is 0 sends a note-on;
	 * notecnt indexes the chord's notes.
	 */
	int divcnt = 0;
	int notecnt = 0;
	/**
	 * Trigger value from the previous call, used to detect the crossing of 0.5.
	 */
	float prevTrg = 0;

	static final int UP = 0;
	static final int DOWN = 1;
	static final int UPDOWN = 2;
	static final int RANDOM = 3;

	public MidiTester(String assignedName) {
		super(ARP_TYPE_NAME, assignedName);

		setBenchComponent(true);
		this.canChangeBenchState = false;
		
		// Define IO and attach documentation
		trg = defineInputPort(INPUT_TRG);
		trg.setDescription("Trigger note when this signal becomes > 0.5");

		// Define GUI controls
		div = defineControlPort(CTRL_DIV);
		div.setDescription("Emitting every Div beats.");
		div.setMaximumValue(MAX);
		div.setMinimumValue(2);
		div.setDefaultValue(2);
		div.setSteps(MAX);
		div.setDisplayMode(ControlPort.DisplayMode.SWITCH);
		ArrayList<String> names = new ArrayList<>();
		for (int i = 1; i <= MAX; i++) {
			names.add(Integer.toString(i));
		}
		div.setStateNames(names);

		chord = defineControlPort(CTRL_CHORD);
		chord.setDescription("Chord for Arping.");
		chord.setMaximumValue(Chord.values().length - 1);
		chord.setMinimumValue(0);
		chord.setDefaultValue(0);
		chord.setSteps(Chord.values().length);		
		chord.setDisplayMode(ControlPort.DisplayMode.SWITCH);
		ArrayList<String> cnames = new ArrayList<>();
		for (Chord c : Chord.values())
			cnames.add(c.name());
		chord.setStateNames(cnames);

		note = defineControlPort(CTRL_NOTE);
		note.setDescription("Base note");
		note.setMinimumValue(0);
		note.setMaximumValue(Note.values().length);
		note.setDisplayMode(ControlPort.DisplayMode.SWITCH);
		ArrayList<String> nnames = new ArrayList<>();
		for (Note n : Note.values())
			nnames.add(n.name());
		note.setStateNames(nnames);

		dir = defineControlPort(CTRL_DIR);
		dir.setDescription("MidiTester mode - up, down, updown, random");
		dir.setMaximumValue(3);
		dir.setMinimumValue(0);
		dir.setDefaultValue(0);
		dir.setSteps(4);
		dir.setDisplayMode(ControlPort.DisplayMode.SWITCH);
		ArrayList<String> dnames = new ArrayList<>();
		dnames.add("Up");
		dnames.add("Down");
		dnames.add("UpDown");
		dnames.add("Random");
		dir.setStateNames(dnames);

		fromOct = defineControlPort(CTRL_FROM_OCTAVE);
		fromOct.setDescription("Starting octave");
		fromOct.setMaximumValue(8);
		fromOct.setMinimumValue(0);
		fromOct.setDefaultValue(3);
		fromOct.setDisplayMode(ControlPort.DisplayMode.SWITCH);
		ArrayList<String> fonames = new ArrayList<>();
		// Octave names 0 to 8, nine entries; the same list also serves OctHi, so both controls
		// keep the same range.
		for (int i = (int)fromOct.getMinimumValue(); i <= fromOct.getMaximumValue(); i++)
			fonames.add("" + i);
		fromOct.setStateNames(fonames);
		fromOct.setSteps(fonames.size());

		toOct = defineControlPort(CTRL_TO_OCTAVE);
		toOct.setDescription("Ending octave");
		toOct.setMaximumValue(8);
		toOct.setMinimumValue(0);
		toOct.setDefaultValue(5);
		toOct.setDisplayMode(ControlPort.DisplayMode.SWITCH);
		toOct.setStateNames(fonames);
		toOct.setSteps(fonames.size());
		
		
		// Together these two listeners pull whichever octave control was moved back to the other
		// one, keeping OctLo no higher than OctHi and numoct at least 1.
		fromOct.addControlChangeListener(new ControlChangeListener() {
			
			@Override
			public void valueChanged(ControlPort p) {
				if (fromOct.getValue() > toOct.getValue())
					fromOct.setValue(toOct.getValue());
				
			}
		});
		
		toOct.addControlChangeListener(new ControlChangeListener() {
			
			@Override
			public void valueChanged(ControlPort p) {
				if (toOct.getValue() < fromOct.getValue())
					toOct.setValue(fromOct.getValue());
				
			}
		});
		

		// Define the midi output port
		midi = defineOutputPort(OUTPUT);
		midi.setDescription("Midi output");
		midi.setDataType(new MidiDataType());

	}

	/**
	 * minoct is the lowest octave and numoct the octave count, both refreshed on each execute;
	 * octcnt is the offset above minoct and prevdir the UpDown direction.
	 */
	int minoct = 3;
	int numoct = 2;
	int octcnt = 0;
	int prevdir = 1;
	byte channel = 0;

	/**
	 * Note last sent with a note-on, or null once its note-off has gone out.
	 */
	Note notep = Note.A;

	@Override
	public void init(DspContext ctx) {
		// With divcnt back at 0, the first rising edge after init sends a note-on.
		divcnt = 0;
		notecnt = 0;
		prevTrg = 0;
		numoct = (int)(toOct.getValue() - fromOct.getValue());
	}

	@Override
	public void execute() {
		Note baseNote = Note.fromInt((int) note.getValue());

		// Example: OctLo 3 and OctHi 5 give minoct 3 and numoct 3, so notes sound in octaves 3, 4
		// and 5.
		numoct = (int)(toOct.getValue() - fromOct.getValue() + 1);
		minoct = (int)fromOct.getValue(); 
		
		final float trgv = this.trg.getValue();
		// Rising edge only: the previous value must be below 0.5 and this one above it, so a
		// trigger held high steps once.
		if (trgv > 0.5f && prevTrg < 0.5f) {
			// found rising edge
			if (divcnt == 0) {
				// the normal mode
				Chord c = Chord.values()[(int) chord.getValue()];
				// The mode is matched by the state name at Dir's index, so these branches depend
				// on the names set in the constructor.
				if ("Up".equals(
						dir.getStateNames().get((int) dir.getValue()))) {
					// Example with a three-note chord and numoct 3: notecnt runs 1, 2, 0, and each
					// return to 0 moves octcnt on by one, wrapping from 2 to 0.
					notecnt = (notecnt + 1) % c.getNotes().length;
					if (notecnt == 0) {
						octcnt = (octcnt + 1) % numoct;
					}
				} else if ("Down".equals(
						dir.getStateNames().get((int) dir.getValue()))) {
					// Down moves the note index backwards, wrapping to the last note, and steps
					// the octave down whenever the index lands on 0, wrapping to the top octave.
					notecnt--;
					if (notecnt < 0)
						notecnt = c.getNotes().length - 1;
					if (notecnt == 0) {
						octcnt--;
						if (octcnt < 0) {
							octcnt = numoct - 1;
						}
					}
				} else if ("UpDown".equals(
						dir.getStateNames().get((int) dir.getValue()))) {
					// prevdir is the persisted UpDown direction, +1 or -1. It turns down when the
					// octave counter would pass numoct - 1 and turns up again when it falls below 0.
					if (prevdir == 1) {
						notecnt = (notecnt + 1) % c.getNotes().length;
						if (notecnt == 0) {
							octcnt++;
							if (octcnt >= numoct) {
								octcnt = numoct - 1;
								prevdir = -1;
							}
						}
					} else if (prevdir == -1) {
						notecnt--;
						if (notecnt < 0)
							notecnt = c.getNotes().length - 1;
						if (notecnt == 0) {
							octcnt--;
							if (octcnt < 0) {
								octcnt = 0;
								prevdir = 1;
							}
						}
					}

				}
				// The chord supplies offsets that are added to the base note's ordinal to pick the
				// note.
				notep = Note.fromInt(c.getNotes()[notecnt]
						+ baseNote.ordinal());
				try {
					// The note-on uses channel 0 and octave minoct + octcnt; the message is packed
					// into a float so it can travel as the port's value.
					ShortMessage sm = MidiMessageHelper.noteOn(channel,
							minoct + octcnt, notep, (byte) 240);
					midi.setValue(MidiMessageHelper.makeFloatFromMessage(sm));
				} catch (InvalidMidiDataException e) {
					e.printStackTrace();
				}

			} else {
				// stop the previous note
				if (notep != null) {
					try {
						// An off-step releases the note last turned on; clearing notep makes any
						// further off-steps in the same division send nothing.
						ShortMessage sm = MidiMessageHelper.noteOff(channel,
								minoct + octcnt, notep, (byte) 240);
						midi.setValue(MidiMessageHelper.makeFloatFromMessage(sm));
						notep = null;
					} catch (InvalidMidiDataException e) {
						e.printStackTrace();
					}

				}
			}

			// Example with Div 3: edges give divcnt 0, 1, 2, so one note-on, one note-off, then a
			// silent edge before the next note-on.
			divcnt = (divcnt + 1) % (int) div.getValue();

		}

		// Stored on every call, not only on edges, so the next call compares against the latest
		// value.
		prevTrg = trgv;

	}

}
