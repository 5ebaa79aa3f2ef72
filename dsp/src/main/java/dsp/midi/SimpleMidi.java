/*
 * Keeps one MidiInProxy per device name in a synchronized singleton: the first request finds,
 * opens and wires the device, and later requests share the same proxy.
 */
package dsp.midi;

import java.util.HashMap;
import java.util.Map;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;

/**
 * Opens MIDI input devices by name, once each, and hands their messages to a {@link MidiInProxy}.
 */
public final class SimpleMidi {

    private static final SimpleMidi INSTANCE = new SimpleMidi();

    /**
     * Guarded by the synchronized getInputProxy, the only method that uses it.
     */
    private final Map<String, MidiInProxy> proxies = new HashMap<>();

    private SimpleMidi() {
    }

    public static SimpleMidi getInstance() {
        return INSTANCE;
    }

    /**
     * The proxy of the javax.sound.midi input device of that name, opening the device the first
     * time.
     */
    public synchronized MidiInProxy getInputProxy(String device) throws MidiUnavailableException {
        MidiInProxy proxy = proxies.get(device);
        if (proxy == null) {
            MidiDevice input = findInput(device);
            // The proxy is cached only after opening and wiring, so a failure leaves nothing
            // stored and a later call tries again.
            input.open();
            proxy = new MidiInProxy();
            input.getTransmitter().setReceiver(proxy);
            proxies.put(device, proxy);
        }
        return proxy;
    }

    private static MidiDevice findInput(String name) throws MidiUnavailableException {
        for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo()) {
            if (info.getName().equals(name)) {
                MidiDevice device = MidiSystem.getMidiDevice(info);
                // Names must match exactly; a device with no transmitters is skipped, while -1,
                // meaning unlimited, passes.
                if (device.getMaxTransmitters() != 0) {
                    return device;
                }
            }
        }
        throw new MidiUnavailableException("No MIDI input device named " + name);
    }
}
