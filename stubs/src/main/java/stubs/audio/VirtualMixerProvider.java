/*
 * STAND-IN for a sound card, which this machine does not have. It is registered as a
 * javax.sound.sampled.spi.MixerProvider and offers one mixer, "Virtual Sound Card"; see
 * VirtualSoundCard.
 */
package stubs.audio;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class VirtualMixerProvider extends MixerProvider {

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {VirtualSoundCard.INSTANCE.getMixerInfo()};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != null && !isMixerSupported(info)) {
            throw new IllegalArgumentException("Not a mixer of this provider: " + info);
        }
        return VirtualSoundCard.INSTANCE;
    }
}
