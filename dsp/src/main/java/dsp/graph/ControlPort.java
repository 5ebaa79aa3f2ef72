/*
 * Adds to an input a user-settable value, a range applied on read, switch positions and display
 * modes. setValue stores the raw value and tells the change listeners; getValue clamps the stored
 * value, or the source's while connected, on every read. The range setters leave the stored value
 * alone and notify nobody.
 */
package dsp.graph;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An input a user can set, such as a knob or a switch. Its value is limited to [minimum, maximum];
 * a new control's range is unbounded. While connected, the value comes from its source.
 */
public class ControlPort extends InputPort {

    /** How a host shows the control. */
    public enum DisplayMode {
        /** A knob. */
        POT,
        /** A switch with one position per state name. */
        SWITCH,
        /** Fed by a connection, so its value is not written back. */
        PORT,
        /** A setting shown among the component's properties. */
        PROPERTY,
        /** Exported to the host automatically, not shown. */
        AUTOEXPORT
    }

    /**
     * -Float.MAX_VALUE and Float.MAX_VALUE leave every finite value unclamped until a range is
     * set.
     */
    private float minimumValue = -Float.MAX_VALUE;
    private float maximumValue = Float.MAX_VALUE;
    private float defaultValue;
    private int steps;
    private List<String> stateNames = new ArrayList<>();
    private DisplayMode displayMode = DisplayMode.POT;
    private DisplayMode preferredDisplayMode = DisplayMode.POT;
    /**
     * Copy-on-write, so a listener added or removed during notification doesn't disturb the loop;
     * there is no duplicate check, so a listener added twice is told twice.
     */
    private final List<ControlChangeListener> changeListeners = new CopyOnWriteArrayList<>();

    protected ControlPort(String name, Component parentComponent) {
        super(name, parentComponent);
    }

    /** The value, the source's while connected, limited to [minimum, maximum]. */
    @Override
    public float getValue() {
        // Clamping happens on read: with range [0, 1] and a stored 1.5 this returns 1, while the
        // stored value stays 1.5. A minimum set above the maximum makes the result always the
        // minimum.
        return Math.max(minimumValue, Math.min(maximumValue, super.getValue()));
    }

    /**
     * Stores the value as given and, when it changed, tells the change listeners before
     * returning.
     */
    public void setValue(float value) {
        // Float.compare counts NaN as equal to NaN and -0.0 as different from 0.0, so a repeated
        // NaN is silent but switching between the two zeros notifies.
        if (Float.compare(this.value, value) == 0) {
            return;
        }
        this.value = value;
        for (ControlChangeListener listener : changeListeners) {
            listener.valueChanged(this);
        }
    }

    /** Sets the default and the current value; a later setValue wins. */
    public void setDefaultValue(float defaultValue) {
        this.defaultValue = defaultValue;
        // Because this goes through setValue, listeners hear of it only when the current value
        // differs from the new default.
        setValue(defaultValue);
    }

    public float getDefaultValue() {
        return defaultValue;
    }

    public float getMinimumValue() {
        return minimumValue;
    }

    public void setMinimumValue(float minimumValue) {
        this.minimumValue = minimumValue;
    }

    public float getMaximumValue() {
        return maximumValue;
    }

    public void setMaximumValue(float maximumValue) {
        this.maximumValue = maximumValue;
    }

    /** The number of positions of a switch: as set, else one per state name. */
    public int getSteps() {
        // With steps left at 0 and three state names this returns 3; any positive steps wins over
        // the names.
        return steps > 0 ? steps : stateNames.size();
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    /** The names of a switch's positions, indexed by value. */
    public List<String> getStateNames() {
        return stateNames;
    }

    /**
     * Keeps the caller's list itself, and getStateNames returns that same list.
     */
    public void setStateNames(List<String> stateNames) {
        this.stateNames = stateNames;
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public DisplayMode getPreferredDisplayMode() {
        return preferredDisplayMode;
    }

    public void setPreferredDisplayMode(DisplayMode preferredDisplayMode) {
        this.preferredDisplayMode = preferredDisplayMode;
    }

    public void addControlChangeListener(ControlChangeListener listener) {
        changeListeners.add(listener);
    }
}
