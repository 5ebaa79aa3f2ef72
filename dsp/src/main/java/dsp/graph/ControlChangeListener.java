/*
 * Callback that ControlPort.setValue invokes after storing a changed value.
 */
package dsp.graph;

/**
 * Told when the value of a control port it listens to changes.
 */
public interface ControlChangeListener {
    void valueChanged(ControlPort port);
}
