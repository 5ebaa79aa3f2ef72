/*
 * Pairs a name with a component class. LibraryManagerBase passes a name built from it to the
 * class's public constructor taking one String, so the class must have one.
 */
package dsp.lib;

import dsp.graph.Component;

/**
 * A component type of the library: its name and the class that makes its components.
 */
public class LibraryItem {

    private final String name;
    private final Class<? extends Component> componentClass;

    public LibraryItem(String name, Class<? extends Component> componentClass) {
        this.name = name;
        this.componentClass = componentClass;
    }

    /** The component type's name. */
    public String getName() {
        return name;
    }

    public Class<? extends Component> getComponentClass() {
        return componentClass;
    }
}
