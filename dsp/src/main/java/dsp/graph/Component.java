/*
 * Base class of graph nodes: a subclass defines its input, control and output ports and its
 * resources in its constructor, the host connects the ports, then calls init, execute once per
 * sample, and end. Ports live in two lists in definition order, looked up by name with inputs
 * first. Values are read from inputs and written to outputs by name, and a plain input that is not
 * connected reads as a fallback value. Names, description, bench and clock flags and string
 * attributes are plain state that the component does not use itself.
 */
package dsp.graph;

import dsp.DspContext;
import dsp.res.Resource;
import dsp.script.ComponentModel;
import dsp.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of the graph. A component defines its ports in its constructor; the host connects them,
 * calls init once, execute once per sample, and end when it stops.
 */
public abstract class Component {

    private final String typeName;
    protected String assignedName;
    private String description = "";
    private boolean benchComponent;
    /**
     * True unless a subclass or caller turns it off.
     */
    protected boolean canChangeBenchState = true;
    private boolean clocked;
    private final Map<String, String> attributes = new HashMap<>();
    /**
     * Control ports are kept here with the plain inputs, so index and name lookups cover both.
     */
    private final List<InputPort> inputs = new ArrayList<>();
    /** The output ports, in definition order. */
    protected List<OutputPort> outputs = new ArrayList<>();
    /** The resources the component loads, in definition order. */
    protected List<Resource> resources = new ArrayList<>();

    /**
     * @param typeName the type of component, as a library lists it
     * @param assignedName this instance's name in its graph
     */
    protected Component(String typeName, String assignedName) {
        this.typeName = typeName;
        this.assignedName = assignedName;
    }

    /** Prepares a run at the context's sample rate; may be called again before a new run. */
    public abstract void init(DspContext ctx);

    /** Computes one sample. */
    public abstract void execute();

    /** Called when a run stops; ctx may be null. */
    public void end(DspContext ctx) {
    }

    /** Puts the component's script form into m; components without one leave it empty. */
    protected void addScripts(ComponentModel m) {
    }

    /** The component's script form: the data, init, exec, draw and end scripts it gives. */
    public ComponentModel getComponentModel() {
        // A new model is built on every call, so changes made to it do not reach the component.
        ComponentModel model = new ComponentModel();
        addScripts(model);
        return model;
    }

    /** Called once the attributes have been restored. */
    public void readAttributes() {
    }

    public String getTypeName() {
        return typeName;
    }

    public String getAssignedName() {
        return assignedName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isBenchComponent() {
        return benchComponent;
    }

    public void setBenchComponent(boolean benchComponent) {
        this.benchComponent = benchComponent;
    }

    public boolean canChangeBenchState() {
        return canChangeBenchState;
    }

    public void setCanChangeBenchState(boolean canChangeBenchState) {
        this.canChangeBenchState = canChangeBenchState;
    }

    /** Whether a device, rather than the host, sets the pace of this component. */
    public boolean isClocked() {
        return clocked;
    }

    public void setClocked(boolean clocked) {
        this.clocked = clocked;
    }

    /** The attribute's value, or null when it is not set. */
    public String getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public void defineResource(Resource resource) {
        resources.add(resource);
    }

    /** The resource of that name, or null. */
    public Resource getResource(String name) {
        // Linear search by name; if two resources share a name, the first one defined wins.
        for (Resource resource : resources) {
            if (resource.getName().equals(name)) {
                return resource;
            }
        }
        return null;
    }

    public InputPort defineInputPort(String name) {
        InputPort port = new InputPort(name, this);
        inputs.add(port);
        return port;
    }

    public ControlPort defineControlPort(String name) {
        ControlPort port = new ControlPort(name, this);
        inputs.add(port);
        return port;
    }

    public OutputPort defineOutputPort(String name) {
        OutputPort port = new OutputPort(name, this);
        outputs.add(port);
        return port;
    }

    /** Disconnects the port and removes it from the component. */
    public void undefinePort(Port port) {
        Junction junction = port.getJunction();
        if (port instanceof InputPort) {
            if (junction != null) {
                // An input has at most one source, so one disconnect frees it.
                Junction.disconnect(junction.getSource(), (InputPort) port);
            }
            inputs.remove(port);
        } else {
            if (junction != null) {
                // The drains are copied first because each disconnect changes the junction's own
                // list while the loop runs.
                for (InputPort drain : new ArrayList<>(junction.getDrains())) {
                    Junction.disconnect((OutputPort) port, drain);
                }
            }
            outputs.remove(port);
        }
    }

    /** The input (control ports included) or output of that name, or null. */
    public Port getPort(String name) {
        // Inputs are searched first, so an input hides an output of the same name.
        Port port = find(inputs, name);
        return port != null ? port : find(outputs, name);
    }

    /** The inputs, control ports included, in definition order. */
    public List<InputPort> getInputs() {
        return Collections.unmodifiableList(inputs);
    }

    public List<OutputPort> getOutputs() {
        return Collections.unmodifiableList(outputs);
    }

    public InputPort getInputPort(int index) {
        return inputs.get(index);
    }

    public OutputPort getOutputPort(int index) {
        return outputs.get(index);
    }

    public OutputPort getOutputPort(String name) {
        return find(outputs, name);
    }

    /** As {@link #getInputValue(String, float)} with a fallback of 0. */
    public float getInputValue(String name) {
        return getInputValue(name, 0f);
    }

    /**
     * A control's value; an input's value while it is connected; else, and for an unknown name,
     * dflt.
     */
    public float getInputValue(String name, float dflt) {
        InputPort port = find(inputs, name);
        // A control always gives its value, even when unconnected; a plain input gives its value
        // only while it has a junction. For example, Adder's unconnected B reads as 0 through the
        // one-argument form.
        if (port instanceof ControlPort || (port != null && port.getJunction() != null)) {
            return port.getValue();
        }
        return dflt;
    }

    public void setOutputValue(String name, float value) {
        OutputPort port = find(outputs, name);
        // An unknown output name is an error here, unlike reading an unknown input, which falls
        // back to dflt.
        if (port == null) {
            throw new IllegalArgumentException(assignedName + " has no output " + name);
        }
        port.setValue(value);
    }

    /** The script identifier for a port name; see {@link Util#cify(String)}. */
    protected static String cify(String name) {
        return Util.cify(name);
    }

    /**
     * Returns the first port with that name, or null when there is none.
     */
    private static <P extends Port> P find(List<P> ports, String name) {
        for (P port : ports) {
            if (port.getName().equals(name)) {
                return port;
            }
        }
        return null;
    }
}
