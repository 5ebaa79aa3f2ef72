package dsp.graph;

/**
 * Marks what kind of data a port carries beyond a plain float signal.
 */
public interface DataType {
}
