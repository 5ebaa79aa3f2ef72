/*
 * Converts between MIDI messages and the packed floats sent through ports; packing goes through
 * MidiMessageHelper.
 */
package dsp.midi;

import dsp.graph.DataType;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;

/**
 * Marks a port that carries MIDI messages packed into floats, and packs and unpacks them. A
 * message travels as status &lt;&lt; 16 | data1 &lt;&lt; 8 | data2, which a float holds exactly and
 * which is never 0; 0 means "no message".
 */
public class MidiDataType implements DataType {

    /** Packs a message; see {@link MidiMessageHelper#makeFloatFromMessage(MidiMessage)}. */
    public float convert(MidiMessage message) {
        return MidiMessageHelper.makeFloatFromMessage(message);
    }

    /** Unpacks a message packed by {@link #convert(MidiMessage)}. */
    public ShortMessage convert(float value) {
        // Example: 9454975 is 0x90457f, giving status 0x90 and data 0x45 and 0x7f. The cast drops
        // any fraction.
        int packed = (int) value;
        try {
            return new ShortMessage((packed >> 16) & 0xff, (packed >> 8) & 0x7f, packed & 0x7f);
        } catch (InvalidMidiDataException e) {
            // A value whose status byte the library rejects surfaces as an
            // IllegalArgumentException, which callers need not catch.
            throw new IllegalArgumentException("Not a packed MIDI message: " + value, e);
        }
    }
}
