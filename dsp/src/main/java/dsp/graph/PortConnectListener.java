/*
 * Called via Port for both ends of every connect and disconnect.
 */
package dsp.graph;

/**
 * Told when a port it listens to is connected or disconnected.
 */
public interface PortConnectListener {
    void connectionStateChanged(Port port);
}
