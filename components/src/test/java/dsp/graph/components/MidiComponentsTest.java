package dsp.graph.components;

import static dsp.graph.components.Bench.*;
import static dsp.graph.components.SignalComponentsTest.set;
import static org.junit.jupiter.api.Assertions.*;

import dsp.Note;
import dsp.midi.MidiDataType;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;

import org.junit.jupiter.api.Test;

class MidiComponentsTest {

    static final MidiDataType MIDI = new MidiDataType();

    /** The message on an output, as status, data1, data2; null for none. */
    static int[] message(dsp.graph.Component c, String output) {
        float v = out(c, output);
        if (v == 0f) {
            return null;
        }
        ShortMessage m = MIDI.convert(v);
        return new int[] {m.getStatus(), m.getData1(), m.getData2()};
    }

    static float packed(int command, int channel, int data1, int data2) throws Exception {
        return MIDI.convert(new ShortMessage(command, channel, data1, data2));
    }

    static Receiver virtualKeyboard() throws Exception {
        for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo()) {
            if (info.getName().equals(stubs.midi.VirtualMidiInput.NAME)) {
                return MidiSystem.getMidiDevice(info).getReceiver();
            }
        }
        throw new AssertionError("the stand-in MIDI device is not installed");
    }

    @Test
    void midiInPassesItsChannelsMessagesFromTheDeviceOnePerExecute() throws Exception {
        MidiIn in = new MidiIn("in");
        in.setAttribute("midi-in-data", stubs.midi.VirtualMidiInput.NAME + ",3");
        in.readAttributes();
        init(in);
        Receiver keys = virtualKeyboard();
        keys.send(new ShortMessage(ShortMessage.NOTE_ON, 3, 60, 100), -1);
        keys.send(new ShortMessage(ShortMessage.NOTE_ON, 4, 62, 100), -1); // another channel
        keys.send(new ShortMessage(ShortMessage.TIMING_CLOCK), -1); // neither note, change nor transport
        keys.send(new ShortMessage(ShortMessage.CONTROL_CHANGE, 3, 7, 90), -1);
        run(1, in);
        assertArrayEquals(new int[] {0x93, 60, 100}, message(in, "Midi"));
        run(1, in);
        assertArrayEquals(new int[] {0xb3, 7, 90}, message(in, "Midi"));
        run(1, in);
        assertNull(message(in, "Midi"));

        in.end();
        keys.send(new ShortMessage(ShortMessage.NOTE_ON, 3, 60, 100), -1);
        assertTrue(in.messageBuffer.isEmpty());
    }

    @Test
    void keysEmulatorSendsPressesBendsAndReleases() {
        MidiKeysEmulator keys = new MidiKeysEmulator("keys");
        set(keys, "Channel", 2f);
        init(keys);
        keys.keyPressed(4, Note.A, 0.1f);
        set(keys, "P Bend", 1f);
        keys.keyReleased(4, Note.A);
        run(1, keys);
        assertArrayEquals(new int[] {0x92, 69, 127}, message(keys, "MIDI out"));
        run(1, keys);
        assertArrayEquals(new int[] {0xe2, 0x7f, 0x7f}, message(keys, "MIDI out"));
        run(1, keys);
        assertArrayEquals(new int[] {0x82, 69, 127}, message(keys, "MIDI out"));
        run(1, keys);
        assertNull(message(keys, "MIDI out"));
    }

    /** The message after each edge of a trigger that pulses every other sample, in direction dir. */
    static int[][] arpeggiate(float dir, int edges) {
        float[] pulses = new float[2 * edges];
        for (int i = 0; i < pulses.length; i += 2) {
            pulses[i] = 1f;
        }
        Samples trg = new Samples(pulses);
        MidiTester arp = new MidiTester("arp");
        set(arp, MidiTester.CTRL_DIR, dir);
        connect(trg, "Out", arp, MidiTester.INPUT_TRG);
        init(trg, arp);
        int[][] sent = new int[edges][];
        for (int edge = 0; edge < edges; edge++) {
            run(2, trg, arp);
            sent[edge] = message(arp, MidiTester.OUTPUT);
        }
        return sent;
    }

    @Test
    void testerArpeggiatesTheChordUpEveryDivEdges() throws Exception {
        int[][] sent = arpeggiate(0f, 6);
        // C major from OctLo 3: E3, G3, then C4 on the next octave, each followed by its note off
        assertArrayEquals(new int[] {0x90, 52, 112}, sent[0]);
        assertArrayEquals(new int[] {0x80, 52, 112}, sent[1]);
        assertArrayEquals(new int[] {0x90, 55, 112}, sent[2]);
        assertArrayEquals(new int[] {0x80, 55, 112}, sent[3]);
        assertArrayEquals(new int[] {0x90, 60, 112}, sent[4]);
        // Down from G3, E3 wraps to C5 on OctHi; UpDown turns on C5 after E5, G5
        assertArrayEquals(new int[] {0x90, 72, 112}, arpeggiate(1f, 6)[4]);
        assertArrayEquals(new int[] {0x90, 72, 112}, arpeggiate(2f, 17)[16]);
    }

    @Test
    void muxerKeepsEachNoteOnItsOutputAndSendsChannelMessagesToAll() throws Exception {
        Samples in = new Samples(packed(ShortMessage.NOTE_ON, 0, 60, 100), packed(ShortMessage.NOTE_ON, 0, 64, 100),
                packed(ShortMessage.NOTE_OFF, 0, 60, 0), packed(ShortMessage.PITCH_BEND, 0, 0, 64),
                packed(ShortMessage.NOTE_ON, 2, 67, 100), 0f);
        MidiMuxer mux = new MidiMuxer("mux");
        connect(in, "Out", mux, "MIDI in");
        init(in, mux);
        run(1, in, mux);
        assertArrayEquals(new int[] {0x90, 60, 100}, message(mux, "Out0"));
        assertNull(message(mux, "Out1"));
        run(1, in, mux);
        assertArrayEquals(new int[] {0x90, 64, 100}, message(mux, "Out1"));
        assertNull(message(mux, "Out0"));
        run(1, in, mux);
        assertArrayEquals(new int[] {0x80, 60, 0}, message(mux, "Out0"));
        run(1, in, mux);
        for (int i = 0; i < 4; i++) {
            assertArrayEquals(new int[] {0xe0, 0, 64}, message(mux, "Out" + i));
        }
        run(1, in, mux);
        assertArrayEquals(new int[] {0x92, 67, 100}, message(mux, "Out0")); // released by 60's note off
        run(1, in, mux);
        assertNull(message(mux, "Out3"));
    }

    @Test
    void synthDriverTurnsMessagesIntoControlSignals() throws Exception {
        Samples in = new Samples(packed(ShortMessage.NOTE_ON, 1, 69, 127), packed(ShortMessage.PITCH_BEND, 1, 0, 96),
                packed(ShortMessage.PROGRAM_CHANGE, 1, 5, 0), packed(ShortMessage.POLY_PRESSURE, 1, 69, 127),
                packed(ShortMessage.NOTE_OFF, 1, 69, 0), packed(ShortMessage.CHANNEL_PRESSURE, 1, 64, 0));
        MidiSynthDriver synth = new MidiSynthDriver("synth");
        connect(in, "Out", synth, "MIDI in");
        init(in, synth);
        run(1, in, synth);
        assertEquals(1f, out(synth, "Trigger"));
        assertEquals(440f, out(synth, "Frequency"), 1e-3);
        assertEquals(1f, out(synth, "Velocity"));
        assertEquals(1f, out(synth, "Mute"));
        run(1, in, synth); // a bend of +1 semitone
        assertEquals(Note.As.frequency(4), out(synth, "Frequency"), 1e-3);
        run(2, in, synth);
        assertEquals(5f, out(synth, "Program"));
        assertEquals(1f, out(synth, "Aftertouch"));
        run(2, in, synth);
        assertEquals(0f, out(synth, "Trigger"));
        assertEquals(5f, out(synth, "Program")); // values hold between messages
        assertEquals(64 / 127f, out(synth, "Aftertouch"), 1e-6); // channel pressure, 0..1 too
    }

    @Test
    void keysThroughMuxerToSynthGiveThePressedNotesFrequency() {
        MidiKeysEmulator keys = new MidiKeysEmulator("keys");
        MidiMuxer mux = new MidiMuxer("mux");
        MidiSynthDriver synth = new MidiSynthDriver("synth");
        connect(keys, "MIDI out", mux, "MIDI in");
        connect(mux, "Out0", synth, "MIDI in");
        init(keys, mux, synth);
        keys.keyPressed(3, Note.Fs, 1f);
        run(1, keys, mux, synth);
        assertEquals(1f, out(synth, "Trigger"));
        assertEquals(Note.Fs.frequency(3), out(synth, "Frequency"), 1e-3);
    }
}
