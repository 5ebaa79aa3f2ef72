/*
 * Callback that MidiInProxy hands each matching message to, with the device's time stamp.
 */
package dsp.midi;

import javax.sound.midi.MidiMessage;

/**
 * Receives the MIDI messages of an input. send is called on the device's thread.
 */
public interface MidiEventConsumer {

    void send(MidiMessage message, long timeStamp);

    void close();
}
