/*
 * Holds the fan-out of one output. connect and disconnect keep both ports' junction fields and the
 * drain set in step, and after every change tell the output's listeners, then the input's. An
 * input has at most one source; an output has a junction only while it has drains.
 */
package dsp.graph;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Joins one output port, its source, to the input ports it feeds, its drains.
 */
public class Junction {

    private final OutputPort source;
    private final Set<InputPort> drains = new LinkedHashSet<>();

    private Junction(OutputPort source) {
        this.source = source;
    }

    public OutputPort getSource() {
        return source;
    }

    /** The inputs fed by the source, in the order they were connected. */
    public Set<InputPort> getDrains() {
        return Collections.unmodifiableSet(drains);
    }

    /**
     * Feeds the input from the output. An input already fed by another output is disconnected
     * from it first. The listeners of every port whose junction changed are told.
     */
    public static void connect(OutputPort output, InputPort input) {
        Junction old = input.getJunction();
        // Reconnecting the same pair returns before any notification.
        if (old != null && old.source == output) {
            return;
        }
        if (old != null) {
            // Moving an input to a new output first notifies the old output and the input, so the
            // input's listeners hear two changes.
            disconnect(old.source, input);
        }
        Junction junction = output.getJunction();
        if (junction == null) {
            // The constructor is private, so a junction only comes from connect; after the last
            // drain leaves, the next connect makes a fresh one.
            junction = new Junction(output);
            output.setJunction(junction);
        }
        junction.drains.add(input);
        input.setJunction(junction);
        output.fireConnectionStateChanged();
        input.fireConnectionStateChanged();
    }

    /**
     * Stops feeding the input from the output; nothing happens when the two are not connected.
     * An output left with no drains is unconnected again.
     */
    public static void disconnect(OutputPort output, InputPort input) {
        Junction junction = output.getJunction();
        if (junction == null || !junction.drains.remove(input)) {
            return;
        }
        input.setJunction(null);
        if (junction.drains.isEmpty()) {
            output.setJunction(null);
        }
        output.fireConnectionStateChanged();
        input.fireConnectionStateChanged();
    }
}
