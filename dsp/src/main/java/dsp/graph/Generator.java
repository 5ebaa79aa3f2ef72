/*
 * Passes both names straight to Component and adds no behaviour of its own.
 */
package dsp.graph;

/**
 * A component that produces a signal of its own rather than transforming an input.
 */
public abstract class Generator extends Component {

    protected Generator(String typeName, String assignedName) {
        super(typeName, assignedName);
    }
}
