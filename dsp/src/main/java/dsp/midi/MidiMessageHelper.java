/*
 * Static helpers for the MIDI layer: builders for note and bend messages, packing into floats for
 * ports, pitch to frequency, and classifiers that compare the status against javax.sound.midi's
 * ShortMessage constants.
 */
package dsp.midi;

import dsp.Note;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;

/**
 * Builds, packs and classifies MIDI messages. The MIDI note number of a note in an octave is
 * 12 * (octave + 1) + the note's ordinal, so A4 is 69. Data bytes are masked to 7 bits.
 */
public final class MidiMessageHelper {

    private MidiMessageHelper() {
    }

    public static ShortMessage noteOn(byte channel, int octave, Note note, byte velocity) throws InvalidMidiDataException {
        // Masking a byte velocity to 7 bits turns -1 into 127; the library rejects a channel
        // outside 0..15 with InvalidMidiDataException.
        return new ShortMessage(ShortMessage.NOTE_ON, channel, midiNote(octave, note), velocity & 0x7f);
    }

    public static ShortMessage noteOff(byte channel, int octave, Note note, byte velocity) throws InvalidMidiDataException {
        return new ShortMessage(ShortMessage.NOTE_OFF, channel, midiNote(octave, note), velocity & 0x7f);
    }

    /** A pitch bend of a 14-bit value, 8192 being no bend. */
    public static ShortMessage pitchBend(byte channel, int value) throws InvalidMidiDataException {
        // The 14-bit value splits into its low 7 bits, then its high 7 bits: 8192 gives data 0 and
        // 64.
        return new ShortMessage(ShortMessage.PITCH_BEND, channel, value & 0x7f, (value >> 7) & 0x7f);
    }

    /** Packs a message into a float; see {@link MidiDataType}. */
    public static float makeFloatFromMessage(MidiMessage message) {
        byte[] bytes = message.getMessage();
        // Missing data bytes pack as 0, so program change c0 05 packs to 0xc00500; bytes past the
        // third are dropped.
        int data1 = bytes.length > 1 ? bytes[1] & 0x7f : 0;
        int data2 = bytes.length > 2 ? bytes[2] & 0x7f : 0;
        // The status byte is at least 0x80, so a packed message is never 0.
        return (bytes[0] & 0xff) << 16 | data1 << 8 | data2;
    }

    static int midiNote(int octave, Note note) {
        // Octave 4 with ordinal 9 gives 69; results outside 0..127 wrap, so 140 becomes 12.
        return (12 * (octave + 1) + note.ordinal()) & 0x7f;
    }

    /** The frequency in Hz of a MIDI note bent by the given semitones; note 69 is 440 Hz. */
    public static float frequencyFromMidiNote(int midiNote, float bendSemitones) {
        // Equal temperament: note 60 with no bend gives about 261.63 Hz, and note 69 bent 12
        // semitones gives 880.
        return (float) (440.0 * Math.pow(2.0, (midiNote + bendSemitones - 69) / 12.0));
    }

    /** Note on, note off and polyphonic key pressure. */
    public static boolean isNoteMessage(MidiMessage message) {
        int command = command(message);
        return command == ShortMessage.NOTE_ON || command == ShortMessage.NOTE_OFF
                || command == ShortMessage.POLY_PRESSURE;
    }

    /** Control and program changes, channel pressure and pitch bend. */
    public static boolean isChangeMessage(MidiMessage message) {
        int command = command(message);
        return command == ShortMessage.CONTROL_CHANGE || command == ShortMessage.PROGRAM_CHANGE
                || command == ShortMessage.CHANNEL_PRESSURE || command == ShortMessage.PITCH_BEND;
    }

    /** Start, continue, stop and song position. */
    public static boolean isTransportMessage(MidiMessage message) {
        int status = message.getStatus();
        return status == ShortMessage.START || status == ShortMessage.CONTINUE
                || status == ShortMessage.STOP || status == ShortMessage.SONG_POSITION_POINTER;
    }

    /** The message's bytes in hex, such as "90 45 7f". */
    public static String toString(MidiMessage message) {
        StringBuilder text = new StringBuilder();
        for (byte b : message.getMessage()) {
            // Each byte is made unsigned before formatting, so 0x90 prints as 90 rather than a
            // negative number.
            text.append(text.length() == 0 ? "" : " ").append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }

    /** The command of a channel message, without its channel; 0 for system messages. */
    private static int command(MidiMessage message) {
        int status = message.getStatus();
        // System statuses map to 0, which matches no channel command, so system messages are
        // neither note nor change messages.
        return status < 0xf0 ? status & 0xf0 : 0;
    }
}
