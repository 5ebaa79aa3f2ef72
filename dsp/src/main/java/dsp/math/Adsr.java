/*
 * Keeps a stage and a level and moves the level by one step per process call, working the step out
 * each sample from the current settings and sample rate. keyStateChange switches stages; setters
 * may change between samples.
 */
package dsp.math;

/**
 * An attack-decay-sustain-release envelope advanced one sample per {@link #process()}. Times are
 * in seconds; the level rises linearly to 1 over the attack, falls to the sustain level over the
 * decay, holds it while the key is down, and falls to 0 over the release.
 */
public class Adsr {

    private enum Stage { IDLE, ATTACK, DECAY, SUSTAIN, RELEASE }

    private double attack;
    private double decay;
    private double sustainLevel;
    private double release;
    private double sampleRate = 44100;
    private Stage stage = Stage.IDLE;
    private double level;
    private double releaseStep;

    public void setAttack(double seconds) {
        attack = seconds;
    }

    public void setDecay(double seconds) {
        decay = seconds;
    }

    public void setSustainLevel(double level) {
        sustainLevel = level;
    }

    public void setRelease(double seconds) {
        release = seconds;
    }

    public void setSampleRate(double sampleRate) {
        this.sampleRate = sampleRate;
    }

    /** Silences the envelope and stops it. */
    public void reset() {
        stage = Stage.IDLE;
        level = 0;
    }

    /** A key going down starts the attack from the present level; going up starts the release. */
    public void keyStateChange(boolean down) {
        // The level isn't reset, so a key going down during release climbs from where it was; a
        // key going up while idle is ignored.
        if (down) {
            stage = Stage.ATTACK;
        } else if (stage != Stage.IDLE) {
            stage = Stage.RELEASE;
            // The release step is fixed here from the level at key-up, so release takes about
            // release * sampleRate samples whatever that level; changing release afterwards
            // doesn't affect it.
            releaseStep = level / Math.max(1, release * sampleRate);
        }
    }

    /** Advances one sample and returns the level. */
    public double process() {
        switch (stage) {
            case ATTACK:
                // Example: attack 0.01 s at 44100 Hz gives 441 samples, a step of about 0.00227.
                // Math.max(1, ...) turns a zero time into a one-sample jump and avoids dividing by
                // zero.
                level += 1 / Math.max(1, attack * sampleRate);
                if (level >= 1) {
                    level = 1;
                    stage = Stage.DECAY;
                }
                break;
            case DECAY:
                level -= (1 - sustainLevel) / Math.max(1, decay * sampleRate);
                if (level <= sustainLevel) {
                    level = sustainLevel;
                    stage = Stage.SUSTAIN;
                }
                break;
            case SUSTAIN:
                // Re-read each sample, so changing the sustain level moves a held note at once.
                level = sustainLevel;
                break;
            case RELEASE:
                level -= releaseStep;
                if (level <= 0) {
                    level = 0;
                    stage = Stage.IDLE;
                }
                break;
            default:
                break;
        }
        return level;
    }
}
