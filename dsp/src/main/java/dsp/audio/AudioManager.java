/*
 * Keeps a single AudioManager, created when the class loads, which holds the one AudioSystem that
 * device components share.
 */
package dsp.audio;

/**
 * Holds the audio system that device components play and record through.
 */
public final class AudioManager {

    private static final AudioManager INSTANCE = new AudioManager();

    /**
     * Created together with the manager and never replaced, so every caller gets the same
     * AudioSystem.
     */
    private final AudioSystem activeAudioSystem = new AudioSystem();

    private AudioManager() {
    }

    public static AudioManager getInstance() {
        return INSTANCE;
    }

    public AudioSystem getActiveAudioSystem() {
        return activeAudioSystem;
    }
}
