/*
 * Holds a port's name, owner, description, data type, junction and connection listeners. Setting
 * the junction and firing the listeners are package-private, so connection changes come through
 * Junction in this package rather than from outside.
 */
package dsp.graph;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A named connection point of a component. Ports are made by the component's define*Port methods
 * and joined by a {@link Junction}.
 */
public abstract class Port {

    private final String name;
    private final Component parentComponent;
    private String description = "";
    private DataType dataType;
    private Junction junction;
    /**
     * Copy-on-write, so firing iterates a snapshot and a listener may remove itself while being
     * told.
     */
    private final List<PortConnectListener> connectListeners = new CopyOnWriteArrayList<>();

    protected Port(String name, Component parentComponent) {
        this.name = name;
        this.parentComponent = parentComponent;
    }

    public String getName() {
        return name;
    }

    public Component getParentComponent() {
        return parentComponent;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** What the port carries; null is a plain float signal. */
    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    /** The junction the port is part of, or null while it is unconnected. */
    public Junction getJunction() {
        return junction;
    }

    /**
     * Outside the package, connections change only through Junction.connect and disconnect.
     */
    void setJunction(Junction junction) {
        this.junction = junction;
    }

    /** Adds the listener once; adding one that is already there changes nothing. */
    public void addPortConnectListener(PortConnectListener listener) {
        if (!connectListeners.contains(listener)) {
            connectListeners.add(listener);
        }
    }

    public void removePortConnectListener(PortConnectListener listener) {
        connectListeners.remove(listener);
    }

    /**
     * Junction calls this after updating the junction fields, so a listener calling getJunction
     * sees the new state; listeners run in the order they were added.
     */
    void fireConnectionStateChanged() {
        for (PortConnectListener listener : connectListeners) {
            listener.connectionStateChanged(this);
        }
    }
}
