/*
 * Lists common chords as the semitone offsets of their notes from the root, lowest first. getNotes
 * hands out a copy, so a caller cannot change a constant's shared array.
 */
package dsp;

/**
 * Common chords, each given by its notes' semitone offsets from the root.
 */
public enum Chord {
    Major(0, 4, 7),
    Minor(0, 3, 7),
    Diminished(0, 3, 6),
    Augmented(0, 4, 8),
    Sus2(0, 2, 7),
    Sus4(0, 5, 7),
    Major7(0, 4, 7, 11),
    Minor7(0, 3, 7, 10),
    Dominant7(0, 4, 7, 10);

    private final int[] notes;

    Chord(int... notes) {
        this.notes = notes;
    }

    /** Semitone offsets from the root, lowest first. */
    public int[] getNotes() {
        return notes.clone();
    }
}
