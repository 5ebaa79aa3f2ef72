/*
 * Checks MidiMessageHelper and MidiDataType, which pack a ShortMessage into one float and back,
 * build messages from a Note and octave, map note numbers to frequencies and sort messages by
 * kind. Also checks that MidiInProxy routes channel messages to that channel's listeners and
 * system messages to all of them. Deliveries are recorded as name plus hex status and compared
 * sorted.
 */
package dsp.midi;

import static org.junit.jupiter.api.Assertions.*;

import dsp.Note;

import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;

import org.junit.jupiter.api.Test;

class MidiTest {

    @Test
    void packingKeepsTheWholeStatusAndNeverGivesZero() throws Exception {
        MidiDataType type = new MidiDataType();
        // Channel 5 gives status 0x95, and octave 4 with A gives note 69 by the formula checked
        // further down.
        ShortMessage on = MidiMessageHelper.noteOn((byte) 5, 4, Note.A, (byte) 240);
        float packed = MidiMessageHelper.makeFloatFromMessage(on);
        assertEquals(packed, type.convert((MidiMessage) on));
        ShortMessage back = type.convert(packed);
        assertEquals(0x95, back.getStatus());
        assertEquals(69, back.getData1());
        assertEquals(112, back.getData2()); // 240 masked to 7 bits

        // START carries no data bytes, yet its packed float must still differ from 0f and unpack
        // to the same status.
        ShortMessage start = new ShortMessage(ShortMessage.START);
        float packedStart = type.convert((MidiMessage) start);
        assertNotEquals(0f, packedStart);
        assertEquals(ShortMessage.START, type.convert(packedStart).getStatus());

        // 16383 is the largest 14-bit bend, so both 7-bit data bytes come back as 0x7f.
        ShortMessage bend = type.convert(MidiMessageHelper.makeFloatFromMessage(MidiMessageHelper.pitchBend((byte) 0, 16383)));
        assertEquals(0x7f, bend.getData1());
        assertEquals(0x7f, bend.getData2());
    }

    @Test
    void noteNumbersAndFrequenciesAgreeWithNotes() throws Exception {
        for (int octave = 0; octave <= 8; octave++) {
            for (Note note : Note.values()) {
                int midiNote = MidiMessageHelper.noteOn((byte) 0, octave, note, (byte) 1).getData1();
                // Note numbers step by 12 per octave, and frequencyFromMidiNote with offset 0f
                // must match Note.frequency within a thousandth.
                assertEquals(12 * (octave + 1) + note.ordinal(), midiNote);
                assertEquals(note.frequency(octave), MidiMessageHelper.frequencyFromMidiNote(midiNote, 0f), 1e-3);
            }
        }
        // An offset of 2f moves note 69, which is A in octave 4, onto B in octave 4.
        assertEquals(Note.B.frequency(4), MidiMessageHelper.frequencyFromMidiNote(69, 2f), 1e-3);
    }

    @Test
    void filtersSortNoteChangeAndTransportMessages() throws Exception {
        MidiMessage noteOff = new ShortMessage(ShortMessage.NOTE_OFF, 3, 60, 0);
        MidiMessage control = new ShortMessage(ShortMessage.CONTROL_CHANGE, 3, 7, 100);
        MidiMessage stop = new ShortMessage(ShortMessage.STOP);
        MidiMessage clock = new ShortMessage(ShortMessage.TIMING_CLOCK);
        assertTrue(MidiMessageHelper.isNoteMessage(noteOff));
        assertFalse(MidiMessageHelper.isNoteMessage(control));
        assertTrue(MidiMessageHelper.isChangeMessage(control));
        assertFalse(MidiMessageHelper.isChangeMessage(stop));
        assertTrue(MidiMessageHelper.isTransportMessage(stop));
        assertFalse(MidiMessageHelper.isTransportMessage(clock));
        assertFalse(MidiMessageHelper.isTransportMessage(noteOff));
        // Bytes print as lower-case hex pairs separated by spaces: 0x80 plus channel 3, then 60 as
        // 3c, then velocity 0.
        assertEquals("83 3c 00", MidiMessageHelper.toString(noteOff));
    }

    @Test
    void proxyHandsChannelMessagesToTheirChannelAndSystemMessagesToAll() throws Exception {
        MidiInProxy proxy = new MidiInProxy();
        List<String> got = new ArrayList<>();
        MidiEventConsumer one = consumer("one", got), two = consumer("two", got);
        proxy.addChannelListener(1, one);
        proxy.addChannelListener(2, two);
        // Channel 1 reaches only one, and channel 9 has no listener and reaches nobody. START
        // reaches both listeners. After the removal, channel 1 reaches nobody, which leaves the
        // three entries below.
        proxy.send(new ShortMessage(ShortMessage.NOTE_ON, 1, 60, 100), 0);
        proxy.send(new ShortMessage(ShortMessage.NOTE_ON, 9, 60, 100), 0);
        proxy.send(new ShortMessage(ShortMessage.START), 0);
        proxy.removeChannelListener(1, one);
        proxy.send(new ShortMessage(ShortMessage.NOTE_ON, 1, 60, 100), 0);
        assertEquals(List.of("one 91", "one fa", "two fa"), sorted(got));
    }

    /**
     * Sorts a copy, so the recorded list keeps its delivery order, and comparing sorted entries
     * ignores the order in which the listeners were called.
     */
    static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        copy.sort(null);
        return copy;
    }

    static MidiEventConsumer consumer(String name, List<String> got) {
        return new MidiEventConsumer() {
            @Override
            public void send(javax.sound.midi.MidiMessage message, long timeStamp) {
                // Records the listener name and status in hex, such as "one 91" for a note-on on
                // channel 1.
                got.add(name + " " + Integer.toHexString(message.getStatus()));
            }

            @Override
            public void close() {
            }
        };
    }
}
