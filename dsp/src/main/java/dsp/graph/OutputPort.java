/*
 * Holds the value a component last wrote; connected inputs read it at the moment they call
 * getValue, so setting it notifies nobody.
 */
package dsp.graph;

/**
 * A port that a component writes; it holds the last value set.
 */
public class OutputPort extends Port {

    private float value;

    protected OutputPort(String name, Component parentComponent) {
        super(name, parentComponent);
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
