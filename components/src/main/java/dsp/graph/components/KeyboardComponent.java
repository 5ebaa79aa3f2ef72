package dsp.graph.components;

import dsp.Note;

/**
 * Implemented by components which receive keyboard note events.
 */
public interface KeyboardComponent {

    void keyPressed(int noteNumber, Note note, float velocity);
    void keyModified(int noteNumber, Note note, float pressure);
    void keyReleased(int noteNumber, Note note);
    /**
     * Bend is given in semitones.
     */
    void pitchBendChange(float semitones);

}
