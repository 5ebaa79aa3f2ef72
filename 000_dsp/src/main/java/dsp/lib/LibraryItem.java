package dsp.lib;

import dsp.graph.Component;
import dsp.script.Script;

/**
 * A component type of the library: its name, where it was defined from, and the class that makes
 * its components.
 */
public class LibraryItem {

    private final String name;
    private final String source;
    private final Script script;
    private final Class<? extends Component> componentClass;

    public LibraryItem(String name, String source, Script script, Class<? extends Component> componentClass) {
        this.name = name;
        this.source = source;
        this.script = script;
        this.componentClass = componentClass;
    }

    /** The component type's name. */
    public String getName() {
        return name;
    }

    /** Where the type was defined from, such as a script file's name. */
    public String getSource() {
        return source;
    }

    public Script getScript() {
        return script;
    }

    public Class<? extends Component> getComponentClass() {
        return componentClass;
    }
}
