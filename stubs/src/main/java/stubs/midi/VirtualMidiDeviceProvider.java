/*
 * STAND-IN for a MIDI input device, which this machine does not have. It is registered as a
 * javax.sound.midi.spi.MidiDeviceProvider and offers one virtual input device; see
 * VirtualMidiInput.
 */
package stubs.midi;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.spi.MidiDeviceProvider;

public class VirtualMidiDeviceProvider extends MidiDeviceProvider {

    @Override
    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[] {VirtualMidiInput.INSTANCE.getDeviceInfo()};
    }

    @Override
    public MidiDevice getDevice(MidiDevice.Info info) {
        if (!isDeviceSupported(info)) {
            throw new IllegalArgumentException("Not a device of this provider: " + info);
        }
        return VirtualMidiInput.INSTANCE;
    }
}
