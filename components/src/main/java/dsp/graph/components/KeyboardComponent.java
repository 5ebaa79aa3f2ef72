package dsp.graph.components;

import dsp.Note;

/**
 * Implemented by components which receive keyboard note events.
 */
public interface KeyboardComponent {

    void keyPressed(int octave, Note note, float velocity);
    void keyModified(int octave, Note note, float pressure);
    void keyReleased(int octave, Note note);
    /**
     * Bend is given in semitones.
     */
    void pitchBendChange(float semitones);

}
