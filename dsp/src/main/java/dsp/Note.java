/*
 * Names the twelve pitch classes in semitone order from C, and gives the equal-tempered frequency
 * of any of them in any octave, with A in octave 4 at 440 Hz. fromInt maps any integer, negatives
 * included, onto a note.
 */
package dsp;

/**
 * The twelve pitch classes of an octave, from C up; sharps are spelled with an s. Octaves start
 * at C, and A in octave 4 is 440 Hz.
 */
public enum Note {
    C, Cs, D, Ds, E, F, Fs, G, Gs, A, As, B;

    /** The equal-tempered frequency in Hz of this note in the given octave. */
    public double frequency(int octave) {
        // The offset from A4 in semitones: A in octave 4 gives 0, so 440 Hz; C in octave 4 gives 0
        // + 0 - 9 = -9, so 440 * 2^(-9/12), about 261.63 Hz.
        int semitonesFromA4 = 12 * (octave - 4) + ordinal() - A.ordinal();
        return 440.0 * Math.pow(2.0, semitonesFromA4 / 12.0);
    }

    /** The note with ordinal i, wrapping modulo 12. */
    public static Note fromInt(int i) {
        Note[] notes = values();
        // floorMod keeps the index in 0..11 for negative input too: -1 gives B and 12 gives C.
        return notes[Math.floorMod(i, notes.length)];
    }
}
