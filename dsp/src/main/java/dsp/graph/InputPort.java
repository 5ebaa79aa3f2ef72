/*
 * Reads pull the value: while a junction exists, each call asks the source output for its current
 * value, and the stored value is ignored but kept.
 */
package dsp.graph;

/**
 * A port that receives a value: its source's value while connected, else its own (0 until set).
 */
public class InputPort extends Port {

    protected float value;

    protected InputPort(String name, Component parentComponent) {
        super(name, parentComponent);
    }

    public float getValue() {
        Junction junction = getJunction();
        return junction == null ? value : junction.getSource().getValue();
    }
}
