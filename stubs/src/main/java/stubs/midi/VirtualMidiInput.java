/*
 * STAND-IN for a MIDI input device, which this machine does not have. What is sent to its
 * receiver comes out of every transmitter it has handed out, as notes played on a keyboard would.
 */
package stubs.midi;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.Transmitter;

public final class VirtualMidiInput implements MidiDevice {

    public static final String NAME = "Virtual MIDI In";
    static final VirtualMidiInput INSTANCE = new VirtualMidiInput();

    private final Info info = new Info(NAME, "stubs", "Virtual MIDI input device", "1") {
    };
    private final List<Transmitter> transmitters = new CopyOnWriteArrayList<>();
    private volatile boolean open;

    private VirtualMidiInput() {
    }

    @Override
    public Info getDeviceInfo() {
        return info;
    }

    @Override
    public void open() {
        open = true;
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public long getMicrosecondPosition() {
        return -1;
    }

    @Override
    public int getMaxReceivers() {
        return -1;
    }

    @Override
    public int getMaxTransmitters() {
        return -1;
    }

    /** A receiver whose messages go out through the transmitters, as if played on the device. */
    @Override
    public Receiver getReceiver() {
        return new Receiver() {
            @Override
            public void send(MidiMessage message, long timeStamp) {
                for (Transmitter t : transmitters) {
                    Receiver r = t.getReceiver();
                    if (r != null) {
                        r.send(message, timeStamp);
                    }
                }
            }

            @Override
            public void close() {
            }
        };
    }

    @Override
    public List<Receiver> getReceivers() {
        // This is always empty, though getReceiver hands out receivers; a real device lists its
        // open receivers here.
        return new ArrayList<>();
    }

    @Override
    public Transmitter getTransmitter() {
        Transmitter t = new Transmitter() {
            private volatile Receiver receiver;

            @Override
            public void setReceiver(Receiver receiver) {
                this.receiver = receiver;
            }

            @Override
            public Receiver getReceiver() {
                return receiver;
            }

            @Override
            public void close() {
                transmitters.remove(this);
            }
        };
        transmitters.add(t);
        return t;
    }

    @Override
    public List<Transmitter> getTransmitters() {
        return new ArrayList<>(transmitters);
    }
}
