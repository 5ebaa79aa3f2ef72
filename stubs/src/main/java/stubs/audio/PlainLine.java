/*
 * Part of the STAND-IN sound card: a line with no controls whose listeners are never told
 * anything, as the stand-in's mixer and lines are.
 */
package stubs.audio;

import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;

interface PlainLine extends Line {

    @Override
    default Control[] getControls() {
        return new Control[0];
    }

    @Override
    default boolean isControlSupported(Control.Type control) {
        return false;
    }

    @Override
    default Control getControl(Control.Type control) {
        throw new IllegalArgumentException("No controls");
    }

    /**
     * Listeners are dropped, so no open, close, start or stop event ever reaches them, unlike real
     * Java Sound lines.
     */
    @Override
    default void addLineListener(LineListener listener) {
    }

    @Override
    default void removeLineListener(LineListener listener) {
    }
}
