/*
 * Computes the level without state from two sample counters, so any sample can be evaluated in any
 * order. adsr picks held or released; held walks the stages by subtracting each stage's length,
 * and fall shapes both the release while held and the one after key off.
 */
package dsp.math;

/**
 * A linear attack-decay-sustain-release envelope computed from the times since key on and key
 * off.
 */
public final class LADSR {

    private LADSR() {
    }

    /**
     * The envelope level, 0..1. Times are in seconds, except tOn and tOff, which count samples
     * since key on and key off. The key is held while tOff is greater than tOn: the level rises
     * from 0 to 1 over attack, falls to sustainLevel over decay, holds it for sustain, then falls
     * to 0 over release. Once released, the level falls from where it was at key off to 0 over
     * release.
     */
    public static float adsr(int tOn, int tOff, float attack, float decay, float sustain,
            float sustainLevel, float release, int sampleRate) {
        if (tOff > tOn) {
            return held((double) tOn / sampleRate, attack, decay, sustain, sustainLevel, release);
        }
        // The key was held for tOn - tOff samples. At 44100 Hz with tOn 44100, tOff 22050, attack
        // 0.1, decay 0.2, sustain 1, sustainLevel 0.5 and release 1, held(0.5) is 0.5, and 0.5 s
        // into the fall gives 0.25.
        double atKeyOff = held((double) (tOn - tOff) / sampleRate, attack, decay, sustain, sustainLevel, release);
        return (float) fall(atKeyOff, (double) tOff / sampleRate, release);
    }

    private static float held(double t, float attack, float decay, float sustain, float sustainLevel, float release) {
        // A zero-length stage fails its comparison and is skipped, so no division by zero happens.
        if (t < attack) {
            return (float) (t / attack);
        }
        t -= attack;
        if (t < decay) {
            return (float) (1 - (1 - sustainLevel) * t / decay);
        }
        t -= decay;
        if (t < sustain) {
            return sustainLevel;
        }
        return (float) fall(sustainLevel, t - sustain, release);
    }

    /** A linear fall from level to 0 over release seconds, t seconds into it. */
    private static double fall(double level, double t, float release) {
        return t < release ? level * (1 - t / release) : 0;
    }
}
