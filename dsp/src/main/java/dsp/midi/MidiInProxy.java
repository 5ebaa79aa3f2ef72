/*
 * SimpleMidi sets this as the receiver of a device's transmitter; consumers are keyed by channel
 * number.
 */
package dsp.midi;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;

/**
 * Receives the messages of one MIDI input device and hands each channel message to the consumers
 * of its channel, and each system message to all consumers.
 */
public class MidiInProxy implements Receiver {

    /**
     * The concurrent map and copy-on-write lists let consumers be added or removed while the
     * device thread is sending.
     */
    private final Map<Integer, List<MidiEventConsumer>> consumers = new ConcurrentHashMap<>();

    public void addChannelListener(int channel, MidiEventConsumer consumer) {
        consumers.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>()).add(consumer);
    }

    public void removeChannelListener(int channel, MidiEventConsumer consumer) {
        List<MidiEventConsumer> list = consumers.get(channel);
        if (list != null) {
            list.remove(consumer);
        }
    }

    @Override
    public void send(MidiMessage message, long timeStamp) {
        int status = message.getStatus();
        if (status < 0xf0) {
            // Channel messages use the low four bits: status 0x93 goes to channel 3's consumers.
            // Keys outside 0..15 never match here.
            List<MidiEventConsumer> list = consumers.get(status & 0x0f);
            if (list != null) {
                list.forEach(c -> c.send(message, timeStamp));
            }
        } else {
            // A consumer registered on several channels gets each system message once per
            // registration.
            consumers.values().forEach(list -> list.forEach(c -> c.send(message, timeStamp)));
        }
    }

    @Override
    public void close() {
    }
}
